/*
 * Forwards each download-completion broadcast to UpdateInstaller.resume for the activity it was
 * built with, without reading the broadcast's contents.
 */
package com.tellarix;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class UpdateReceiver extends BroadcastReceiver {
    private Activity activity;

    public UpdateReceiver(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        UpdateInstaller.resume(activity);
    }
}
