/*
 * Runs as a foreground service that reads usage events every ten seconds on the main thread and
 * tracks the current foreground package. It adds elapsed time while that package is in the
 * built-in set or the user's extras. Over thirty seconds of another app, or a screen-off or locked
 * tick with time counted, resets the count. Reaching the threshold posts a reminder and restarts
 * counting. onStartCommand loads settings, resets tracking and starts the tick loop; onDestroy
 * stops it, and progress rewrites the ongoing notification.
 */
package com.fentelin.xuehu.plugins.entertainment;

import android.app.AppOpsManager;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.Process;

import androidx.core.app.NotificationCompat;

import com.fentelin.xuehu.MainActivity;
import com.fentelin.xuehu.R;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * 连续娱乐使用用眼卫士 · 前台守护服务。
 * 基于 UsageEvents 跟踪前台应用，娱乐应用时累加时长；达到阈值发出护眼提醒。
 */
public class EntertainmentGuardService extends Service {

    private static final String CHANNEL_ID = "xuehu_guard";
    /**
     * Shared by startForeground and updateGuardText, so each text update replaces the foreground
     * notification in place.
     */
    private static final int NOTIF_ID_GUARD = 1001;
    /**
     * Fixed ids make a new reminder or session notice replace the earlier one of its kind instead
     * of stacking.
     */
    private static final int NOTIF_ID_REMIND = 1002;
    private static final int NOTIF_ID_SESSION_START = 1003;

    private static final long TICK_MS = 10_000L;
    private static final long GRACE_MS = 30_000L; // 非娱乐短暂切走不清零
    /**
     * Caps what one tick may add: if the handler runs five minutes late, only 60 000 ms are
     * counted.
     */
    private static final long MAX_DELTA_MS = 60_000L;

    // 内置的强娱乐应用包名（始终计入，不依赖用户配置）
    private static final Map<String, String> BUILTIN_APPS = new LinkedHashMap<String, String>() {{
        put("com.ss.android.ugc.aweme", "抖音");
        put("com.smile.gifmaker", "快手");
        put("com.tv.danmaku.bili", "哔哩哔哩");
        put("com.tencent.tmgp.sgame", "王者荣耀");
        put("com.tencent.tmgp.pubgmhd", "和平精英");
        put("com.ss.android.article.video", "西瓜视频");
        put("com.tencent.qqlive", "腾讯视频");
        put("com.youku.phone", "优酷");
        put("com.qiyi.video", "爱奇艺");
    }};

    /**
     * Static and volatile so the plugin can read it via isRunning; set on each start command,
     * cleared in onDestroy.
     */
    private static volatile boolean running = false;

    public static boolean isRunning() {
        return running;
    }

