/*
 * Mirrors the PendingIntent factory methods and Context.registerReceiver, routing every flag value
 * through StoreFlags so callers get its defaults without repeating them. Pending intents pick up
 * the immutable flag unless the caller chose a mutability flag. Receivers registered on API 33 or
 * later pass the flags from receiverFlags; older releases use the overloads without a flags
 * argument.
 */
package com.jalvizo.launcher;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;

/** Wrappers that apply default PendingIntent and receiver flags. */
public final class StoreCompat {
    private StoreCompat() {
    }

    /**
     * Flags go through pendingIntentFlags: FLAG_UPDATE_CURRENT alone becomes FLAG_UPDATE_CURRENT |
     * FLAG_IMMUTABLE, while a value already holding FLAG_MUTABLE is left unchanged.
     */
    public static PendingIntent getActivity(Context context, int requestCode,
            Intent intent, int flags) {
        return PendingIntent.getActivity(context, requestCode, intent,
                StoreFlags.pendingIntentFlags(flags));
    }

    /**
     * Same flag handling, with the options bundle passed on unchanged.
     */
    public static PendingIntent getActivity(Context context, int requestCode,
            Intent intent, int flags, Bundle options) {
        return PendingIntent.getActivity(context, requestCode, intent,
                StoreFlags.pendingIntentFlags(flags), options);
    }

    /**
     * The defaulted flags apply to the pending intent built for the whole array.
     */
    public static PendingIntent getActivities(Context context, int requestCode,
            Intent[] intents, int flags) {
        return PendingIntent.getActivities(context, requestCode, intents,
                StoreFlags.pendingIntentFlags(flags));
    }

    public static PendingIntent getActivities(Context context, int requestCode,
            Intent[] intents, int flags, Bundle options) {
        return PendingIntent.getActivities(context, requestCode, intents,
                StoreFlags.pendingIntentFlags(flags), options);
    }

    /**
     * Broadcast and service pending intents get the same defaulting.
     */
    public static PendingIntent getBroadcast(Context context, int requestCode,
            Intent intent, int flags) {
        return PendingIntent.getBroadcast(context, requestCode, intent,
                StoreFlags.pendingIntentFlags(flags));
    }

    public static PendingIntent getService(Context context, int requestCode,
            Intent intent, int flags) {
        return PendingIntent.getService(context, requestCode, intent,
                StoreFlags.pendingIntentFlags(flags));
    }

    public static Intent registerReceiver(Context context,
            BroadcastReceiver receiver, IntentFilter filter) {
        // On API 33 and up the receiver is registered as exported through receiverFlags; below
        // that the overload without flags is called.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return context.registerReceiver(receiver, filter,
                    StoreFlags.receiverFlags());
        }
        return context.registerReceiver(receiver, filter);
    }

    public static Intent registerReceiver(Context context,
            BroadcastReceiver receiver, IntentFilter filter,
            String broadcastPermission, Handler scheduler) {
        // Same version split when a broadcast permission and a delivery handler are given.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return context.registerReceiver(receiver, filter, broadcastPermission,
                    scheduler, StoreFlags.receiverFlags());
        }
        return context.registerReceiver(receiver, filter, broadcastPermission,
                scheduler);
    }
}
