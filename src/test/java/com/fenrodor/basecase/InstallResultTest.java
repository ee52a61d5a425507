/*
 * Runs MainActivity.install on a worker thread with a four-byte APK and its SHA-256. The test
 * waits until ReleaseStore holds a pending session id, then acts as the installer by sending that
 * session's PendingIntent to InstallResultReceiver. One test lets the running install receive the
 * result; another interrupts it first and expects reconcileInstallSessions to report and clear the
 * session afterwards. A third calls ReleaseStage.streamVerified directly.
 */
package com.fenrodor.basecase;

import static com.fenrodor.basecase.StartExample.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageInstaller;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Job 2's installs, behind the APK pin check: install() with an APK that the test makes. */
@RunWith(RobolectricTestRunner.class)
public class InstallResultTest {
    private final MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
    private final PackageInstaller installer = a.getPackageManager().getPackageInstaller();
    /**
     * Holds install's return value, or the exception it threw.
     */
    private final AtomicReference<Object> outcome = new AtomicReference<>();

    /** Starts the install on a worker, as the run does, and returns once it has committed. */
    private Thread install() throws Exception {
        File apk = File.createTempFile("p2bridge", ".apk");
        Files.write(apk.toPath(), new byte[] {'P', 'K', 3, 4});
        Thread run = new Thread(() -> {
            try {
                outcome.set(StartExample.call(a, "install", apk, Remaps.sha256(Files.readAllBytes(apk.toPath())), MainActivity.P2));
            } catch (Exception e) {
                outcome.set(e);
            }
        });
        run.start();
        while (ReleaseStore.getPendingSessionId(a) < 0) Thread.sleep(20);
        // A short pause after the id appears, before any result is sent.
        Thread.sleep(300);
        return run;
    }

    /** The installer's answer, sent through the session's own PendingIntent. */
    private void result(int session, int status) throws Exception {
        // FLAG_NO_CREATE returns only an existing PendingIntent with the session id as request
        // code; if install registered none, this returns null and send fails.
        PendingIntent.getBroadcast(a, session, new Intent(a, InstallResultReceiver.class), PendingIntent.FLAG_NO_CREATE)
                .send(a, 0, new Intent().putExtra(PackageInstaller.EXTRA_SESSION_ID, session)
                        .putExtra(PackageInstaller.EXTRA_STATUS, status));
        // Lets the receiver run on the main looper before the test goes on.
        idle(Duration.ofMillis(100));
    }

    /** install streams only a regular file, and no more bytes than the cap it gives. */
    @Test
    public void streamRefusesALinkAndBytesPastTheCap() throws Exception {
        File apk = File.createTempFile("p2bridge", ".apk"), link = new File(apk.getPath() + ".link");
        Files.write(apk.toPath(), new byte[] {'P', 'K', 3, 4});
        Files.createSymbolicLink(link.toPath(), apk.toPath());
        link.deleteOnExit();
        String sha = Remaps.sha256(Files.readAllBytes(apk.toPath()));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A symbolic link is refused even with a cap that fits.
        assertThrows(IOException.class, () -> ReleaseStage.streamVerified(link, out, sha, 4));
        // A cap of 3 under the 4-byte file throws, while a cap of 4 passes and copies all 4 bytes.
        assertThrows(IOException.class, () -> ReleaseStage.streamVerified(apk, out, sha, 3));
        assertTrue(ReleaseStage.streamVerified(apk, out, sha, 4));
        assertEquals(4, out.size());
    }

    @Test
    public void committedSessionIsInstalledByItsOwnResult() throws Exception {
        Thread run = install();
        result(ReleaseStore.getPendingSessionId(a), PackageInstaller.STATUS_SUCCESS);
        run.join(5000);
        assertEquals("INSTALLED (no prompt)", outcome.get());
        // A finished install clears the pending id back to -1.
        assertEquals(-1, ReleaseStore.getPendingSessionId(a));
    }

    @Test
    public void resultAfterTheRunEndedIsReconciledByTheNextRun() throws Exception {
        Thread run = install();
        int session = ReleaseStore.getPendingSessionId(a);
        run.interrupt();
        run.join();
        // The interrupt ends install with MainActivity.Stop, before any result has come back.
        assertTrue(String.valueOf(outcome.get()), outcome.get() instanceof MainActivity.Stop);
        // This result comes after the run ended, so only the next run can see it.
        result(session, PackageInstaller.STATUS_FAILURE);
        installer.abandonSession(session); // the installer drops a finished session
        StartExample.call(a, "reconcileInstallSessions");
        // Status 1 is the STATUS_FAILURE value sent above.
        assertTrue(StartExample.field(a, "report").toString().contains(
                "Reconciled prior install session " + session + " (com.fenrodor.p2bridge): status 1"));
        assertEquals(-1, ReleaseStore.getPendingSessionId(a));
    }
}
