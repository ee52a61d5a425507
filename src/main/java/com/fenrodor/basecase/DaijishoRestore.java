package com.fenrodor.basecase;

import android.app.Activity;
import android.app.usage.StorageStats;
import android.app.usage.StorageStatsManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;
import android.os.Process;
import android.os.storage.StorageManager;
import android.provider.Settings;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

/** Drives the Daijisho restore with DaijishoZeroTouch and DaijishoSetup. */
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

    /**
     * Builds the library from the card's signed platform JSONs and ROM folders, decides with
     * DaijishoZeroTouch whether to provision, keep or ask, backs up existing data before an
     * overwrite, and hands the archive to the system restore. False when the restore could not run
     * as decided.
     */
    static boolean run(Activity activity, File cardRoot, String cab, File backupDir,
            boolean iconLaunchRun, Map<String, String> admittedFiles, BooleanSupplier overwriteConfirm,
            BooleanSupplier replaceAfterBackupFailure, Consumer<String> line, Consumer<String> sum) {
        PackageInfo info;
        try {
            info = activity.getPackageManager().getPackageInfo(DAIJISHO,
                    PackageManager.GET_SIGNING_CERTIFICATES);
        } catch (PackageManager.NameNotFoundException e) {
            line.accept("Daijisho restore: " + DAIJISHO + " is not installed.");
            sum.accept("Daijisho restore: NOT RUN (Daijisho not installed)");
            return false;
        }
        Boolean version = DaijishoZeroTouch.versionStepResult(info.getLongVersionCode());
        if (version != null) {
            line.accept("Daijisho restore: version " + info.getLongVersionCode() + " is not "
                    + DaijishoZeroTouch.DAIJISHO_VERSION_CODE + "; import the platforms by hand.");
            sum.accept("Daijisho restore: skipped (Daijisho version)");
            return version;
        }
        File archive = new File(backupDir, "daijisho-restore.ab");
        DaijishoZeroTouch.LibraryPlan plan;
        try {
            Path root = cardRoot.toPath();
            plan = DaijishoZeroTouch.buildLibraryPlan(root, cardRoot.getAbsolutePath(), cab,
                    DaijishoZeroTouch.readSignedPlatformJsons(root,
                            DaijishoSetup.inspectCard(cardRoot, cab).platformsDirRel, admittedFiles),
                    null, Collections.emptyList());
            byte[] ab = DaijishoZeroTouch.buildAbArchive(
                    info.signingInfo.getApkContentsSigners()[0].toCharsString(),
                    (int) info.getLongVersionCode(), database(activity, plan),
                    plan.prefsXml.getBytes(StandardCharsets.UTF_8), plan.extraFiles);
            backupDir.mkdirs();
            Files.write(archive.toPath(), ab);
        } catch (IOException | RuntimeException e) {
            line.accept("Daijisho restore: library not built (" + e.getMessage() + ").");
            sum.accept("Daijisho restore: FAILED (library)");
            return false;
        }
        line.accept("Daijisho library: " + plan.platforms.size() + " platforms, "
                + plan.items.size() + " items -> " + archive);
        SharedPreferences state = activity.getSharedPreferences("daijisho_restore", Context.MODE_PRIVATE);
        String provisioned = state.getString("card", null);
        boolean sameInstall = DaijishoZeroTouch.isSameInstall(info.firstInstallTime,
                state.getLong("install", -1L), -1L, -1L);
        DaijishoZeroTouch.ProvisionAction action = DaijishoZeroTouch.provisionDecision(
                provisioned, sameInstall, dataBytes(activity), true, iconLaunchRun);
        line.accept("Daijisho restore for " + cab + ": " + action);
        if (!DaijishoZeroTouch.shouldExecuteRestore(action, overwriteConfirm)) {
            sum.accept("Daijisho restore: kept existing data");
            return true;
        }
        if (action == DaijishoZeroTouch.ProvisionAction.ASK_OVERWRITE) {
            File before = new File(backupDir, "daijisho-before.ab");
            try {
                systemCall("adbBackup", before, ParcelFileDescriptor.MODE_CREATE
                        | ParcelFileDescriptor.MODE_WRITE_ONLY | ParcelFileDescriptor.MODE_TRUNCATE);
                line.accept("Daijisho data backed up to " + before);
            } catch (Exception e) {
                line.accept("Daijisho backup FAILED (" + e + ").");
                if (DaijishoZeroTouch.afterBackupFailure(replaceAfterBackupFailure)
                        == DaijishoZeroTouch.ProvisionAction.SKIP_PRESERVE) {
                    sum.accept("Daijisho restore: kept existing data (backup failed)");
                    return true;
                }
            }
        }
        try {
            enableAccessibilityService(activity);
            systemCall("adbRestore", archive, ParcelFileDescriptor.MODE_READ_ONLY);
        } catch (Exception e) {
            line.accept("Daijisho restore FAILED: system restore unavailable (" + e + ").");
            sum.accept("Daijisho restore: FAILED (system restore)");
            return false;
        } finally {
            cleanupStaleAccessibilityService(activity);
        }
        state.edit().putString("card", cardRoot.getName()).putLong("install", info.firstInstallTime)
                .apply();
        sum.accept("Daijisho restore: " + plan.platforms.size() + " platforms, "
                + plan.items.size() + " items provisioned");
        return true;
    }

    /** The library's players, platforms and items as a database file, one table each. */
    private static byte[] database(Context context, DaijishoZeroTouch.LibraryPlan plan) throws IOException {
        File file = new File(context.getCacheDir(), "Daijishou.db");
        context.deleteDatabase(file.getAbsolutePath());
        try (SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null)) {
            table(db, "PlayerEntity", plan.players);
            table(db, "PlatformEntity", plan.platforms);
            table(db, "PlayableItemEntity", plan.items);
            db.execSQL("CREATE TABLE room_master_table (id INTEGER PRIMARY KEY, identity_hash TEXT)");
            db.execSQL("INSERT INTO room_master_table VALUES (42, ?)",
                    new Object[] {DaijishoZeroTouch.DB_IDENTITY_HASH});
            db.setVersion(DaijishoZeroTouch.DB_VERSION);
        }
        return Files.readAllBytes(file.toPath());
    }

    /** One column per public field, named in snake case, one row per entry. */
    private static void table(SQLiteDatabase db, String name, List<?> rows) throws IOException {
        java.lang.reflect.Field[] fields = rows.isEmpty() ? new java.lang.reflect.Field[0]
                : rows.get(0).getClass().getFields();
        StringBuilder columns = new StringBuilder("id INTEGER PRIMARY KEY");
        for (java.lang.reflect.Field f : fields)
            if (!f.getName().equals("id")) columns.append(", ").append(snake(f.getName()));
        db.execSQL("CREATE TABLE " + name + " (" + columns + ")");
        try {
            for (Object row : rows) {
                ContentValues values = new ContentValues();
                for (java.lang.reflect.Field f : fields) {
                    Object v = f.get(row);
                    if (v instanceof Boolean) values.put(snake(f.getName()), (Boolean) v ? 1 : 0);
                    else if (v instanceof Number) values.put(snake(f.getName()), ((Number) v).longValue());
                    else values.put(snake(f.getName()), v == null ? null : v.toString());
                }
                db.insertOrThrow(name, null, values);
            }
        } catch (IllegalAccessException e) {
            throw new IOException(e);
        }
    }

    private static String snake(String field) {
        return field.replaceAll("([a-z0-9])([A-Z])", "$1_$2").toLowerCase(Locale.ROOT);
    }

    /** Daijisho's app data without its cache, or -1 when the size cannot be read. */
    private static long dataBytes(Context context) {
        try {
            StorageStats stats = context.getSystemService(StorageStatsManager.class)
                    .queryStatsForPackage(StorageManager.UUID_DEFAULT, DAIJISHO, Process.myUserHandle());
            return DaijishoZeroTouch.nonCacheDataBytes(stats.getDataBytes(), stats.getCacheBytes());
        } catch (Exception e) {
            return -1L;
        }
    }

    /**
     * The system's full backup (adbBackup of Daijisho) or restore (adbRestore) through the hidden
     * backup service; the confirmation screen it shows is answered by BackupConfirmService.
     */
    private static void systemCall(String method, File file, int mode) throws Exception {
        Object binder = Class.forName("android.os.ServiceManager")
                .getMethod("getService", String.class).invoke(null, "backup");
        Object manager = Class.forName("android.app.backup.IBackupManager$Stub")
                .getMethod("asInterface", IBinder.class).invoke(null, binder);
        if (manager == null) throw new IOException("no backup service");
        try (ParcelFileDescriptor fd = ParcelFileDescriptor.open(file, mode)) {
            for (Method m : manager.getClass().getMethods()) {
                if (!m.getName().equals(method)) continue;
                if (method.equals("adbRestore")) m.invoke(manager, 0, fd);
                else m.invoke(manager, 0, fd, false, false, false, false, false, false, true,
                        false, new String[] {DAIJISHO});
                return;
            }
        }
        throw new IOException(method + " not offered");
    }

    /** Adds the backup-confirm service to the enabled list for the system's confirm screen. */
    private static void enableAccessibilityService(Context context) {
        String enabled = Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
        Settings.Secure.putString(context.getContentResolver(),
                Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                enabled == null || enabled.isEmpty() ? SERVICE : enabled + ":" + SERVICE);
        Settings.Secure.putInt(context.getContentResolver(), Settings.Secure.ACCESSIBILITY_ENABLED, 1);
    }
}
