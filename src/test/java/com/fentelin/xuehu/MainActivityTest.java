/*
 * Launches the app through Device and checks that the page loads with its title, that both plugins
 * are registered and that each answers a call, the speech plugin only once its engine reports
 * ready.
 */
package com.fentelin.xuehu;

import static org.hamcrest.CoreMatchers.containsString;
import static org.hamcrest.MatcherAssert.assertThat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void launchLoadsTheAppPageAndBothPluginsAnswer() throws Exception {
        Device device = new Device();
        String launch = device.launch();
        assertThat(launch, containsString("loaded https://localhost <title>学护</title>"));
        assertThat(launch, containsString("EntertainmentGuard, NativeTts"));
        assertThat(device.run("call EntertainmentGuard getStatus"), containsString("\"success\":true"));
        device.run("tts ready");
        assertThat(device.run("call NativeTts isAvailable"), containsString("\"success\":true"));
    }
}
