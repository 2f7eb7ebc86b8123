/*
 * Runs the splash's update check against a local UpdateServer that serves zip patches from a
 * temporary folder, each zip holding an assets/config.ini that names its game. Outcomes are read
 * from Small's files, the download folder and the toasts. setUp empties the download and cache
 * folders so each test starts with no manifest or versions, and tearDown stops the server and
 * clears the static restart flag, which would otherwise carry into later tests.
 */
package com.peltera.hylz.tt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.Process;

import com.zenvono.pay.ZenvoNoSDK;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import net.jaltador.small.Small;
import net.jaltador.small.UpgradeManager;

import updateserver.UpdateServer;

/** The update check as the splash runs it, against the update-server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class UpdateCheckTest {

    @Rule
    public TemporaryFolder patches = new TemporaryFolder();

    private UpdateServer server;
    private SplashActivity splash;

    @Before
    public void setUp() {
        // The folders are made first, since listFiles on a missing folder gives null and the loop
        // would throw.
        UpgradeManager.ensureDirs(UpgradeManager.baseDir, UpgradeManager.downloadDir, UpgradeManager.cacheDir);
        for (File dir : new File[]{UpgradeManager.downloadDir, UpgradeManager.cacheDir}) {
            for (File file : dir.listFiles()) {
                file.delete();
            }
        }
    }

    @After
    public void tearDown() {
        ZenvoNoSDK.isRestartApp = false;
        if (server != null) {
            server.stop();
        }
    }

    private void serve(String appKey) throws Exception {
        // The app key must match the app's own; the failed-sign test passes a different one.
        server = new UpdateServer(patches.getRoot(), "10001", appKey);
        server.start();
    }

    private void patch(String pkg, int version, String configPkg) throws Exception {
        // The file name carries the package and version, for example com.ttgame.pay-5601.zip, and
        // that version is what the tests expect to be stored.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(patches.getRoot(), pkg + "-" + version + ".zip")))) {
            zip.putNextEntry(new ZipEntry("assets/config.ini"));
            // The pkg line names the game; a patch is applied only when it matches, ttgame here.
            zip.write(("name=patch\npkg=" + configPkg + "\n").getBytes("UTF-8"));
        }
    }

    /** Starts the splash and runs it until it opens the next activity; that activity's name. */
    private String runSplash() throws Exception {
        splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Intent[] next = new Intent[1];
        // Fails the test if no activity starts within 30 s.
        assertTrue(Looping.runUntil(() -> (next[0] = shadowOf(splash).getNextStartedActivity()) != null));
        return next[0].getComponent().getClassName();
    }

    @Test
    public void downloadsChecksAndAppliesBundlesOnce() throws Exception {
        serve("ttgame-app-key");
        patch("com.ttgame.pay", 5601, "ttgame");
        patch("com.ttgame.game", 5602, "ttgame");

        assertEquals(MainActivity.class.getName(), runSplash());
        Map<String, Integer> expected = new HashMap<>();
        expected.put("com.ttgame.pay", 5601);
        expected.put("com.ttgame.game", 5602);
        assertEquals(expected, Small.getBundleVersions());
        // getSDKVersion reports the stored version of com.ttgame.pay.
        assertEquals("5601", UpgradeManager.getSDKVersion());
        File payPatch = Small.getBundle("com.ttgame.pay").getPatchFile();
        // Both zips stay in the download folder after they are applied.
        assertTrue(payPatch.isFile() && Small.getBundle("com.ttgame.game").getPatchFile().isFile());
        assertEquals("更新成功", ShadowToast.getTextOfLatestToast());

        // a second check with the same answer downloads nothing
        assertTrue(payPatch.delete());
        int toasts = ShadowToast.shownToastCount();
        boolean[] finished = new boolean[1];
        // checkUpdate is called directly; its callback sets the flag the loop waits on.
        new UpgradeManager(splash).checkUpdate(() -> finished[0] = true);
        assertTrue(Looping.runUntil(() -> finished[0]));
        assertFalse(payPatch.exists());
        // No new toast either, as nothing was updated.
        assertEquals(toasts, ShadowToast.shownToastCount());
    }

    @Test
    public void patchOfAnotherGameIsDeletedAndNotApplied() throws Exception {
        serve("ttgame-app-key");
        patch("com.ttgame.pay", 5601, "othergame");

        assertEquals(MainActivity.class.getName(), runSplash());
        File patchFile = Small.getBundle("com.ttgame.pay").getPatchFile();
        // Neither the zip nor a leftover .tmp download remains.
        assertFalse(patchFile.exists() || new File(patchFile + ".tmp").exists());
        assertTrue(Small.getBundleVersions().isEmpty());
        assertEquals("更新失败", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void failedSignGetsNoUpdateAndTheSplashGoesOn() throws Exception {
        serve("another-app-key");
        patch("com.ttgame.pay", 5601, "ttgame");

        assertEquals(MainActivity.class.getName(), runSplash());
        assertTrue(Small.getBundleVersions().isEmpty());
        // Robolectric resets toasts between tests, so null means none was shown.
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void restartsTheAppInsteadOfGoingOnWhenTheSdkAsks() throws Exception {
        // Set before the splash starts, so the check sees it.
        ZenvoNoSDK.isRestartApp = true;
        serve("ttgame-app-key");
        patch("com.ttgame.pay", 5601, "ttgame");

        splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Waits for the process kill that Robolectric records, not for an activity start.
        assertTrue(Looping.runUntil(() -> ShadowProcess.wasKilled(Process.myPid())));
        assertEquals(Integer.valueOf(5601), Small.getBundleVersions().get("com.ttgame.pay"));
        AlarmManager alarms = (AlarmManager) splash.getSystemService(Context.ALARM_SERVICE);
        assertNotNull(shadowOf(alarms).getNextScheduledAlarm());
        // Instead of going on, the splash starts nothing and is left unfinished.
        assertNull(shadowOf(splash).getNextStartedActivity());
        assertFalse(splash.isFinishing());
    }
}
