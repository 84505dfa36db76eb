/*
 * Launches the app through the package's launcher intent and checks two things: the application
 * class is GlobalApplication, and the first activity is PermissionActivity. That activity must
 * show the agreement asset sota.txt verbatim, read as UTF-8.
 */
package com.sd.sota;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

public class LaunchTest extends AppTestBase {

    @Test
    public void launcherShowsConsentScreenWithAgreementText() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof GlobalApplication);
        // Gives the environment an external storage directory before the launch.
        ShadowEnvironment.addExternalDir("sdcard");
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity activity = InstrumentationRegistry.getInstrumentation().startActivitySync(launch);

        assertTrue(activity instanceof PermissionActivity);
        String expected;
        try (InputStream in = app.getAssets().open("sota.txt")) {
            expected = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        TextView content = activity.findViewById(R.id.tvContent);
        assertEquals(expected, content.getText().toString());
    }
}
