/*
 * Exercises the NativeTts plugin against Robolectric's speech shadow through Device. Calls go over
 * the bridge, and engine initialization is finished by hand with tts ready or tts failed. That
 * lets each test decide whether a request arrives before or after the engine's state is known.
 */
package com.fentelin.xuehu;

import static org.hamcrest.CoreMatchers.containsString;
import static org.hamcrest.CoreMatchers.not;
import static org.hamcrest.MatcherAssert.assertThat;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.speech.tts.TextToSpeech;

import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class NativeTtsTest {

    private final Device device = new Device();

    private String tts(String method, String options) throws Exception {
        return device.run("call NativeTts " + method + " " + options);
    }

    /**
     * The engine created last in this process, which belongs to the device launched most recently.
     */
    private static TextToSpeech engine() {
        return ShadowTextToSpeech.getLastTextToSpeechInstance();
    }

    @Test
    public void isAvailableAskedBeforeTheEngineIsReadyIsAnsweredAfter() throws Exception {
        device.launch();
        // Asked before init, the call gets no answer; the answer arrives when init finishes.
        assertThat(tts("isAvailable", "{}"), not(containsString("answer")));
        assertThat(device.run("tts ready"), containsString("{\"available\":true,\"englishVoice\":true,"));
    }

    @Test
    public void speakSpeaksTheTrimmedTextAndStopStopsIt() throws Exception {
        device.launch();
        device.run("tts ready");
        // Leading and trailing spaces are trimmed before speaking.
        String out = tts("speak", "{\"text\":\"  Look far away  \",\"rate\":1}");
        assertThat(out, containsString("{\"spoken\":true,\"englishVoice\":true}"));
        assertThat(out, containsString("spoken Look far away\n"));
        assertThat(tts("stop", "{}"), containsString("\"methodName\":\"stop\",\"success\":true"));
        assertTrue(shadowOf(engine()).isStopped());
    }

    @Test
    public void voiceIsUkFirstThenAnyEnglishElseTheDefault() throws Exception {
        // Each device adds its voice to those installed before it.
        assertThat(readyWith(null), containsString("\"englishVoice\":false"));
        // With only US installed the engine still has an English voice; once UK is also installed,
        // UK is chosen over it.
        assertThat(readyWith(Locale.US), containsString("\"englishVoice\":true"));
        readyWith(Locale.UK);
        assertEquals(Locale.UK, shadowOf(engine()).getCurrentLanguage());
    }

    /**
     * Each call builds a new device with that voice, leaves an isAvailable call waiting and
     * returns what finishing init reports.
     */
    private static String readyWith(Locale voice) throws Exception {
        Device device = new Device();
        device.voice = voice;
        device.launch();
        device.run("call NativeTts isAvailable");
        return device.run("tts ready");
    }

    @Test
    public void rateIsClampedAndDefaultsTo0Point9() throws Exception {
        device.launch();
        device.run("tts ready");
        // The same bundle is read after each speak: rate 3 gives 200 and 0.05 gives 10, so the
        // rate is kept as a percentage clamped to 10..200; no rate gives 90.
        Bundle params = ReflectionHelpers.getField(engine(), "mParams");
        tts("speak", "{\"text\":\"a\",\"rate\":3}");
        assertEquals(200, params.getInt("rate"));
        tts("speak", "{\"text\":\"a\",\"rate\":0.05}");
        assertEquals(10, params.getInt("rate"));
        tts("speak", "{\"text\":\"a\"}");
        assertEquals(90, params.getInt("rate"));
    }

    @Test
    public void blankTextIsRejectedAtOnceAndNoEngineRejectsSpeech() throws Exception {
        device.launch();
        // Blank text is refused without waiting for the engine; other speech waits until init
        // fails and is then rejected, after which isAvailable answers false at once.
        assertThat(tts("speak", "{\"text\":\"  \"}"), containsString("\"message\":\"text 不能为空\""));
        assertThat(tts("speak", "{\"text\":\"hi\"}"), not(containsString("answer")));
        assertThat(device.run("tts failed"), containsString("\"message\":\"本机没有可用的语音引擎\""));
        assertThat(tts("isAvailable", "{}"), containsString("\"available\":false"));
    }
}
