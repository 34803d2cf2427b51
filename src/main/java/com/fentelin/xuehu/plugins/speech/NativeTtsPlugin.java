/*
 * Exposes Android's built-in TextToSpeech engine to the web layer as the NativeTts plugin,
 * preferring a British, then American, English voice. load starts the engine, whose asynchronous
 * init callback records availability, voice and engine name, then flushes queued work. Every
 * plugin method routes through whenReady, so calls arriving during initialization wait in pending
 * and run in arrival order once the callback or a constructor failure ends initialization.
 */
package com.fentelin.xuehu.plugins.speech;

import android.speech.tts.TextToSpeech;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.ArrayDeque;
import java.util.Locale;
import java.util.Queue;

/**
 * 本机 TTS（自带发音）插件：走 Android 自带 TextToSpeech 引擎，优先英音。
 * 引擎初始化完成前到达的调用先排队，初始化结束后依次执行。
 */
@CapacitorPlugin(name = "NativeTts")
public class NativeTtsPlugin extends Plugin {

    private static final float DEFAULT_RATE = 0.9f;
    private static final float MIN_RATE = 0.1f;
    private static final float MAX_RATE = 2.0f;

    private TextToSpeech tts;
    /**
     * Starts true so calls made before the init callback are queued; it is cleared both by the
     * callback and by a constructor failure, so the queue cannot stall.
     */
    private boolean initializing = true;
    private boolean available = false;
    private boolean englishVoice = false;
    private String engineName = "";
    private final Queue<Runnable> pending = new ArrayDeque<>();

    @Override
    public void load() {
        try {
            tts = new TextToSpeech(getContext(), status -> {
                initializing = false;
                // If the field is still null when the callback fires, the engine is treated as
                // unavailable rather than dereferenced.
                if (status == TextToSpeech.SUCCESS && tts != null) {
                    // 优先英音，其次美音；都不行退系统默认语种（仍可用，只是可能非英音）
                    int r = tts.setLanguage(Locale.UK);
                    if (isLangMissing(r)) {
                        r = tts.setLanguage(Locale.US);
                    }
                    // englishVoice stays false when neither UK nor US data is usable, and callers
                    // receive it in every isAvailable and speak result.
                    englishVoice = !isLangMissing(r);
                    if (!englishVoice) {
                        tts.setLanguage(Locale.getDefault());
                    }
                    tts.setSpeechRate(DEFAULT_RATE);
                    String eng = tts.getDefaultEngine();
                    engineName = eng == null ? "" : eng;
                    available = true;
                } else {
                    available = false;
                }
                // Runs on failure too, so queued calls still resolve or reject against available
                // being false.
                flushPending();
            });
        } catch (Exception e) {
            initializing = false;
            available = false;
            flushPending();
        }
    }

    private static boolean isLangMissing(int r) {
        return r == TextToSpeech.LANG_MISSING_DATA || r == TextToSpeech.LANG_NOT_SUPPORTED;
    }

    // Both run under the plugin's lock, so a call queued from the plugin thread while the main
    // thread flushes is either run by that flush or sees initializing already false.
    private synchronized void flushPending() {
        Runnable task;
        while ((task = pending.poll()) != null) {
            task.run();
        }
    }

    private synchronized void whenReady(Runnable task) {
        if (initializing) {
            pending.add(task);
        } else {
            task.run();
        }
    }

    @PluginMethod
    public void isAvailable(PluginCall call) {
        whenReady(() -> {
            JSObject ret = new JSObject();
            ret.put("available", available);
            ret.put("englishVoice", englishVoice);
            ret.put("engine", engineName);
            call.resolve(ret);
        });
    }

    @PluginMethod
    public void speak(PluginCall call) {
        String raw = call.getString("text", "");
        if (raw == null || raw.trim().isEmpty()) {
            call.reject("text 不能为空");
            return;
        }
        final String text = raw.trim();
        Float rate = call.getFloat("rate", DEFAULT_RATE);
        // Clamps into [0.1, 2.0], e.g. 5.0 becomes min(2.0, 5.0) = 2.0 and 0 becomes max(0.1, 0) =
        // 0.1; a null rate falls back to 0.9.
        final float clampedRate = Math.max(MIN_RATE, Math.min(MAX_RATE, rate != null ? rate : DEFAULT_RATE));
        whenReady(() -> {
            if (!available || tts == null) {
                // 没有可用引擎时直接拒绝
                call.reject("本机没有可用的语音引擎");
                return;
            }
            try {
                tts.setSpeechRate(clampedRate);
                // Together with QUEUE_FLUSH, cuts off any utterance in progress so only the newest
                // text plays.
                tts.stop();
                int r = tts.speak(text, TextToSpeech.QUEUE_FLUSH, null, "xuehu-speak");
                JSObject ret = new JSObject();
                // Reports whether the engine accepted the request, not whether playback finished.
                ret.put("spoken", r == TextToSpeech.SUCCESS);
                ret.put("englishVoice", englishVoice);
                call.resolve(ret);
            } catch (Exception e) {
                call.reject("朗读失败: " + e.getMessage());
            }
        });
    }

    @PluginMethod
    public void stop(PluginCall call) {
        whenReady(() -> {
            if (tts != null) {
                tts.stop();
            }
            call.resolve();
        });
    }

    @Override
    protected void handleOnDestroy() {
        // Calls still waiting for initialization are dropped here without being resolved or
        // rejected.
        pending.clear();
        if (tts != null) {
            tts.stop();
            tts.shutdown();
            tts = null;
        }
        available = false;
        super.handleOnDestroy();
    }
}