    /**
     * Checks the usage-stats app-op for this app's own uid; any mode other than MODE_ALLOWED, or
     * an exception, reports false.
     */
    public static boolean hasUsageAccess(Context ctx) {
        try {
            AppOpsManager appOps = (AppOpsManager) ctx.getSystemService(Context.APP_OPS_SERVICE);
            int mode = appOps.unsafeCheckOpNoThrow(
                    "android:get_usage_stats",
                    Process.myUid(),
                    ctx.getPackageName()
            );
            return mode == AppOpsManager.MODE_ALLOWED;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Ticks run on the main looper, the thread that also runs onStartCommand and onDestroy, so
     * tracking fields are touched from one thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private PowerManager powerManager;
    private KeyguardManager keyguardManager;

    private int thresholdMinutes = 30;
    private final Set<String> extraPackages = new HashSet<>();

    // 事件游标
    private long cursor = 0L;
    // 当前前台包名
    private String fgPackage = null;
    // 本次连续娱乐累计(ms)
    private long entertainMs = 0L;
    // 本次会话是否已通知开始
    private boolean inSession = false;
    // 非娱乐应用处于前台的起始时刻(用于宽限判定)
    private long nonEntSince = 0L;
    // 上次 tick 时间(用于计算 delta，不重复累计)
    private long lastTickAt = 0L;

    /**
     * -1 forces the next tick to write, since the computed minute is never negative.
     */
    private int lastShownMinute = -1;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        createChannel();
        powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        keyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        SharedPreferences sp = getSharedPreferences("xuehu_guard", MODE_PRIVATE);

        // A fresh start saves its settings so a sticky restart, which delivers a null intent, can
        // reload them.
        if (intent != null) {
            thresholdMinutes = Math.max(1, intent.getIntExtra("thresholdMinutes", 30));
            ArrayList<String> extra = intent.getStringArrayListExtra("extraPackages");
            // Replaced rather than merged, so packages left out of a new start call stop counting.
            extraPackages.clear();
            if (extra != null) extraPackages.addAll(extra);
            sp.edit()
                    .putInt("thresholdMinutes", thresholdMinutes)
                    .putStringSet("extraPackages", new HashSet<>(extraPackages))
                    .apply();
        } else {
            // START_STICKY 重启时 intent 为 null，从持久化恢复
            thresholdMinutes = Math.max(1, sp.getInt("thresholdMinutes", 30));
            Set<String> saved = sp.getStringSet("extraPackages", null);
            extraPackages.clear();
            if (saved != null) extraPackages.addAll(saved);
        }

        // Called on every start command to meet the foreground requirement of
        // startForegroundService.
        startForeground(NOTIF_ID_GUARD, buildGuardNotification("娱乐用眼守护中", "识别连续娱乐使用并提醒休息 · 数据仅在本机"));

        // Every start, even one that only changes settings, discards the current count and
        // session.
        resetTracking();
        running = true;
        lastTickAt = System.currentTimeMillis();
        // Removing a pending tick first prevents a second loop when start is called twice.
        handler.removeCallbacks(tick);
        handler.postDelayed(tick, TICK_MS);

        return START_STICKY;
    }

    private void resetTracking() {
        // Starting two seconds back lets the first query see a foreground switch made just before
        // start.
        cursor = System.currentTimeMillis() - 2000L;
        fgPackage = null;
        entertainMs = 0L;
        inSession = false;
        nonEntSince = 0L;
        lastShownMinute = -1;
    }

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            // A tick reached after onDestroy cleared the flag stops here without reposting.
            if (!running) return;
            long now = System.currentTimeMillis();
            // 单次 tick 计入的实际耗时（限制上限）
            long delta = now - lastTickAt;
            if (delta < 0) delta = 0;
            if (delta > MAX_DELTA_MS) delta = MAX_DELTA_MS;
            lastTickAt = now;

            // 熄屏或锁屏时不计时
            boolean screenOn = powerManager != null && powerManager.isInteractive();
            // Without a KeyguardManager the device counts as unlocked; without a PowerManager the
            // screen counts as off, so no time is added.
            boolean notLocked = keyguardManager == null || !keyguardManager.isKeyguardLocked();
            if (!screenOn || !notLocked) {
                // Only a session with counted time is reset and relabelled, so repeated locked
                // ticks leave the notification alone.
                if (entertainMs > 0) {
                    // 锁屏休息被视为一次真实中断，清零以便下次重新累计
                    entertainMs = 0L;
                    nonEntSince = 0L;
                    inSession = false;
                    updateGuardText("已锁屏，守护继续待命");
                    // Shown minute is forgotten so the next unlocked tick replaces the lock text.
                    lastShownMinute = -1;
                }
                // 清掉前台包记录，只推进游标
                fgPackage = null;
                // Reading events moves the cursor past the locked period, so they are not replayed
                // as switches after unlock.
                consumeEvents(now, /*updateState=*/false);
                handler.postDelayed(this, TICK_MS);
                return;
            }

            consumeEvents(now, /*updateState=*/true);

            // A null package (no foreground event since reset or a background event) holds the
            // count and leaves the grace clock untouched.
            String cur = fgPackage;
            boolean isEnt = cur != null && isEntertainment(cur);

            if (isEnt) {
                if (!inSession) {
                    inSession = true;
                    // Sent once per session; inSession clears only on the grace reset or a lock,
                    // not on a reminder.
                    notifySessionStart(cur);
                }
                // The whole interval since the previous tick is credited, even if the switch
                // happened partway through it.
                entertainMs += delta;
                nonEntSince = 0L;
            } else if (cur != null) {
                if (nonEntSince == 0L) nonEntSince = now;
                // With 10 s ticks: first seen at 0, ticks at 10, 20 and 30 s keep the count (30
                // 000 is not over 30 000), the tick at 40 s clears it; nothing is added meanwhile.
                if (now - nonEntSince > GRACE_MS) {
                    entertainMs = 0L;
                    nonEntSince = 0L;
                    inSession = false;
                }
            }

            // The long literal keeps the product in long; 30 minutes gives 1 800 000 ms, about 180
            // ticks.
            long thresholdMs = thresholdMinutes * 60_000L;
            if (entertainMs >= thresholdMs) {
                // The session stays open, so a further full threshold gives a second reminder with
                // no new start notice.
                entertainMs = 0L;
                nonEntSince = 0L;
                notifyReminder();
            }

            // Floored: 125 000 ms shows 2; after a reset it is 0 and the default text returns.
            int minute = (int) (entertainMs / 60_000L);
            // Reposting only on a change limits updates to about one per minute rather than every
            // tick.
            if (minute != lastShownMinute) {
                lastShownMinute = minute;
                String body = minute > 0 ? ("连续娱乐使用 " + minute + " 分钟")
                        : "识别连续娱乐使用并提醒休息 · 数据仅在本机";
                updateGuardText(body);
            }

            handler.postDelayed(this, TICK_MS);
        }
    };

    /** 拉取使用事件并推进游标；updateState 为 true 时才更新前台包。 */
    private void consumeEvents(long now, boolean updateState) {
        if (cursor == 0L) cursor = now - 2000L;
        // An exception ends this read early; state and cursor keep what was processed and the next
        // tick retries.
        try {
            UsageStatsManager usm = (UsageStatsManager) getSystemService(Context.USAGE_STATS_SERVICE);
            // The window starts a second before the cursor, so the newest event is read again each
            // tick; events arrive in time order and the last foreground one wins.
            UsageEvents ev = usm.queryEvents(cursor - 1000L, now);
            UsageEvents.Event e = new UsageEvents.Event();
            while (ev.hasNextEvent()) {
                ev.getNextEvent(e);
                long ts = e.getTimeStamp();
                String pkg = e.getPackageName();
                int type = e.getEventType();
                if (updateState) {
                    if (type == UsageEvents.Event.MOVE_TO_FOREGROUND) {
                        // Only a switch restarts the grace period: the window replays the newest
                        // event on every tick.
                        if (!pkg.equals(fgPackage)) nonEntSince = 0L;
                        fgPackage = pkg;
                    } else if (type == UsageEvents.Event.MOVE_TO_BACKGROUND) {
                        // A background event for any package other than the current one is
                        // ignored.
                        if (pkg != null && pkg.equals(fgPackage)) {
                            fgPackage = null;
                        }
                    }
                }
                // The cursor only moves forward, to the newest timestamp seen, even when state is
                // not updated.
                if (ts > cursor) cursor = ts;
            }
        } catch (SecurityException se) {
            // 未授权使用情况访问，忽略
        } catch (Exception e) {
            // 忽略本轮异常
        }
    }

    private boolean isEntertainment(String pkg) {
        if (pkg == null) return false;
        return BUILTIN_APPS.containsKey(pkg) || extraPackages.contains(pkg);
    }

    /**
     * Lookup order: built-in name, then the installed app's label, then the raw package name if
     * the app is missing or unlabelled.
     */
    private String displayNameFor(String pkg) {
        String builtin = BUILTIN_APPS.get(pkg);
        if (builtin != null) return builtin;
        try {
            PackageManager pm = getPackageManager();
            ApplicationInfo info = pm.getApplicationInfo(pkg, 0);
            CharSequence label = pm.getApplicationLabel(info);
            if (label != null && label.length() > 0) return label.toString();
        } catch (Exception ignored) {}
        return pkg;
    }

    private void notifySessionStart(String pkg) {
        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        Notification n = buildNotification("已开始计时 ⏱️", "识别到「" + displayNameFor(pkg) + "」，连续使用满 " + thresholdMinutes + " 分钟会提醒你远眺休息");
        nm.notify(NOTIF_ID_SESSION_START, n);
    }

    private void notifyReminder() {
        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        Notification n = buildNotification("护眼提醒：该休息啦 👀", "连续使用娱乐应用 " + thresholdMinutes + " 分钟了，看向 6 米外远眺 20 秒吧");
        nm.notify(NOTIF_ID_REMIND, n);
    }

    private void updateGuardText(String text) {
        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        nm.notify(NOTIF_ID_GUARD, buildGuardNotification("娱乐用眼守护中", text));
    }

    /**
     * Ongoing, low priority and alert-once, so per-minute text updates replace it quietly.
     */
    private Notification buildGuardNotification(String title, String text) {
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_stat_xuehu)
                .setContentTitle(title)
                .setContentText(text)
                .setContentIntent(contentIntent())
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .build();
    }

    private Notification buildNotification(String title, String text) {
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_stat_xuehu)
                .setContentTitle(title)
                .setContentText(text)
                .setContentIntent(contentIntent())
                .setOngoing(false)
                .setAutoCancel(true)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .build();
    }

    private PendingIntent contentIntent() {
        Intent i = new Intent(this, MainActivity.class);
        // Request code 0 with FLAG_UPDATE_CURRENT gives one shared PendingIntent for all
        // notifications.
        return PendingIntent.getActivity(
                this, 0, i,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
    }

    private void createChannel() {
        // Every notification on this channel gets high importance; re-creating it with the same id
        // keeps the existing channel.
        NotificationChannel ch = new NotificationChannel(
                CHANNEL_ID, "学护守护", NotificationManager.IMPORTANCE_HIGH);
        ch.setDescription("娱乐用眼守护与提醒");
        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        nm.createNotificationChannel(ch);
    }

    @Override
    public void onDestroy() {
        // The cleared flag lets isRunning report false; removing all messages drops queued ticks.
        running = false;
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
}
