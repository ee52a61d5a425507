package com.fenrodor.basecase;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Target of each install session's PendingIntent; hands the result to MainActivity's shared queue. */
public final class InstallResultReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context context, Intent intent) {
        MainActivity.deliverInstallResult(intent);
    }
}
