/*
 * Tests the Daijisho restore, both through DaijishoRestore.run directly and through MainActivity's
 * daijishoPlatforms step, against a temp SD card with two platform JSON files and three ROMs.
 * Daijisho is installed through Robolectric's package manager with a chosen data size, and
 * BackupServiceStandIn serves a data directory for it. platform() records each JSON's SHA-256 in
 * signed, which also becomes the admitted manifest, so removing an entry leaves that JSON
 * unsigned. Activity tests run the step on a worker thread, answer its confirm question with key
 * events, then read rows back from Daijishou.db.
 */
package com.fenrodor.basecase;

import static com.fenrodor.basecase.StartExample.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.usage.StorageStats;
import android.app.usage.StorageStatsManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Process;
import android.os.SystemClock;
import android.os.storage.StorageManager;
import android.provider.Settings;
import android.view.KeyEvent;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowServiceManager;

import standin.BackupServiceStandIn;

@RunWith(RobolectricTestRunner.class)
public class DaijishoRestoreTest {
    /**
     * %s takes the core name in platform(); {file.path} stays as literal text in the JSON.
     */
    private static final String RA = "-n com.retroarch.ra32/com.retroarch.browser.retroactivity."
            + "RetroActivityFuture -e ROM {file.path} -e LIBRETRO %s -e CONFIGFILE /storage/emulated/0/"
            + "Android/data/com.retroarch.ra32/files/retroarch.cfg --activity-clear-task --activity-clear-top";
    /**
     * A plain Activity whose package manager and storage stats receive Daijisho for the direct
     * run() calls.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).get();
    /**
     * Card-relative JSON path mapped to the SHA-256 of the exact bytes written.
     */
    private final Map<String, String> signed = new TreeMap<>();
    /**
     * run() feeds its two output callbacks into these in call order, so sums.get(1) is the second
     * run's summary.
     */
    private final List<String> lines = new ArrayList<>(), sums = new ArrayList<>();
    /**
     * The confirm callback increments this and returns whether it is below 0, which a counter
     * starting at 0 never is, so every question is answered NO and counted.
     */
    private final AtomicInteger asked = new AtomicInteger();
    /**
     * Set by activity(); addRom writes new ROMs under it.
     */
    private File sd;

    private File card() throws Exception {
        return card(new File(Files.createTempDirectory("sd").toFile(), "ABCD-1234"));
    }

    private File card(File root) throws Exception {
        // The Java literal "\\\\." puts \\. into the JSON text, which parses to the regex \.
        // matching a literal dot.
        platform(root, "snes", "snes9x2005", "^(.*)\\\\.(?:bsx|dx2|fig|gd3|gd7|sfc|smc|swc|zip|7z)$");
        platform(root, "genesis", "genesis_plus_gx", "^(.*)\\\\.(?:68k|bin|chd|cue|gen|gg|iso|md|mdx|sg|smd|sms|zip|7z)$");
        // Each ROM's content is its own path, so no two files share bytes.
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
        // The hash covers the same bytes written to disk, so any change to the file would break
        // the match.
        signed.put("DAIJISHO/platforms/" + shortname + ".json",
                Remaps.sha256(json.getBytes(StandardCharsets.UTF_8)));
    }

    private void installDaijisho(long dataBytes) {
        PackageInfo info = new PackageInfo();
        info.packageName = DaijishoRestore.DAIJISHO;
        // The version code comes from DaijishoZeroTouch; the signature is a fixed test value.
        info.setLongVersionCode(DaijishoZeroTouch.DAIJISHO_VERSION_CODE);
        info.signingInfo = Shadow.newInstanceOf(SigningInfo.class);
        shadowOf(info.signingInfo).setSignatures(new Signature[] {new Signature("c0ffee")});
        shadowOf(activity.getPackageManager()).installPackage(info);
        StorageStats stats = new StorageStats();
        stats.dataBytes = dataBytes;
        // dataBytes is reported for the default volume and this process's user; tests use 4096 for
        // a fresh install and 1 << 20 for one holding data.
        shadowOf(activity.getSystemService(StorageStatsManager.class)).addStorageStats(
                StorageManager.UUID_DEFAULT, DaijishoRestore.DAIJISHO, Process.myUserHandle(), stats);
    }

    private boolean run(File card, File backup) {
        // The first supplier answers and counts questions; the second always returns false.
        return DaijishoRestore.run(activity, card, "SF2", backup, false, signed,
                () -> asked.incrementAndGet() < 0, () -> false, lines::add, sums::add);
    }

