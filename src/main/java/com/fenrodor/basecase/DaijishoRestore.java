package com.fenrodor.basecase;

import android.app.Activity;
import android.app.usage.StorageStats;
import android.app.usage.StorageStatsManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;
import android.os.Process;
import android.os.storage.StorageManager;
import android.provider.Settings;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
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
     * DaijishoZeroTouch whether to provision, keep, merge or ask, backs up existing data before an
     * overwrite and carries its favorites and play history into the new library, and hands the
     * archive to the system restore. A restore cut off in an earlier run is replayed or reported
     * first. False when the restore could not run as decided.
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
        SharedPreferences state = activity.getSharedPreferences("daijisho_restore", Context.MODE_PRIVATE);
        // The durable copy of the last archive handed to the system restore.
        File seed = new File(activity.getFilesDir(), "daijisho-restore.ab");
        long dataBytes = dataBytes(activity);
        DaijishoZeroTouch.Recovery recovery = DaijishoZeroTouch.recoveryAction(
                state.getBoolean("pending", false), seed.isFile(), dataBytes);
        if (recovery == DaijishoZeroTouch.Recovery.REPLAY) {
            line.accept("Daijisho restore: the last restore was cut off; replaying it from " + seed);
            if (restore(activity, seed, line)) state.edit().putBoolean("pending", false).commit();
        } else if (recovery == DaijishoZeroTouch.Recovery.MISSING) {
            line.accept("Daijisho restore: the last restore was cut off and its copy is gone.");
        }
        Boolean recovered = DaijishoZeroTouch.recoveryStepResult(recovery);
        if (recovered != null) {
            sum.accept("Daijisho restore: interrupted restore " + recovery + "; run setup again");
            return recovered;
        }
        File archive = new File(backupDir, "daijisho-restore.ab");
        DaijishoZeroTouch.LibraryPlan plan;
        try {
            Path root = cardRoot.toPath();
            plan = DaijishoZeroTouch.buildLibraryPlan(root, cardRoot.getAbsolutePath(), cab,
                    DaijishoZeroTouch.readSignedPlatformJsons(root,
                            DaijishoSetup.inspectCard(cardRoot, cab).platformsDirRel, admittedFiles),
                    null, Collections.emptyList());
            backupDir.mkdirs();
            Files.write(archive.toPath(), archive(activity, info, plan));
        } catch (IOException | RuntimeException e) {
            line.accept("Daijisho restore: library not built (" + e.getMessage() + ").");
            sum.accept("Daijisho restore: FAILED (library)");
            return false;
        }
        line.accept("Daijisho library: " + plan.platforms.size() + " platforms ("
                + plan.jsonPlatformCount + " from the card, "
                + DaijishoZeroTouch.expectedPlatformCount(cab) + " expected for " + cab + "), "
                + plan.items.size() + " items -> " + archive);
        String provisioned = state.getString("card", null), card = cardRoot.getName();
        if (DaijishoZeroTouch.provisionedForOtherCard(provisioned, card))
            line.accept("Daijisho was provisioned from card " + provisioned + ".");
        boolean autoError = state.getBoolean("auto_error", false);
        if (DaijishoZeroTouch.shouldSkipRestore(provisioned, card, autoError)
                && !DaijishoZeroTouch.shouldReprovision(provisioned, card, seed.isFile(), autoError)) {
            line.accept("Daijisho restore: the last automatic restore from this card failed; not tried again.");
            sum.accept("Daijisho restore: skipped (last automatic restore failed)");
            return false;
        }
        boolean sameInstall = DaijishoZeroTouch.isSameInstall(info.firstInstallTime,
                state.getLong("install", -1L), -1L, -1L);
        DaijishoZeroTouch.ProvisionAction action = DaijishoZeroTouch.provisionDecision(
                provisioned, sameInstall, dataBytes, true, iconLaunchRun);
        line.accept("Daijisho restore for " + cab + ": " + action);
        boolean unattended = action != DaijishoZeroTouch.ProvisionAction.ASK_OVERWRITE;
        String fingerprint = state.getString("fingerprint", null),
                romFingerprint = state.getString("rom_fingerprint", null);
        // Unattended, kept data is merged only when the ROM set is unchanged and nothing is lost.
        boolean autoMerge = action == DaijishoZeroTouch.ProvisionAction.SKIP_PRESERVE
                && DaijishoZeroTouch.autoMergeEligible(fingerprint, plan.fingerprint, romFingerprint,
                plan.romFingerprint, sameInstall, dataBytes);
        if (!autoMerge && !DaijishoZeroTouch.shouldExecuteRestore(action, overwriteConfirm)) {
            keptData(action, state, plan, cab, line, sum);
            return true;
        }
        if (autoMerge || DaijishoZeroTouch.mergeOnConfirm(action)) {
            File before = new File(backupDir, "daijisho-before.ab");
            try {
                systemCall("adbBackup", before, ParcelFileDescriptor.MODE_CREATE
                        | ParcelFileDescriptor.MODE_WRITE_ONLY | ParcelFileDescriptor.MODE_TRUNCATE);
                line.accept("Daijisho data backed up to " + before);
                Map<String, byte[]> entries = DaijishoZeroTouch.extractFromAbArchive(Files.readAllBytes(before.toPath()));
                Map<String, List<Map<String, Object>>> tables = tables(activity, entries);
                DaijishoZeroTouch.Merge merge = DaijishoZeroTouch.withUserState(plan, prior(tables));
                byte[] merged = archive(activity, info, merge.plan);
                Map<String, byte[]> mergedEntries = DaijishoZeroTouch.extractFromAbArchive(merged);
                List<String> loss = DaijishoZeroTouch.unattendedLoss(
                        DaijishoZeroTouch.snapshotOf(entries, tables),
                        DaijishoZeroTouch.snapshotOf(mergedEntries, tables(activity, mergedEntries)));
                action = DaijishoZeroTouch.mergeAction(action, merge, loss);
                line.accept(merge.reportLine());
                if (!loss.isEmpty()) line.accept("Daijisho: the new library changes "
                        + DaijishoZeroTouch.lossSummary(loss));
                if (action == DaijishoZeroTouch.ProvisionAction.MERGE_RESTORE) {
                    plan = merge.plan;
                    Files.write(archive.toPath(), merged);
                }
            } catch (Exception e) {
                line.accept("Daijisho backup FAILED (" + e + ").");
                if (autoMerge || DaijishoZeroTouch.afterBackupFailure(replaceAfterBackupFailure)
                        == DaijishoZeroTouch.ProvisionAction.SKIP_PRESERVE) {
                    sum.accept("Daijisho restore: kept existing data (backup failed)");
                    return true;
                }
            }
            if (action == DaijishoZeroTouch.ProvisionAction.SKIP_PRESERVE) {
                keptData(action, state, plan, cab, line, sum);
                return true;
            }
        }
        try {
            DaijishoZeroTouch.durableCopy(archive.toPath(), seed.toPath());
            state.edit().putBoolean("pending", true).commit();
        } catch (IOException e) {
            line.accept("Daijisho restore: no durable copy of the archive (" + e + ").");
        }
        if (!restore(activity, archive, line)) {
            // An unattended restore that failed is not repeated unattended for this card.
            state.edit().putBoolean("auto_error", unattended).commit();
            sum.accept("Daijisho restore: FAILED (system restore)");
            return false;
        }
        state.edit().putString("card", card).putLong("install", info.firstInstallTime)
                .putString("fingerprint", plan.fingerprint).putString("rom_fingerprint", plan.romFingerprint)
                .putString("marker", cab).putBoolean("pending", false).putBoolean("auto_error", false)
                .apply();
        sum.accept("Daijisho restore: " + plan.platforms.size() + " platforms, "
                + plan.items.size() + " items provisioned"
                + (action == DaijishoZeroTouch.ProvisionAction.MERGE_RESTORE ? " (merged)" : ""));
        return true;
    }

    /** Reports why the existing data is kept. */
    private static void keptData(DaijishoZeroTouch.ProvisionAction action, SharedPreferences state,
            DaijishoZeroTouch.LibraryPlan plan, String cab, Consumer<String> line, Consumer<String> sum) {
        if (action == DaijishoZeroTouch.ProvisionAction.SKIP_PRESERVE)
            line.accept("Daijisho restore skipped: " + DaijishoZeroTouch.skipReason(
                    state.getString("fingerprint", null), plan.fingerprint,
                    state.getString("rom_fingerprint", null), plan.romFingerprint,
                    state.getString("marker", null), cab));
        sum.accept("Daijisho restore: kept existing data");
    }

    /** Hands an archive to the system restore, with the confirm service enabled around the call. */
    private static boolean restore(Context context, File archive, Consumer<String> line) {
        try {
            enableAccessibilityService(context);
            systemCall("adbRestore", archive, ParcelFileDescriptor.MODE_READ_ONLY);
            return true;
        } catch (Exception e) {
            line.accept("Daijisho restore FAILED: system restore unavailable (" + e + ").");
            return false;
        } finally {
            cleanupStaleAccessibilityService(context);
        }
    }

    /** The plan as the archive the system restore takes. */
    private static byte[] archive(Context context, PackageInfo info, DaijishoZeroTouch.LibraryPlan plan)
            throws IOException {
        return DaijishoZeroTouch.buildAbArchive(
                info.signingInfo.getApkContentsSigners()[0].toCharsString(),
                (int) info.getLongVersionCode(), database(context, plan),
                plan.prefsXml.getBytes(StandardCharsets.UTF_8), plan.extraFiles);
    }

    /**
     * The rows of every table of an archive's database, whose three files, identity hash and
     * version are checked first.
     */
    private static Map<String, List<Map<String, Object>>> tables(Context context, Map<String, byte[]> entries)
            throws IOException {
        File dir = new File(context.getCacheDir(), "daijisho-read");
        for (File old : dir.isDirectory() ? dir.listFiles() : new File[0]) old.delete();
        dir.mkdirs();
        for (Map.Entry<String, byte[]> file : DaijishoZeroTouch.selectDaijishoDbFiles(entries).entrySet())
            Files.write(new File(dir, file.getKey()).toPath(), file.getValue());
        Map<String, List<Map<String, Object>>> tables = new TreeMap<>();
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(new File(dir, "Daijishou.db").getPath(), null,
                SQLiteDatabase.OPEN_READONLY)) {
            String hash;
            try (Cursor c = db.rawQuery("SELECT identity_hash FROM room_master_table WHERE id = ?",
                    new String[] {"42"})) {
                hash = c.moveToFirst() ? c.getString(0) : null;
            }
            if (!DaijishoZeroTouch.isExpectedRoomDb(hash, db.getVersion()))
                throw new IOException("Daijisho database " + hash + " version " + db.getVersion()
                        + " is not the expected schema");
            List<String> names = new ArrayList<>();
            try (Cursor c = db.rawQuery("SELECT name FROM sqlite_master WHERE type = ?", new String[] {"table"})) {
                while (c.moveToNext()) names.add(c.getString(0));
            }
            for (String name : names) {
                List<Map<String, Object>> rows = new ArrayList<>();
                try (Cursor c = db.rawQuery("SELECT * FROM \"" + name + "\"", null)) {
                    while (c.moveToNext()) {
                        Map<String, Object> row = new TreeMap<>();
                        for (int i = 0; i < c.getColumnCount(); i++) {
                            int type = c.getType(i);
                            row.put(c.getColumnName(i), type == Cursor.FIELD_TYPE_INTEGER ? (Object) c.getLong(i)
                                    : type == Cursor.FIELD_TYPE_FLOAT ? (Object) c.getDouble(i)
                                    : type == Cursor.FIELD_TYPE_BLOB ? c.getBlob(i)
                                    : type == Cursor.FIELD_TYPE_NULL ? null : c.getString(i));
                        }
                        rows.add(row);
                    }
                }
                tables.put(name, rows);
            }
        }
        return tables;
    }

    /** The items of an earlier library with their favorite and play history. */
    private static List<DaijishoZeroTouch.PriorItem> prior(Map<String, List<Map<String, Object>>> tables) {
        Map<Object, String> shortnames = new HashMap<>();
        for (Map<String, Object> platform : tables.getOrDefault("PlatformEntity", Collections.emptyList()))
            shortnames.put(platform.get("id"), (String) platform.get("shortname"));
        List<DaijishoZeroTouch.PriorItem> items = new ArrayList<>();
        for (Map<String, Object> item : tables.getOrDefault("PlayableItemEntity", Collections.emptyList()))
            items.add(new DaijishoZeroTouch.PriorItem(shortnames.get(item.get("attached_platform_id")),
                    ((Long) item.get("playable_item_type")).intValue(), (String) item.get("uri"),
                    (String) item.get("activity_component_string"),
                    Long.valueOf(1).equals(item.get("is_favorite")),
                    item.get("play_count") == null ? 0L : (Long) item.get("play_count"),
                    (Long) item.get("last_played_timestamp")));
        return items;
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
        Field[] fields = rows.isEmpty() ? new Field[0]
                : rows.get(0).getClass().getFields();
        StringBuilder columns = new StringBuilder("id INTEGER PRIMARY KEY");
        for (Field f : fields)
            if (!f.getName().equals("id")) columns.append(", ").append(snake(f.getName()));
        db.execSQL("CREATE TABLE " + name + " (" + columns + ")");
        try {
            for (Object row : rows) {
                ContentValues values = new ContentValues();
                for (Field f : fields) {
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
