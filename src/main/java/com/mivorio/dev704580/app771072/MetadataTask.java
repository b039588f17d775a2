package com.mivorio.dev704580.app771072;

import android.os.AsyncTask;

/**
 * A running track-info lookup; the screens keep one to cancel it.
 */
abstract class MetadataTask<P> extends AsyncTask<P, Void, Object> {
}
