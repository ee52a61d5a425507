package com.fenrodor.basecase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.usage.StorageStats;
import android.app.usage.StorageStatsManager;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Process;
import android.os.storage.StorageManager;
import android.provider.Settings;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;

@RunWith(RobolectricTestRunner.class)
public class DaijishoRestoreTest {
    private static final String RA = "-n com.retroarch.ra32/com.retroarch.browser.retroactivity."
            + "RetroActivityFuture -e ROM {file.path} -e LIBRETRO %s -e CONFIGFILE /storage/emulated/0/"
            + "Android/data/com.retroarch.ra32/files/retroarch.cfg --activity-clear-task --activity-clear-top";
    private final Activity activity = Robolectric.buildActivity(Activity.class).get();
    private final Map<String, String> signed = new TreeMap<>();
    private final List<String> lines = new ArrayList<>(), sums = new ArrayList<>();
    private final AtomicInteger asked = new AtomicInteger();

    private File card() throws Exception {
        File root = new File(Files.createTempDirectory("sd").toFile(), "ABCD-1234");
        platform(root, "snes", "snes9x2005", "^(.*)\\\\.(?:bsx|dx2|fig|gd3|gd7|sfc|smc|swc|zip|7z)$");
        platform(root, "genesis", "genesis_plus_gx", "^(.*)\\\\.(?:68k|bin|chd|cue|gen|gg|iso|md|mdx|sg|smd|sms|zip|7z)$");
        for (String rom : new String[] {"ROMS/snes/Mario Kart.sfc", "ROMS/snes/Zelda.sfc", "ROMS/genesis/Sonic.md"}) {
            new File(root, rom).getParentFile().mkdirs();
            Files.write(new File(root, rom).toPath(), rom.getBytes(StandardCharsets.UTF_8));
        }
        return root;
    }

    private void platform(File root, String shortname, String core, String regex) throws Exception {
        String json = "{\"platform\":{\"shortname\":\"" + shortname + "\",\"acceptedFilenameRegex\":\""
                + regex + "\"},\"playerList\":[{\"amStartArguments\":\"" + String.format(RA, core)
                + "\",\"acceptedFilenameRegex\":\"" + regex + "\"}]}";
        File file = new File(root, "DAIJISHO/platforms/" + shortname + ".json");
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), json.getBytes(StandardCharsets.UTF_8));
        signed.put("DAIJISHO/platforms/" + shortname + ".json",
                Remaps.sha256(json.getBytes(StandardCharsets.UTF_8)));
    }

    private void installDaijisho(long dataBytes) {
        PackageInfo info = new PackageInfo();
        info.packageName = DaijishoRestore.DAIJISHO;
        info.setLongVersionCode(DaijishoZeroTouch.DAIJISHO_VERSION_CODE);
        info.signingInfo = Shadow.newInstanceOf(SigningInfo.class);
        shadowOf(info.signingInfo).setSignatures(new Signature[] {new Signature("c0ffee")});
        shadowOf(activity.getPackageManager()).installPackage(info);
        StorageStats stats = new StorageStats();
        stats.dataBytes = dataBytes;
        shadowOf(activity.getSystemService(StorageStatsManager.class)).addStorageStats(
                StorageManager.UUID_DEFAULT, DaijishoRestore.DAIJISHO, Process.myUserHandle(), stats);
    }

    private boolean run(File card, File backup) {
        return DaijishoRestore.run(activity, card, "SF2", backup, false, signed,
                () -> asked.incrementAndGet() < 0, () -> false, lines::add, sums::add);
    }

    /** Job 2/8: a fresh Daijisho gets every platform and ROM of the card without a question. */
    @Test
    public void freshDaijishoIsProvisionedFromTheCard() throws Exception {
        installDaijisho(4096);
        File backup = Files.createTempDirectory("backup").toFile();
        assertEquals(false, run(card(), backup)); // no system backup service under Robolectric
        assertEquals(0, asked.get());
        assertTrue(lines.toString(), lines.contains("Daijisho restore for SF2: PROVISION_AUTO"));
        Map<String, byte[]> ab = DaijishoZeroTouch.extractFromAbArchive(
                Files.readAllBytes(new File(backup, "daijisho-restore.ab").toPath()));
        File db = new File(backup, "copy.db");
        Files.write(db.toPath(), ab.get("apps/" + DaijishoRestore.DAIJISHO + "/db/Daijishou.db"));
        try (SQLiteDatabase d = SQLiteDatabase.openDatabase(db.getPath(), null, SQLiteDatabase.OPEN_READONLY);
                Cursor c = d.rawQuery("SELECT name FROM PlayableItemEntity ORDER BY id", null)) {
            assertEquals(3, c.getCount());
            c.moveToFirst();
            assertEquals("Sonic", c.getString(0));
        }
    }

    /** Existing data is asked about; a NO keeps it and nothing is restored. */
    @Test
    public void existingDataIsKeptOnNo() throws Exception {
        installDaijisho(1 << 20);
        assertTrue(run(card(), Files.createTempDirectory("backup").toFile()));
        assertEquals(1, asked.get());
        assertEquals("Daijisho restore: kept existing data", sums.get(0));
    }

    /** Without Daijisho, or with a card JSON that is not signed, the step fails. */
    @Test
    public void missingAppOrUnsignedJsonFails() throws Exception {
        File card = card();
        File backup = Files.createTempDirectory("backup").toFile();
        assertEquals(false, run(card, backup));
        installDaijisho(4096);
        signed.remove("DAIJISHO/platforms/snes.json");
        assertEquals(false, run(card, backup));
        assertTrue(sums.get(1), sums.get(1).contains("FAILED (library)"));
    }

    /** Start-up cleanup takes only this app's service out of the enabled list. */
    @Test
    public void startupCleanupRemovesOnlyOurService() {
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                "com.other/.Reader:com.fenrodor.basecase/.BackupConfirmService");
        DaijishoRestore.cleanupStaleAccessibilityService(activity);
        assertEquals("com.other/.Reader", Settings.Secure.getString(activity.getContentResolver(),
                Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES));
    }
}
