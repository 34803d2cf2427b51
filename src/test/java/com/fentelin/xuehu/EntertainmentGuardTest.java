/*
 * Tests the entertainment guard plugin and its service end to end through Device. Each test
 * launches the app, sends bridge calls and device events, then asserts on the reported answers and
 * notifications and on the xuehu_guard preferences. Id 1001 is the foreground notification, 1003
 * appears when a session is recognised and 1002 at the threshold; tapping 1002 opens MainActivity.
 */
package com.fentelin.xuehu;

import static org.hamcrest.CoreMatchers.containsString;
import static org.hamcrest.CoreMatchers.not;
import static org.hamcrest.MatcherAssert.assertThat;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EntertainmentGuardTest {

    /**
     * JUnit builds a new test instance per test, so every test gets a fresh device.
     */
    private final Device device = new Device();

    @Before
    public void launch() throws Exception {
        device.launch();
    }

    @After
    public void stopService() {
        // The service's running flag is static and would outlive the test.
        if (device.service != null) device.service.destroy();
    }

    /**
     * options go in as the fourth word, so they may contain spaces.
     */
    private String guard(String method, String options) throws Exception {
        return device.run("call EntertainmentGuard " + method + " " + options);
    }

    /**
     * The plugin saves thresholdMinutes and extraPackages here, and the tests read them back.
     */
    private SharedPreferences saved() {
        return device.app.getSharedPreferences("xuehu_guard", 0);
    }

    @Test
    public void usageAccessIsReadFromTheAppOpAndItsSettingsOpen() throws Exception {
        // False at first because launch sets the op to ignored.
        assertThat(guard("isUsageAccessGranted", "{}"), containsString("{\"granted\":false}"));
        device.run("usage-access granted");
        assertThat(guard("isUsageAccessGranted", "{}"), containsString("{\"granted\":true}"));
        assertThat(guard("openUsageAccessSettings", "{}"),
                containsString("activity started Intent { act=android.settings.USAGE_ACCESS_SETTINGS }"));
    }

    @Test
    public void startGuardRunsTheServiceInTheForegroundTickingEvery10Seconds() throws Exception {
        // com.x is added as an entertainment package, so after one 10-second tick with it in the
        // foreground the session notification 1003 is posted.
        String out = guard("startGuard", "{\"thresholdMinutes\":5,\"extraPackages\":[\"com.x\"]}");
        assertThat(out, containsString("notification 1001 娱乐用眼守护中"));
        assertEquals(1001, shadowOf(device.service.get()).getLastForegroundNotificationId());
        assertEquals(5, saved().getInt("thresholdMinutes", 0));
        device.run("foreground com.x");
        assertThat(device.run("wait 10"), containsString("notification 1003"));
    }

    @Test
    public void thresholdDefaultsTo30AtLeast1AndNullOrEmptyPackagesAreDropped() throws Exception {
        // An empty call saves 30; then 0 is raised to 1, and null and "" are dropped from the
        // packages while com.x is kept.
        guard("startGuard", "{}");
        assertEquals(30, saved().getInt("thresholdMinutes", 0));
        guard("startGuard", "{\"thresholdMinutes\":0,\"extraPackages\":[null,\"\",\"com.x\"]}");
        assertEquals(1, saved().getInt("thresholdMinutes", 0));
        assertEquals(Set.of("com.x"), saved().getStringSet("extraPackages", null));
    }

    @Test
    public void entertainmentTimeShowsInMinutesAndRemindsAtTheThreshold() throws Exception {
        // With threshold 2: one minute in, the session notice and a 1-minute count show; at two
        // minutes the reminder fires without a new session notice; a minute later the count reads
        // 1 again, so the reminder restarts it.
        guard("startGuard", "{\"thresholdMinutes\":2}");
        device.run("foreground com.ss.android.ugc.aweme");
        String minute = device.run("wait 60");
        assertThat(minute, containsString("notification 1003 已开始计时 ⏱️ | 识别到「抖音」，连续使用满 2 分钟"));
        assertThat(minute, containsString("notification 1001 娱乐用眼守护中 | 连续娱乐使用 1 分钟"));
        String reminder = device.run("wait 60");
        assertThat(reminder, containsString("notification 1002 护眼提醒：该休息啦 👀"));
        assertThat(reminder, not(containsString("notification 1003")));
        assertThat(device.run("wait 60"), containsString("连续娱乐使用 1 分钟"));
        assertThat(device.run("tap 1002"), containsString("activity started Intent { cmp=com.fentelin.xuehu/.MainActivity }"));
    }

    @Test
    public void awayUpTo30SecondsKeepsTheCountAndLongerResetsIt() throws Exception {
        // One minute in, 30 seconds on the launcher, then back for a minute: the count reads 2, so
        // that gap was kept; 50 seconds away brings back the status text shown before any session.
        guard("startGuard", "{}");
        device.run("foreground com.smile.gifmaker");
        device.run("wait 60");
        device.run("foreground com.android.launcher");
        device.run("wait 30");
        device.run("foreground com.smile.gifmaker");
        assertThat(device.run("wait 60"), containsString("连续娱乐使用 2 分钟"));
        device.run("foreground com.android.launcher");
        assertThat(device.run("wait 50"), containsString("识别连续娱乐使用并提醒休息"));
    }

    @Test
    public void screenOffOrLockResetsTheCount() throws Exception {
        // Screen off, and later a locked keyguard with the screen on, each show the locked text
        // within one tick; after screen on a fresh minute reads 1, not 2.
        guard("startGuard", "{}");
        device.run("foreground com.qiyi.video");
        device.run("wait 60");
        device.run("screen off");
        assertThat(device.run("wait 10"), containsString("已锁屏"));
        device.run("screen on");
        device.run("foreground com.qiyi.video");
        assertThat(device.run("wait 60"), containsString("连续娱乐使用 1 分钟"));
        shadowOf(device.app.getSystemService(KeyguardManager.class)).setKeyguardLocked(true);
        assertThat(device.run("wait 10"), containsString("已锁屏"));
    }

    @Test
    public void sessionNamesTheBuiltInNameElseTheInstalledLabelElseThePackage() throws Exception {
        // com.x is installed with a label, com.y is not installed, so the sessions name X Game and
        // then the bare package; the screen-off between them ends the first session.
        PackageInfo game = new PackageInfo();
        game.packageName = "com.x";
        game.applicationInfo = new ApplicationInfo();
        game.applicationInfo.packageName = "com.x";
        game.applicationInfo.nonLocalizedLabel = "X Game";
        shadowOf(device.app.getPackageManager()).installPackage(game);
        guard("startGuard", "{\"extraPackages\":[\"com.x\",\"com.y\"]}");
        device.run("foreground com.x");
        assertThat(device.run("wait 10"), containsString("识别到「X Game」"));
        device.run("screen off");
        device.run("wait 10");
        device.run("screen on");
        device.run("foreground com.y");
        assertThat(device.run("wait 10"), containsString("识别到「com.y」"));
    }

    @Test
    public void stickyRestartRestoresTheSavedThresholdAndPackages() throws Exception {
        // The restarted instance gets a null intent yet still uses threshold 1 and com.x, so both
        // come from the saved preferences.
        guard("startGuard", "{\"thresholdMinutes\":1,\"extraPackages\":[\"com.x\"]}");
        device.run("restart-service");
        device.run("foreground com.x");
        assertThat(device.run("wait 10"), containsString("识别到「com.x」，连续使用满 1 分钟"));
    }

    @Test
    public void stopGuardStopsTheServiceAndItsTicksAndGetStatusTells() throws Exception {
        assertThat(guard("getStatus", "{}"), containsString("{\"running\":false,\"granted\":false}"));
        guard("startGuard", "{}");
        assertThat(guard("getStatus", "{}"), containsString("{\"running\":true,\"granted\":false}"));
        // After the stop, a minute in a built-in app reports nothing at all, so the ticks ended
        // with the service.
        assertThat(guard("stopGuard", "{}"), containsString("service stopped"));
        assertThat(guard("getStatus", "{}"), containsString("{\"running\":false,\"granted\":false}"));
        device.run("foreground com.ss.android.ugc.aweme");
        assertEquals("", device.run("wait 60"));
    }
}
