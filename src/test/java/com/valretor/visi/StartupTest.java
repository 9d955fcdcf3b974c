package com.valretor.visi;

import static org.junit.Assert.assertEquals;

import com.valretor.visi.activity.FrontActivity;
import com.valretor.visi.activity.MainActivity;
import com.valretor.visi.activity.SplashActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The splash opens Front without a stored token and Main with one. */
@RunWith(RobolectricTestRunner.class)
public class StartupTest {
    @Before
    public void setUp() throws Exception {
        AppHost.startServer();
    }

    @After
    public void tearDown() {
        AppHost.stopServer();
    }

    @Test
    public void splashOpensFrontWithoutToken() throws Exception {
        AppHost.launch(SplashActivity.class);
        assertEquals(FrontActivity.class, AppHost.next(5000).getClass());
    }

    @Test
    public void splashOpensMainWithToken() throws Exception {
        AppHost.signIn();
        AppHost.launch(SplashActivity.class);
        assertEquals(MainActivity.class, AppHost.next(5000).getClass());
    }
}
