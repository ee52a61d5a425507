package com.fenrodor.basecase;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;

/**
 * Target of each install session's PendingIntent. A final status is recorded, so a later run can
 * reconcile a session whose run ended before its result came; the result then goes to
 * MainActivity's shared queue.
 */
public final class InstallResultReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context context, Intent intent) {
        int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
        if (status != PackageInstaller.STATUS_PENDING_USER_ACTION) {
            ReleaseStore.recordInstallOutcome(context, intent.getIntExtra(PackageInstaller.EXTRA_SESSION_ID, -1),
                    status, intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE));
        }
        MainActivity.deliverInstallResult(intent);
    }
}
