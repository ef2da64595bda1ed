package com.melvovio.app;

import static org.junit.Assert.assertNotNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SplashTest {

    @Test
    public void splashStarts() {
        Splash splash = Robolectric.buildActivity(Splash.class).create().start().resume().get();
        assertNotNull(splash.findViewById(com.melvovio.westpac2017600000078.R.id.splash));
    }
}
