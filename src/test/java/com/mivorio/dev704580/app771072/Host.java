/*
 * Keeps one lazily built instance of each service class, so that binding, intent delivery and the
 * tests all reach the same object. Its constructor clears static state, makes every track play for
 * TRACK_MILLIS, registers the bindable services and reads the assets' tags into Robolectric's
 * metadata retriever. The run, runFor and runUntil methods alternate idling the main looper with
 * handing queued started-service intents to those instances, so work passes from one service to
 * the next without a device. The startId counter is shared by every delivery this Host makes.
 */
package com.mivorio.dev704580.app771072;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.DataInputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * Does Android's part for the tests and the runner: creates the app's services when they are
 * started or bound, hands a bound service's binder to the screen, delivers the intents the app
 * starts, and runs the main thread. Robolectric's MediaPlayer stands for the device's: every
 * track it is given plays for three seconds; its MediaMetadataRetriever reads the ID3 tags of the
 * app's asset files.
 */
final class Host {
    static final String P = "com.mivorio.dev704580.app771072.";
    static final int TRACK_MILLIS = 3000;

    final Application app = RuntimeEnvironment.getApplication();
    private final Map<Class<?>, Service> services = new HashMap<>();
    private int startId;

    Host() {
        // Each test is a fresh start of the app's process: no receivers or cache maps are left
        // from an earlier test.
        clearStatic(LocalBroadcastManager.class, "mInstance");
        clearStatic(AudioCacheService.class, "mapsByFile");
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0));
        bindable(new Intent(P + "AudioCache.action.START", null, app, AudioCacheService.class));
        // This is set before readTags, so the sources it registers for each asset are built
        // through the same transform as the ones built later from the asset descriptors.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        readTags("");
        bindable(new Intent(P + "audio.action.START", null, app, AudioService.class));
        bindable(new Intent(P + "audio.action.PLAY", null, app, AudioService.class));
    }

    /** The tags of the asset files, by asset path and MediaMetadataRetriever key. */
    final Map<String, Map<Integer, String>> tags = new HashMap<>();

    /**
     * Walks the assets from the given folder down. Any entry that is not an .mp3 is listed again
     * as a folder, and for each .mp3 its tags are registered with the retriever under the asset's
     * DataSource and stored by path, such as "Audio372625/tracks/x.mp3".
     */
    private void readTags(String folder) {
        try {
            for (String name : app.getAssets().list(folder)) {
                String path = folder.isEmpty() ? name : folder + "/" + name;
                if (!name.endsWith(".mp3")) {
                    readTags(path);
                    continue;
                }
                try (AssetFileDescriptor file = app.getAssets().openFd(path); DataInputStream in = new DataInputStream(file.createInputStream())) {
                    Map<Integer, String> found = id3(in);
                    DataSource source = DataSource.toDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
                    for (Map.Entry<Integer, String> tag : found.entrySet()) {
                        ShadowMediaMetadataRetriever.addMetadata(source, tag.getKey(), tag.getValue());
                    }
                    tags.put(path, found);
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Reads the text frames of an ID3v2.3 tag. */
    private static Map<Integer, String> id3(DataInputStream in) throws IOException {
        Map<Integer, String> found = new HashMap<>();
        byte[] header = new byte[10];
        in.readFully(header);
        if (header[0] != 'I' || header[1] != 'D' || header[2] != '3') {
            return found;
        }
        // The tag size uses seven bits per byte. For example, the bytes 0, 0, 2, 1 give (2 << 7) |
        // 1 = 257 bytes of frames after the header.
        int left = (header[6] << 21) | (header[7] << 14) | (header[8] << 7) | header[9];
        // Each frame takes a 10-byte header plus its body, so the loop stops when too little is
        // left for another frame header.
        while (left > 10) {
            byte[] id = new byte[4];
            in.readFully(id);
            int size = in.readInt();
            in.readShort();
            byte[] text = new byte[size];
            in.readFully(text);
            left -= 10 + size;
            Integer key = ID3_KEYS.get(new String(id, StandardCharsets.ISO_8859_1));
            // The first byte of a text frame is its encoding, so it is skipped and the rest is
            // read as ISO-8859-1. A frame of size 1 or less has no text.
            if ((key != null) && (size > 1)) {
                found.put(key, new String(text, 1, size - 1, StandardCharsets.ISO_8859_1));
            }
        }
        return found;
    }

    private static final Map<String, Integer> ID3_KEYS = new HashMap<>();
    static {
        ID3_KEYS.put("TIT2", MediaMetadataRetriever.METADATA_KEY_TITLE);
        ID3_KEYS.put("TPE1", MediaMetadataRetriever.METADATA_KEY_ARTIST);
        ID3_KEYS.put("TALB", MediaMetadataRetriever.METADATA_KEY_ALBUM);
        ID3_KEYS.put("TYER", MediaMetadataRetriever.METADATA_KEY_YEAR);
    }

    /**
     * Sets a static field to null through reflection, so the next use of that class starts from an
     * empty state.
     */
    private static void clearStatic(Class<?> type, String field) {
        try {
            Field f = type.getDeclaredField(field);
            f.setAccessible(true);
            f.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Binding this intent connects the screen to the real service.
     */
    void bindable(Intent intent) {
        // Registers the binder from the service's own onBind for this intent. A later bindService
        // with a matching intent is then answered with it.
        Service service = service(intent.getComponent().getClassName());
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), service.onBind(intent));
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> type) {
        return (T) service(type.getName());
    }

    /**
     * Resolves the class by name and creates the service once with create(), so the intents
     * delivered later and the tests that call host.service share that instance.
     */
    private Service service(String className) {
        try {
            Class<?> type = Class.forName(className);
            Service service = services.get(type);
            if (service == null) {
                service = Robolectric.buildService(type.asSubclass(Service.class)).create().get();
                services.put(type, service);
            }
            return service;
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Runs the main thread and delivers the started intents until nothing is left to do.
     */
    void run() {
        Intent intent;
        // Idling can start new services and delivering can post new main-thread work, so the loop
        // stops only when one pass finds no started intent.
        do {
            shadowOf(Looper.getMainLooper()).idle();
            intent = shadowOf(app).getNextStartedService();
            if (intent != null) {
                service(intent.getComponent().getClassName()).onStartCommand(intent, 0, ++startId);
            }
        } while (intent != null);
    }

    /**
     * Lets the given time pass on the main thread, delivering what is started meanwhile.
     */
    void runFor(Duration duration) {
        // The time passes in 100 ms steps, and everything is run between steps. For example, 250
        // ms gives three steps, at 0, 100 and 200, and then one final run.
        for (long ms = 0; ms < duration.toMillis(); ms += 100) {
            run();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        run();
    }

    /**
     * Runs until the condition holds; work on other threads gets up to ten seconds.
     */
    void runUntil(Callable<Boolean> condition) throws Exception {
        // The deadline covers the whole wait, and the condition is checked again after every 10 ms
        // sleep and run.
        long end = System.currentTimeMillis() + 10000;
        run();
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(10);
            run();
        }
    }

    /**
     * Waits for the track info dialog and returns it.
     */
    Dialog infoDialog() throws Exception {
        // The long-press menu is a framework AlertDialog, so only the support AlertDialog of the
        // info dialog ends this wait.
        runUntil(() -> (ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog)
                && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    /**
     * The text of one of the info dialog's fields, or "" while the field is hidden.
     */
    static String field(Dialog dialog, int id) {
        TextView view = (TextView) dialog.findViewById(id);
        // The check covers INVISIBLE as well as GONE, since any state other than VISIBLE counts as
        // hidden.
        return (view.getVisibility() == View.VISIBLE) ? view.getText().toString() : "";
    }
}
