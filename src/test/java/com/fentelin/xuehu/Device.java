/*
 * Drives the app inside Robolectric as a scripted device. launch sets up the shadows, starts
 * MainActivity and fetches its start page through the bridge's web view client. run maps one text
 * command onto a shadow: a bridge message, a usage event, a clock advance, the screen, the app op,
 * speech init, a service restart or a notification tap. shown then drains the loopers and reports
 * only what changed since its last call. The fields carry state across calls (callback and start
 * ids, the last script, the notifications seen, the count of spoken texts), so launch must come
 * first.
 */
package com.fentelin.xuehu;

import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.os.PowerManager;
import android.os.Process;
import android.service.notification.StatusBarNotification;
import android.speech.tts.TextToSpeech;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import com.fentelin.xuehu.plugins.entertainment.EntertainmentGuardService;
import com.getcapacitor.Bridge;
import com.getcapacitor.MessageHandler;

import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystem;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

/**
 * The start: Robolectric plays the device and this class the app's web page. It launches
 * MainActivity, then runs the lines of the file named by -Dlines (see README.md), printing after
 * each what the device shows anew. Surefire's plain run leaves it out; the tests drive the app
 * through it.
 */
@RunWith(RobolectricTestRunner.class)
public class Device {

    final Application app = RuntimeEnvironment.getApplication();
    WebView webView;
    /**
     * Null until the app first starts the service and again after a stop; shown creates it on
     * first need and hands every later start intent to the same instance.
     */
    ServiceController<EntertainmentGuardService> service;
    /** The voice that the speech engine has installed; none when null. */
    Locale voice = Locale.UK;

    /**
     * Incremented before use, so the first bridge call carries callbackId 1.
     */
    private int callbackId = 0;
    /**
     * Shared by real starts and restart-service, so start ids keep rising across a restart.
     */
    private int startId = 0;
    /**
     * How many entries of the engine's spoken list have been reported already; shown resumes from
     * this index.
     */
    private int spoken = 0;
    /**
     * The shadow keeps only the latest evaluated script, so an identical repeat is not reported a
     * second time.
     */
    private String lastAnswer;
    /**
     * The Notification objects seen in the last report, by id; they are compared by identity, not
     * by content.
     */
    private Map<Integer, Notification> notifications = new HashMap<>();

    @Test
    public void run() throws Exception {
        System.out.print(launch());
        // Blank lines and lines starting with # are skipped; each other line is echoed after "> "
        // and followed by what it made the device show.
        for (String line : Files.readAllLines(Paths.get(System.getProperty("lines")))) {
            if (!line.isBlank() && !line.startsWith("#")) {
                System.out.print("> " + line + "\n" + run(line));
            }
        }
    }

