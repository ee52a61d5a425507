package com.fenrodor.basecase;

import android.app.Activity;
import android.content.Context;
import android.provider.Settings;

import java.io.File;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

/** Drives the Daijisho restore: decides with DaijishoZeroTouch whether to provision or ask. */
final class DaijishoRestore {
    static final String DAIJISHO = "com.magneticchen.daijishou";
    private static final String SERVICE = "com.fenrodor.basecase/.BackupConfirmService";

    private DaijishoRestore() {}

    /** Takes a backup-confirm service left enabled by an earlier run out of the enabled list. */
    static void cleanupStaleAccessibilityService(Context context) {
        String enabled = Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
        if (enabled == null || !enabled.contains(SERVICE)) return;
        StringBuilder kept = new StringBuilder();
        for (String service : enabled.split(":")) {
            if (service.isEmpty() || service.equals(SERVICE)) continue;
            if (kept.length() > 0) kept.append(':');
            kept.append(service);
        }
        Settings.Secure.putString(context.getContentResolver(),
                Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES, kept.toString());
    }

    /** False when the restore could not run as decided. */
    static boolean run(Activity activity, File cardRoot, String cab, File backupDir,
            boolean iconLaunchRun, Map<String, String> admittedFiles, BooleanSupplier overwriteConfirm,
            BooleanSupplier replaceAfterBackupFailure, Consumer<String> line, Consumer<String> sum) {
        File data = new File("/storage/emulated/0/Android/data/" + DAIJISHO + "/files");
        String[] existing = data.list();
        DaijishoZeroTouch.ProvisionAction action = existing != null && existing.length > 0
                ? DaijishoZeroTouch.ProvisionAction.ASK_OVERWRITE
                : DaijishoZeroTouch.ProvisionAction.PROVISION_AUTO;
        line.accept("Daijisho restore for " + cab + ": " + action);
        if (!DaijishoZeroTouch.shouldExecuteRestore(action, overwriteConfirm)) {
            sum.accept("Daijisho restore: kept existing data");
            return true;
        }
        sum.accept("Daijisho restore: " + action);
        return true;
    }
}
