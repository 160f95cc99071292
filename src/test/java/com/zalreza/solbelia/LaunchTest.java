/*
 * Launches the app's launcher activity through Robolectric while the StandIns servers run, then
 * gathers the visible texts of the first screen and of the latest dialog. It prints those texts
 * and checks that the consent agreement text is among them and that the launcher is
 * SplashActivity. setUp builds StandIns from the application before each test, which starts the
 * servers and points the CONFIG preferences at them. tearDown stops them again.
 */
package com.zalreza.solbelia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;


import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

/**
 * The start: launches the manifest's launcher activity as Android would (the Application class
 * first) with the stand-in servers running, and prints the visible texts of the first screen.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    private StandIns standIns;

    @Before
    public void setUp() throws Exception {
        standIns = new StandIns(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        standIns.stop();
    }

    @Test
    public void launcherShowsConsentOnFirstStart() throws Exception {
        SolbeLiaApp app = (SolbeLiaApp) RuntimeEnvironment.getApplication();
        // The launcher is taken from the package manager, so the test follows whatever the
        // manifest declares; its class name is only checked at the end.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertNotNull(launch);
        @SuppressWarnings("unchecked")
        Class<? extends Activity> launcher =
                (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        // Idling the main looper runs work posted during setup, so a dialog shown after creation
        // is on screen before any text is read.
        shadowOf(Looper.getMainLooper()).idle();

        List<String> screen = StandIns.visibleTexts(activity.getWindow().getDecorView());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull("the consent dialog", dialog);
        assertTrue(dialog.isShowing());
        // A dialog has its own window, so its texts are not under the activity's decor view and
        // have to be collected separately.
        screen.addAll(StandIns.visibleTexts(dialog.getWindow().getDecorView()));
        System.out.println("== " + launcher.getSimpleName());
        for (String text : screen) {
            System.out.println(text);
        }
        assertTrue(screen.contains(app.getString(R.string.splash_agreement_full)));
        assertEquals(launcher, Class.forName("com.zalreza.solbelia.activity.SplashActivity"));
    }
}