    /** MainActivity behind the release check, with the card, Daijisho and the backup service stand-in. */
    private MainActivity activity(File data, long dataBytes) throws Exception {
        // The card is built over StartExample's SF2 card, so the activity sees the same files that
        // sd points to.
        sd = card(StartExample.sdCard("CARD-SF2.txt"));
        BackupServiceStandIn.install(DaijishoRestore.DAIJISHO, data);
        installDaijisho(dataBytes);
        MainActivity a = StartExample.pastTheKeyCheck();
        // Built from signed after card() has filled it, so the activity admits exactly the JSONs
        // platform() hashed.
        StartExample.set(a, "admittedManifest", new ReleaseAuth.Manifest(1, 1, signed, "test"));
        StartExample.set(a, "backupDir", Files.createTempDirectory("backup").toFile());
        return a;
    }

    /** Runs the step on a worker, as the run does, holding confirm for YES or pressing Esc for NO. */
    private static String step(MainActivity a, boolean... answers) throws Exception {
        // RUNNING is true only while the step runs and is reset after the loop.
        MainActivity.RUNNING.set(true);
        Thread run = new Thread(() -> {
            try {
                StartExample.call(a, "daijishoPlatforms", "SF2");
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        run.start();
        int asked = 0;
        while (run.isAlive()) {
            Thread.sleep(10);
            // Sleeping lets the worker progress; idling runs the main-looper work it posted, which
            // sets askingConfirmHold.
            idle(Duration.ofMillis(50));
            if (!(Boolean) StartExample.field(a, "askingConfirmHold")) continue;
            idle(Duration.ofMillis(10)); // presses count only after the question was armed
            long t = SystemClock.uptimeMillis();
            // Answers are used in order; an extra question throws here, and an unused answer fails
            // the count check after the loop.
            if (answers[asked++]) {
                a.dispatchKeyEvent(new KeyEvent(t, t, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER, 0, 0, 0, 306));
                // YES keeps DPAD_CENTER down for 2100 ms of looper time before the release.
                idle(Duration.ofMillis(2100));
                a.dispatchKeyEvent(new KeyEvent(t, t, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER, 0, 0, 0, 306));
            } else {
                StartExample.key(a, KeyEvent.KEYCODE_ESCAPE);
            }
            while ((Boolean) StartExample.field(a, "askingConfirmHold")) idle(Duration.ofMillis(50));
        }
        MainActivity.RUNNING.set(false);
        assertEquals(answers.length, asked);
        // The returned text joins report and summary, which the tests search.
        return StartExample.field(a, "report").toString() + StartExample.field(a, "summary");
    }

    /** After a first run has provisioned a fresh Daijisho, which then holds data of its own. */
    private MainActivity provisioned(File data) throws Exception {
        MainActivity a = activity(data, 4096);
        // With 4096 bytes of data the first step provisions without asking anything.
        step(a);
        // Reinstalling with 1 << 20 makes later steps see existing data.
        installDaijisho(1 << 20);
        return a;
    }

    private static List<String> items(File data, String column) {
        List<String> rows = new ArrayList<>();
        // Rows come sorted by name as "name=value", so the lists compared in tests are in
        // alphabetical order.
        try (SQLiteDatabase d = SQLiteDatabase.openDatabase(new File(data, "db/Daijishou.db").getPath(), null,
                SQLiteDatabase.OPEN_READONLY);
                Cursor c = d.rawQuery("SELECT name, " + column + " FROM PlayableItemEntity ORDER BY name", null)) {
            while (c.moveToNext()) rows.add(c.getString(0) + "=" + c.getLong(1));
        }
        return rows;
    }

    private void addRom(String rom) throws Exception {
        // The snes folder already exists from card(), so only the file is written.
        Files.write(new File(sd, rom).toPath(), rom.getBytes(StandardCharsets.UTF_8));
    }

    /** The library lands in Daijisho; a later overwrite carries its favorites and play counts. */
    @Test
    public void provisionThenOverwriteCarriesFavoritesAndPlayCounts() throws Exception {
        File data = Files.createTempDirectory("daijisho").toFile();
        MainActivity a = activity(data, 4096);
        // A fresh Daijisho gets all three ROMs with no question asked, each starting at play_count
        // 0.
        assertTrue(step(a), items(data, "play_count").equals(
                Arrays.asList("Mario Kart=0", "Sonic=0", "Zelda=0")));
        try (SQLiteDatabase d = SQLiteDatabase.openDatabase(new File(data, "db/Daijishou.db").getPath(), null,
                SQLiteDatabase.OPEN_READWRITE)) {
            // Edits the database directly to give Daijisho a favorite and a played game to carry.
            d.execSQL("UPDATE PlayableItemEntity SET is_favorite = 1 WHERE name = ?", new Object[] {"Mario Kart"});
            d.execSQL("UPDATE PlayableItemEntity SET play_count = 3 WHERE name = ?", new Object[] {"Sonic"});
        }
        installDaijisho(1 << 20);
        addRom("ROMS/snes/Contra III.sfc");
        // With the run started from the menu and existing data present, the step asks once,
        // answered YES.
        StartExample.set(a, "iconLaunchRun", true); // started from the menu, so asked
        String report = step(a, true);
        assertTrue(report, report.contains("Daijisho: carried 1 of 1 favorites, 1 of 1 played games"));
        // The new ROM arrives with value 0 while the edited values survive the overwrite.
        assertEquals(Arrays.asList("Contra III=0", "Mario Kart=1", "Sonic=0", "Zelda=0"), items(data, "is_favorite"));
        assertEquals(Arrays.asList("Contra III=0", "Mario Kart=0", "Sonic=3", "Zelda=0"), items(data, "play_count"));
    }

    /** A backup that fails asks again, and NO keeps Daijisho's data as it is. */
    @Test
    public void failedBackupAsksAgainAndNoKeepsTheData() throws Exception {
        File data = Files.createTempDirectory("daijisho").toFile();
        MainActivity a = provisioned(data);
        // Points the backup service at a directory that does not exist, so the backup fails.
        BackupServiceStandIn.install(DaijishoRestore.DAIJISHO, new File(data, "unreadable"));
        StartExample.set(a, "iconLaunchRun", true);
        // First YES starts the backup; after the failure the step asks again and gets NO.
        String report = step(a, true, false);
        assertTrue(report, report.contains("Daijisho backup FAILED")
                && report.contains("Daijisho restore: kept existing data (backup failed)"));
        // Play counts stay as provisioned, showing nothing was overwritten.
        assertEquals(Arrays.asList("Mario Kart=0", "Sonic=0", "Zelda=0"), items(data, "play_count"));
    }

    /** Unasked, a changed ROM set keeps the data and says why. */
    @Test
    public void unaskedRunKeepsDataAndGivesTheSkipReason() throws Exception {
        File data = Files.createTempDirectory("daijisho").toFile();
        MainActivity a = provisioned(data);
        addRom("ROMS/snes/Contra III.sfc");
        // No iconLaunchRun, so no question is expected; the added ROM becomes the skip reason.
        String report = step(a);
        assertTrue(report, report.contains("Daijisho restore skipped: ROMS_CHANGED"));
        assertEquals(3, items(data, "play_count").size());
    }

    /** A restore that did not go through is replayed from its durable copy by the next run. */
    @Test
    public void cutOffRestoreIsReplayedByTheNextRun() throws Exception {
        File data = Files.createTempDirectory("daijisho").toFile();
        // The data directory here is unused, so nothing real is restored.
        MainActivity a = activity(new File(data, "unused"), 4096);
        // With the backup service unavailable, the first step's system restore fails.
        ShadowServiceManager.setServiceAvailability(Context.BACKUP_SERVICE, false);
        assertTrue(step(a).contains("Daijisho restore: FAILED (system restore)"));
        BackupServiceStandIn.install(DaijishoRestore.DAIJISHO, data);
        ShadowServiceManager.setServiceAvailability(Context.BACKUP_SERVICE, true);
        String report = step(a);
        // Once the service is back, the next step replays the interrupted restore into data.
        assertTrue(report, report.contains("Daijisho restore: interrupted restore REPLAY; run setup again"));
        assertEquals(3, items(data, "play_count").size());
        // A third step finds the replay done and provisions as usual.
        assertTrue(step(a).contains("Daijisho restore for SF2: PROVISION_AUTO"));
    }

    /** Existing data is asked about; a NO keeps it and nothing is restored. */
    @Test
    public void existingDataIsKeptOnNo() throws Exception {
        installDaijisho(1 << 20);
        // Existing data makes run() ask once; the NO answer still counts as success.
        assertTrue(run(card(), Files.createTempDirectory("backup").toFile()));
        assertEquals(1, asked.get());
        assertEquals("Daijisho restore: kept existing data", sums.get(0));
    }

    /** Without Daijisho, or with a card JSON that is not signed, the step fails. */
    @Test
    public void missingAppOrUnsignedJsonFails() throws Exception {
        File card = card();
        File backup = Files.createTempDirectory("backup").toFile();
        // Without Daijisho installed the step returns false.
        assertEquals(false, run(card, backup));
        installDaijisho(4096);
        signed.remove("DAIJISHO/platforms/snes.json");
        assertEquals(false, run(card, backup));
        // sums.get(1) is the second run's summary, which names the library as the failure.
        assertTrue(sums.get(1), sums.get(1).contains("FAILED (library)"));
    }

    /** Start-up cleanup takes only this app's service out of the enabled list. */
    @Test
    public void startupCleanupRemovesOnlyOurService() {
        // The setting is a colon-separated list of components.
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                "com.other/.Reader:com.fenrodor.basecase/.BackupConfirmService");
        DaijishoRestore.cleanupStaleAccessibilityService(activity);
        // Only the other service remains, with no stray separator.
        assertEquals("com.other/.Reader", Settings.Secure.getString(activity.getContentResolver(),
                Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES));
    }
}
