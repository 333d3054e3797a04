package com.zalvito.memegram;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.pelderix.android.image.LoadFactorCache;
import com.pelderix.android.service.ImageRequestService;
import com.pelderix.android.util.Logger;
import com.zalvito.memegram.activity.LoginActivity;
import com.zalvito.memegram.service.PropertiesService;

import org.junit.Test;

/**
 * The start: the server replacement runs, and the launcher activity shows the login screen, whose texts
 * are printed (the README's start command runs this test).
 */
public class StartTest extends AppTestBase {

    @Test
    public void launcherShowsLoginScreen() {
        PropertiesService.setSessionCode("stale");

        LoginActivity login = launchLogin();

        System.out.println("Login screen: " + visibleTexts(login.getWindow().getDecorView()));
        assertNotNull(withText(login.getWindow().getDecorView(), "Log in with Facebook"));
        assertNotNull(withText(login.getWindow().getDecorView(), "Look around as a guest"));
        // App.onCreate set up the logger and the image cache
        assertEquals("Memegram::", Logger.getPrefix());
        assertEquals(Logger.WARN, Logger.getLevel());
        assertTrue(ImageRequestService.getInstance(login).getImageCache() instanceof LoadFactorCache);
        // With no stored login, the stale server session is dropped
        assertNull(PropertiesService.getSessionCode());
        assertFalse(login.isFinishing());
    }
}
