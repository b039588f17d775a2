/*
 * Counts up from 1 under a class lock, so concurrent callers never share a code.
 */
package com.mivorio.dev704580.app771072;

/**
 * Hands out distinct request codes, so that PendingIntents made one after another do not replace
 * each other.
 */
final class PendingIntentIds {
    private static int last;

    private PendingIntentIds() {
    }

    static synchronized int next() {
        return ++last;
    }
}
