package permission;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class PermissionCheckerTest {

    /** Workers run in the background only with the background location grant on top of the others. */
    @Test
    public void backgroundNeedsBackgroundLocationOnTopOfRequired() {
        Application app = RuntimeEnvironment.getApplication();
        PermissionChecker checker = PermissionChecker.getInstance(app);
        assertFalse(checker.hasRequiredPermissions());

        Shadows.shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        assertTrue(checker.hasRequiredPermissions());
        assertFalse(checker.isBackgroundAllowed());

        Shadows.shadowOf(app).grantPermissions(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        assertTrue(checker.isBackgroundAllowed());
    }

    /** The setting points every endpoint at the given server. */
    @Test
    public void serverUrlsFollowTheSetting() {
        System.setProperty("bradania.sdk.server", "http://127.0.0.1:1234/");
        try {
            PermissionChecker checker = PermissionChecker.getInstance(RuntimeEnvironment.getApplication());
            assertEquals("http://127.0.0.1:1234", checker.getBaseUrl());
            assertEquals("http://127.0.0.1:1234/config", checker.getConfigUrl());
        } finally {
            System.clearProperty("bradania.sdk.server");
        }
    }
}
