/*
 * Keeps a text report of one run and offers to give the Home role back to a saved stock launcher.
 * Messages go through record (report and log) or line (also the screen), and save writes the
 * report to outDir under the run's stamp. restoreHome must call beginHomeReport first, which
 * resets the buffers and picks the stamp. It then gates on Logic.homeKey, asks on screen, commits
 * a one-shot preference before calling setHome, and finally posts the result and clears RUNNING.
 * Helpers also hash installed APKs and signing certificates for the P2Bridge pin check, and copy
 * file trees.
 */
package com.fenrodor.basecase;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.Choreographer;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public final class MainActivity extends Activity {
  /**
   * Shared across instances; the final UI task in restoreHome clears it in a finally block, so it
   * is reset even if setting the text throws.
   */
  static final AtomicBoolean RUNNING = new AtomicBoolean();
  /**
   * Set true only once the question is on screen and armed, and cleared in askHomeQuestion's
   * finally block.
   */
  private volatile boolean asking;
  private String cab;
  private File cardRoot;
  private volatile String keyRunId;
  private ScrollView logScroll;
  private TextView out;
  /**
   * Null means there is no report folder on a card; save then returns false and the report is only
   * logged.
   */
  private volatile File outDir;
  private TextView pinned;
  private String stamp;
  private final Handler ui = new Handler(Looper.getMainLooper());
  /**
   * Holds every recorded line for the saved file, while visible holds only what line() also
   * showed; each buffer is guarded by synchronizing on itself.
   */
  private final StringBuilder report = new StringBuilder();
  private final StringBuilder visible = new StringBuilder();
  /**
   * Cleared at arming time so that answers queued before the question was shown are dropped;
   * askHomeQuestion takes at most one value.
   */
  private final LinkedBlockingQueue<Boolean> answers = new LinkedBlockingQueue<>();
  /**
   * Long.MAX_VALUE marks that no question is armed; it is set to the uptime at arming and reset in
   * askHomeQuestion's finally block.
   */
  private volatile long armedAt = Long.MAX_VALUE;

  static final class CardLocation {
    final File root;
    final String marker;
    final File reports;

    CardLocation(File root, String marker, File reports) {
      this.root = root;
      this.marker = marker;
      this.reports = reports;
    }
  }

  static final class Stop extends Exception {
    Stop(String s) { super(s); }
  }

  static final class Sf2RunPlan {
    final Logic.Sf2Convergence decision;
    String cfgText;
    boolean bindDirectorySynced;

    Sf2RunPlan(Logic.Sf2Convergence decision, String cfgText) {
      this.decision = decision;
      this.cfgText = cfgText;
    }
  }

  private interface Body { void run() throws Exception; }

  static final class HomeResult {
    final Boolean callback;
    final List<String> holders;
    final String resolves;

    HomeResult(Boolean callback, List<String> holders, String resolves) {
      this.callback = callback;
      this.holders = holders;
      this.resolves = resolves;
    }
  }

  /**
   * Null and empty lists both print as "(none)".
   */
  private static String homeNames(List<String> h) {
    return h == null || h.isEmpty() ? "(none)" : String.join(", ", h);
  }

  /**
   * True only for exactly one holder equal to pkg, so [pkg, other] gives false.
   */
  private static boolean oneHome(List<String> h, String pkg) {
    return h.size() == 1 && pkg.equals(h.get(0));
  }

  private boolean packageInstalled(String pkg) {
    try {
      getPackageManager().getPackageInfo(pkg, 0);
      return true;
    } catch (PackageManager.NameNotFoundException e) {
      return false;
    }
  }

  private void reportHomeResult(HomeResult result, boolean visibleToUser) {
    homeResultLine("callback: "
        + (result.callback == null ? "unconfirmed at 30 s" : result.callback.toString()),
        visibleToUser);
    homeResultLine("Home after: " + homeNames(result.holders), visibleToUser);
    homeResultLine("Home resolves to: " + result.resolves, visibleToUser);
  }

  private void homeResultLine(String message, boolean visibleToUser) {
    if (visibleToUser) line(message);
    else record(message);
  }

  /**
   * Gives a non-empty hint only while Daijisho is the sole Home; any failure yields "" so the hint
   * can never break the screen text it is appended to.
   */
  private String homeHint() {
    try {
      if (!oneHome(homeHolders(), "com.magneticchen.daijishou")) return "";
      String stock = getSharedPreferences("basecase", MODE_PRIVATE)
          .getString("home_stock", "");
      return "Hold P1 stick DOWN 3 s = restore the stock Home"
          + (stock.isEmpty() ? "" : " (" + stock + ")") + "\n";
    } catch (Throwable t) {
      return "";
    }
  }

  /**
   * Offers to give the Home role back to the saved stock launcher and, on a yes,
   * hands it over and records the outcome.
   */
  private void restoreHome() {
    // Decides whether the save outcome is appended to the result; only the NO STOCK SAVED branch
    // sets it false.
    boolean report = true;
    String result;
    try {
      beginHomeReport();
      List<String> homes = homeHolders();
      String stockHome =
          getSharedPreferences("basecase", MODE_PRIVATE).getString("home_stock", "");
      // The gate string selects the branch below; any value other than the three compared ones
      // leads to asking the question.
      String gate = Logic.homeKey(homes, stockHome, packageInstalled(stockHome));
      record("Home before: " + homeNames(homes));
      record("Stock Home saved: " + (stockHome.isEmpty() ? "(none)" : stockHome));
      if ("NO STOCK SAVED".equals(gate)) {
        result = "No stock Home is saved. Use a USB keyboard: Settings > Apps & notifications"
            + " > Default apps > Home app.";
        report = false;
      } else if ("STOCK MISSING".equals(gate)) {
        result = "The saved stock Home is not installed: " + stockHome + ". Nothing changed.";
        record("Home restore: STOCK MISSING; no role call.");
      } else if ("NOT DAIJISHO".equals(gate)) {
        result = "Home is not solely Daijisho (" + homeNames(homes) + "). Nothing to restore.";
        record("Home restore: NOT DAIJISHO; no role call.");
      } else {
        String question = "Home is Daijisho. Give Home back to " + stockHome + "?\n\n"
            + "P1 button or ENTER = yes\nESC or wait 30 s = no";
        record("QUESTION: " + question.replace("\n\n", " ").replace("\n", "; "));
        // Saving before the wait keeps the question on the card even if the run goes no further.
        if (outDir != null) save();
        Boolean answer = askHomeQuestion(question);
        // A timeout (null) and an explicit no both leave Home unchanged and differ only in the
        // wording.
        if (!Boolean.TRUE.equals(answer)) {
          result = "Home restore: " + (answer == null ? "no answer in 30 s" : "answered no")
              + ". Nothing changed.";
          record(result);
          report = true;
        } else {
          SharedPreferences preferences = getSharedPreferences("basecase", MODE_PRIVATE);
          SharedPreferences.Editor consumed = preferences.edit();
          // The one-shot flag is committed synchronously before any role change, and setHome is
          // skipped if the commit fails.
          consumed.putBoolean("home_set", true);
          if (!consumed.commit()) {
            result = "Home restore NOT RUN: one-shot state was not saved.";
            record(result);
            report = true;
          } else {
            HomeResult home = setHome(stockHome);
            reportHomeResult(home, false);
            // Success is judged by the actual holder list, not the callback: a true callback with
            // a different holder is FAILED, anything else is UNCONFIRMED.
            if (oneHome(home.holders, stockHome)) result = "Home restore: SET to " + stockHome + ".";
            else if (Boolean.TRUE.equals(home.callback))
              result = "Home restore: FAILED (callback " + home.callback + ", holder "
                  + homeNames(home.holders) + ").";
            else
              result = "Home restore: UNCONFIRMED (callback "
                  + (home.callback == null ? "unconfirmed at 30 s" : "false")
                  + ", holder " + homeNames(home.holders) + ").";
            record(result);
            report = true;
          }
        }
      }
    } catch (Throwable t) {
      report = true;
      result = "Home restore: FAILED (" + t + ").";
      record(result);
    }
    String reportText;
    // Short-circuit order means save runs only when report is true and a folder exists.
    if (report && outDir != null && save()) {
      reportText = "Report SAVED to the SD card.";
    } else if (outDir == null) {
      reportText = "Report NOT SAVED (" + Logic.noCardReason(cardRoot != null, cab) + ").";
    } else {
      reportText = "Report NOT SAVED.";
    }
    String finalReport = result + (report ? "\n" + reportText : "");
    // Screen updates must run on the main thread, and the finally block makes sure RUNNING is
    // cleared once the final text is posted.
    ui.post(() -> {
      try {
        out.setText(finalReport + "\n\n" + homeHint()
            + "1 = open P2Bridge   2 = open RetroArch   3 = open Daijisho   4 = controls check   Esc = exit\n");
      } finally {
        RUNNING.set(false);
      }
    });
  }

  /**
   * Resets summary and both buffers, then calls findCard before outDir, cardRoot and cab are read.
   */
  private void beginHomeReport() {
    summary.clear();
    synchronized (report) { report.setLength(0); }
    synchronized (visible) { visible.setLength(0); }
    findCard();
    String[] existing = outDir == null ? null : outDir.list();
    // The stamp is the next run label derived from the names already in outDir, plus
    // "-yyyyMMdd-HHmmss"; an unreadable or missing folder counts as empty.
    stamp = Logic.runLabel(Logic.nextRun(existing == null
        ? new ArrayList<>() : Arrays.asList(existing)))
        + "-" + new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(new Date());
    keyRunId = Logic.runIdOf(stamp);
    record("BaseCase1Up 0.3.1 Home restore " + stamp
        + " (the date is the cab clock, which resets on power loss)");
    record("Card: " + (cardRoot == null ? "none" : cardRoot + " marker " + cab));
  }

  /** On-screen yes/no question; null when it is not shown or not answered within 30 s. */
  private Boolean askHomeQuestion(String question) throws InterruptedException {
    // Released only after the question has been laid out, two frames have passed and 300 ms more
    // have elapsed, so that presses made before the text was visible are not taken as answers.
    CountDownLatch shown = new CountDownLatch(1);
    ui.post(() -> {
      out.setText(question);
      ((ScrollView) out.getParent()).scrollTo(0, 0);
      out.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
        @Override public boolean onPreDraw() {
          // The listener removes itself so that arming happens once per question.
          out.getViewTreeObserver().removeOnPreDrawListener(this);
          Choreographer.getInstance().postFrameCallback(t ->
              Choreographer.getInstance().postFrameCallback(f ->
                  ui.postDelayed(() -> {
                    answers.clear();
                    armedAt = SystemClock.uptimeMillis();
                    asking = true;
                    shown.countDown();
                  }, 300L)));
          return true;
        }
      });
      out.invalidate();
    });
    try {
      // Up to 30 s to show and then up to 30 s to answer, so the worst case is about 60 s before
      // null is returned.
      if (!shown.await(30L, TimeUnit.SECONDS)) return null;
      return answers.poll(30L, TimeUnit.SECONDS);
    } finally {
      asking = false;
      armedAt = Long.MAX_VALUE;
    }
  }

  /** Copies files with the given extensions, up to depth 4, under backup names. */
  private void tree(File src, File dst, int depth, int[] n, String... exts) throws IOException {
    // listFiles is null for non-directories or unreadable ones; depth counts from the caller's
    // value and recursion stops past 4.
    File[] kids = src.listFiles();
    if (kids == null || depth > 4) return;
    for (File k : kids) {
      if (k.isDirectory()) {
        // Directories are recreated under their backup names so that copied paths mirror the
        // source tree.
        tree(k, new File(dst, Logic.backupName(k.getName())), depth + 1, n, exts);
      } else {
        // Names are lowercased before matching, so an extension only matches if it is given in
        // lowercase; each file is copied once even if several extensions match.
        String lower = k.getName().toLowerCase(Locale.ROOT);
        for (String e : exts) {
          if (lower.endsWith(e)) {
            copy(k, new File(dst, Logic.backupName(k.getName())));
            // n is a one-element array so that the copy count accumulates across the recursive
            // calls.
            n[0]++;
            break;
          }
        }
      }
    }
  }

  /**
   * Creates missing parent folders, copies in 64 KiB chunks and syncs before closing so the data
   * reaches the card.
   */
  private static void copy(File src, File dst) throws IOException {
    File parent = dst.getParentFile();
    if (!parent.isDirectory() && !parent.mkdirs())
      throw new IOException("cannot create " + parent);
    try (InputStream in = new FileInputStream(src);
         FileOutputStream os = new FileOutputStream(dst)) {
      byte[] buf = new byte[65536];
      for (int r; (r = in.read(buf)) > 0; ) os.write(buf, 0, r);
      os.getFD().sync();
    }
  }

  /**
   * Returns null when the package is not installed and the signer string otherwise.
   */
  private String installedSigner(String pkg) throws Exception {
    try {
      PackageInfo pi = getPackageManager().getPackageInfo(pkg, PackageManager.GET_SIGNATURES);
      return signer(pi.signatures);
    } catch (PackageManager.NameNotFoundException e) {
      return null;
    }
  }

  static final class BridgeState {
    final long version;
    final boolean signerCompatible;
    final boolean pinned;

    BridgeState(long version, boolean signerCompatible, boolean pinned) {
      this.version = version;
      this.signerCompatible = signerCompatible;
      this.pinned = pinned;
    }
  }

  /**
   * Pinned requires versionCode 10, an APK hash equal to the second entry of Logic.ALLOWED for
   * P2Bridge.apk, and an accepted signer. A missing package yields version -1 with the signer
   * treated as compatible. Any other failure yields Long.MAX_VALUE with the signer incompatible.
   */
  private BridgeState bridgeState() {
    try {
      PackageInfo p = getPackageManager().getPackageInfo("com.fenrodor.p2bridge",
          PackageManager.GET_SIGNATURES);
      long versionCode = p.getLongVersionCode();
      String apkSha = sha256(new File(p.applicationInfo.sourceDir));
      // trim drops the trailing space that signer() leaves after each hash.
      String signer = signer(p.signatures).trim();
      boolean signerOk = Logic.signerOk("com.fenrodor.p2bridge", signer);
      boolean pinned = versionCode == 10L
          && Logic.ALLOWED.get("P2Bridge.apk")[1].equals(apkSha) && signerOk;
      line("Installed P2Bridge pin: versionCode " + versionCode + ", APK sha256 "
          + apkSha + ", signer " + signer + ": " + (pinned ? "MATCH" : "MISMATCH"));
      return new BridgeState(versionCode, signerOk, pinned);
    } catch (PackageManager.NameNotFoundException e) {
      line("Installed P2Bridge pin: NOT INSTALLED");
      return new BridgeState(-1, true, false);
    } catch (Throwable t) {
      line("Installed P2Bridge pin: UNVERIFIED (" + t + ")");
      return new BridgeState(Long.MAX_VALUE, false, false);
    }
  }

  private boolean p2BridgePinnedInstalled() {
    return bridgeState().pinned;
  }

  /** SHA-256 of each signing certificate, space-separated; "(none)" when there are none. */
  static String signer(Signature[] sigs) throws Exception {
    if (sigs == null || sigs.length == 0) return "(none)";
    StringBuilder s = new StringBuilder();
    // Each certificate gets a fresh digest instance, and a space follows every hash, including the
    // last.
    for (Signature sig : sigs)
      s.append(hex(MessageDigest.getInstance("SHA-256").digest(sig.toByteArray()))).append(' ');
    return s.toString();
  }

  private static String hex(byte[] b) {
    StringBuilder s = new StringBuilder();
    // Two lowercase hex digits per byte, so a 32-byte SHA-256 gives 64 characters.
    for (byte x : b) s.append(String.format("%02x", x));
    return s.toString();
  }

  private static String sha256(File f) throws Exception { return digest(f, "SHA-256"); }

  private static String digest(File f, String algorithm) throws Exception {
    MessageDigest d = MessageDigest.getInstance(algorithm);
    try (InputStream in = new FileInputStream(f)) {
      byte[] buf = new byte[65536];
      // The file is streamed in 64 KiB chunks, so its size does not affect memory use.
      for (int r; (r = in.read(buf)) > 0; ) d.update(buf, 0, r);
    }
    return hex(d.digest());
  }

  private final List<String> summary = new ArrayList<>();

  private void sum(String s) { summary.add(s); }

  /**
   * Null reasons are ignored, and a reason already in summary is neither shown nor added again.
   */
  private void reportSf2NotFinished(String reason) {
    if (reason != null && !summary.contains(reason)) {
      line(reason);
      sum(reason);
    }
  }

  /** Appends to the report and the log, not to the screen. */
  private void record(String s) {
    synchronized (report) { report.append(s).append('\n'); }
    Log.i("BaseCase", s);
  }

  /** Record and surface a message for the current operator action. */
  private void line(String s) {
    synchronized (report) { report.append(s).append('\n'); }
    synchronized (visible) { visible.append(s).append('\n'); }
    Log.i("BaseCase", s);
    // The append is posted to the main thread, and the scroll is posted after it so that it runs
    // once the new text is laid out.
    ui.post(() -> {
      out.append(s + "\n");
      if (logScroll != null) logScroll.post(() -> logScroll.fullScroll(View.FOCUS_DOWN));
    });
  }

  private boolean save() {
    // Without a folder or a stamp from beginHomeReport there is no file name, so nothing is
    // written.
    if (outDir == null || stamp == null) return false;
    final String body;
    // The report is snapshotted under its lock so that concurrent record calls cannot change it
    // mid-write.
    synchronized (report) { body = report.toString(); }
    File out = new File(outDir, "basecase-" + stamp + ".txt");
    File tmp = new File(outDir, "basecase-" + stamp + ".txt.part");
    try {
      outDir.mkdirs();
      // The report is written and synced to a .part file first and renamed afterwards, so the .txt
      // name only appears with complete contents; the result is the rename's success.
      try (FileOutputStream f = new FileOutputStream(tmp)) {
        f.write(body.getBytes(StandardCharsets.UTF_8));
        f.getFD().sync();
      }
      return tmp.renameTo(out);
    } catch (IOException e) {
      Log.w("BaseCase", "save failed: " + e);
      return false;
    }
  }
}
