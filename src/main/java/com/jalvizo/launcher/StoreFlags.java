/*
 * Holds the platform flag constants and the defaults StoreCompat applies to pending intents and
 * receiver registration.
 */
package com.jalvizo.launcher;

import android.app.PendingIntent;
import android.content.Context;

final class StoreFlags {
    static final int PENDING_INTENT_MUTABLE = PendingIntent.FLAG_MUTABLE;
    static final int PENDING_INTENT_IMMUTABLE = PendingIntent.FLAG_IMMUTABLE;
    static final int RECEIVER_EXPORTED = Context.RECEIVER_EXPORTED;
    static final int RECEIVER_NOT_EXPORTED = Context.RECEIVER_NOT_EXPORTED;

    private StoreFlags() {
    }

    /** Adds the immutable flag unless a mutability flag is already set. */
    static int pendingIntentFlags(int flags) {
        // Both mutability bits are tested at once, so a caller's choice of either is kept and the
        // immutable default never joins a mutable flag.
        if ((flags & (PENDING_INTENT_IMMUTABLE | PENDING_INTENT_MUTABLE)) != 0) {
            return flags;
        }
        return flags | PENDING_INTENT_IMMUTABLE;
    }

    static int receiverFlags() {
        return RECEIVER_EXPORTED;
    }
}
