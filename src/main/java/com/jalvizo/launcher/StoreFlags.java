package com.jalvizo.launcher;

final class StoreFlags {
    static final int PENDING_INTENT_MUTABLE = 0x02000000;
    static final int PENDING_INTENT_IMMUTABLE = 0x04000000;
    static final int RECEIVER_EXPORTED = 0x2;
    static final int RECEIVER_NOT_EXPORTED = 0x4;

    private StoreFlags() {
    }

    /** Adds the immutable flag unless a mutability flag is already set. */
    static int pendingIntentFlags(int flags) {
        if ((flags & (PENDING_INTENT_IMMUTABLE | PENDING_INTENT_MUTABLE)) != 0) {
            return flags;
        }
        return flags | PENDING_INTENT_IMMUTABLE;
    }

    static int receiverFlags() {
        return RECEIVER_EXPORTED;
    }
}