    /**
     * A WebView installed, Usage Access not yet granted, the speech engine still initializing
     * with its voice installed; then MainActivity launched and its page fetched as the web view
     * does.
     */
    public String launch() throws Exception {
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = "120.0.6099.230";
        // Makes this the package that the WebView shadow reports as current.
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        // Usage Access starts denied; the usage-access line changes it later.
        usageAccess(AppOpsManager.MODE_IGNORED);
        // With voice null no language is added, so the engine finds none installed.
        if (voice != null) ShadowTextToSpeech.addLanguageAvailability(voice);

        // setup takes the activity through create, start and resume, after which its bridge and
        // web view exist and the app URL has been loaded.
        Bridge bridge = Robolectric.buildActivity(MainActivity.class).setup().get().getBridge();
        webView = bridge.getWebView();
        String url = shadowOf(webView).getLastLoadedUrl();
        // A dynamic proxy stands in for the request: the root path of the loaded URL, GET, no
        // headers, and true for every other method asked.
        WebResourceRequest request = (WebResourceRequest) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[] {WebResourceRequest.class},
                (proxy, method, args) -> switch (method.getName()) {
                    case "getUrl" -> Uri.parse(url).buildUpon().path("/").build();
                    case "getMethod" -> "GET";
                    case "getRequestHeaders" -> new HashMap<String, String>();
                    default -> true;
                });
        // The bridge's client answers the request as it would for the real web view; the body is
        // read as UTF-8.
        String page = new String(bridge.getWebViewClient().shouldInterceptRequest(webView, request)
                .getData().readAllBytes(), StandardCharsets.UTF_8);
        // The matched group stays on one line, and the report prints the whole matched tag, not
        // just its text.
        Matcher title = Pattern.compile("<title>(.*)</title>").matcher(page);
        // plugins is a private field of the bridge, read by reflection so its keys, the registered
        // plugin ids, can be listed.
        Map<String, ?> plugins = ReflectionHelpers.getField(bridge, "plugins");
        return "loaded " + url + " " + (title.find() ? title.group() : "(no title)")
                + "\nplugins " + plugins.keySet() + "\n" + shown();
    }

    /** Runs one line of the start file and returns what the device shows anew. */
    public String run(String line) throws Exception {
        // At most 4 words, so a call's options JSON keeps its spaces: "call NativeTts speak
        // {\"text\": \"a b\"}" leaves the whole JSON in word[3].
        String[] word = line.trim().split("\\s+", 4);
        switch (word[0]) {
            // Posts the message the page's script would send through the androidBridge interface;
            // options default to {} when the line has no fourth word.
            case "call" -> ((MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge")).postMessage(
                    "{\"type\":\"message\",\"callbackId\":\"" + ++callbackId + "\",\"pluginId\":\"" + word[1]
                            + "\",\"methodName\":\"" + word[2] + "\",\"options\":"
                            + (word.length > 3 ? word[3] : "{}") + "}");
            // Records the event at the shadow clock's current time, where the service's usage
            // queries will find it.
            case "foreground" -> shadowOf(app.getSystemService(UsageStatsManager.class))
                    .addEvent(word[1], ShadowSystem.currentTimeMillis(), UsageEvents.Event.MOVE_TO_FOREGROUND);
            // Advances the main looper's clock by that many seconds, running everything that falls
            // due in the span, such as the service's ticks.
            case "wait" -> shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(Long.parseLong(word[1])));
            // Any word but on turns the screen off.
            case "screen" -> shadowOf(app.getSystemService(PowerManager.class)).setIsInteractive(word[1].equals("on"));
            case "usage-access" -> usageAccess(word[1].equals("granted") ? AppOpsManager.MODE_ALLOWED
                    : AppOpsManager.MODE_IGNORED);
            // Finishes the pending engine initialization; any word but ready reports an error.
            case "tts" -> shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener()
                    .onInit(word[1].equals("ready") ? TextToSpeech.SUCCESS : TextToSpeech.ERROR);
            case "restart-service" -> {
                // The process is gone, ticks and all; the system starts a new service with no intent.
                service.destroy();
                service = Robolectric.buildService(EntertainmentGuardService.class).create();
                // The new instance gets a null intent and the next start id.
                service.get().onStartCommand(null, 0, ++startId);
            }
            // Fires the content intent of the active notification with that id, as a tap would.
            case "tap" -> shadowOf(app.getSystemService(NotificationManager.class))
                    .getNotification(Integer.parseInt(word[1])).contentIntent.send();
            default -> throw new IllegalArgumentException("unknown line: " + line);
        }
        // Each line ends by reporting what it changed.
        return shown();
    }

    private void usageAccess(int mode) {
        // Sets the usage-stats app op for this app's uid and package.
        shadowOf(app.getSystemService(AppOpsManager.class))
                .setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.getPackageName(), mode);
    }

    /**
     * Runs what is due on the plugins' thread and the main thread, starts and stops the services
     * that the app asked for, and tells what is new: answers to the page, services, activities,
     * notifications and speech.
     */
    private String shown() {
        StringBuilder out = new StringBuilder();
        // Only the looper whose thread is named CapacitorPlugins is drained here; the main looper
        // follows, since answers go out from there.
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper.getThread().getName().equals("CapacitorPlugins")) shadowOf(looper).idle();
        }
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        // Tasks run one at a time so each new evaluated script is caught; within one task only the
        // last script would show.
        while (!main.isIdle()) {
            main.runOneTask();
            String answer = shadowOf(webView).getLastEvaluatedJavascript();
            if (answer != null && !answer.equals(lastAnswer)) out.append("answer ").append(lastAnswer = answer).append('\n');
        }
        Intent intent;
        // Each queued start goes to the single instance, created on first need, with a fresh start
        // id; reading the shadow's queue empties it.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (service == null) service = Robolectric.buildService(EntertainmentGuardService.class).create();
            service.get().onStartCommand(intent, 0, ++startId);
            out.append("service started ").append(intent.getComponent().getShortClassName())
                    .append(' ').append(intent.getExtras()).append('\n');
        }
        // A stop destroys and clears the instance, so the next start builds a new one.
        while ((intent = shadowOf(app).getNextStoppedService()) != null) {
            if (service != null) service.destroy();
            service = null;
            out.append("service stopped ").append(intent.getComponent().getShortClassName()).append('\n');
        }
        while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
            out.append("activity started ").append(intent).append('\n');
        }
        Map<Integer, Notification> now = new HashMap<>();
        for (StatusBarNotification sbn : app.getSystemService(NotificationManager.class).getActiveNotifications()) {
            Notification n = sbn.getNotification();
            // A notification is reported when its object differs from the one seen under that id
            // last time, so a repost with identical text still shows; ids no longer active drop
            // out of the map.
            if (n != notifications.get(sbn.getId())) {
                out.append("notification ").append(sbn.getId()).append(' ').append(n.extras.getCharSequence(Notification.EXTRA_TITLE))
                        .append(" | ").append(n.extras.getCharSequence(Notification.EXTRA_TEXT)).append('\n');
            }
            now.put(sbn.getId(), n);
        }
        notifications = now;
        // Only the newest engine's list is read; spoken indexes into it, so each text shows once,
        // in order.
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        List<String> said = tts == null ? List.of() : shadowOf(tts).getSpokenTextList();
        for (; spoken < said.size(); spoken++) out.append("spoken ").append(said.get(spoken)).append('\n');
        return out.toString();
    }
}
