package app.config2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import app.remote.AuthManager;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The client as NewMainActivity uses it: the placeholder key is refused and no lookup runs without a key. */
@RunWith(RobolectricTestRunner.class)
public class XpsClientTest {

    static final class RecordingCallback implements LocationCallback {
        final List<Object> events = new ArrayList<>();

        @Override
        public ContinueStatus onStatus(WpsStatus status) {
            events.add(status);
            return ContinueStatus.WPS_STOP;
        }

        @Override
        public void onComplete() {
            events.add("complete");
        }

        @Override
        public void onLocation(DetailedLocation loc) {
            events.add(loc);
        }
    }

    @Test
    public void placeholderKeyIsRefusedAndLookupReportsUnauthorized() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        XpsClient client = new XpsClient(app);
        try {
            client.setKey("YOUR_WPS_API_KEY");
            fail("placeholder key accepted");
        } catch (IllegalArgumentException expected) {
            assertEquals("Invalid API key", expected.getMessage());
        }
        assertFalse(AuthManager.hasApiKey());

        RecordingCallback callback = new RecordingCallback();
        client.getLocation(null, StreetAddressLookup.WPS_NO_STREET_ADDRESS_LOOKUP, false, callback);
        assertEquals(2, callback.events.size());
        assertEquals(WpsStatus.WPS_ERROR_UNAUTHORIZED, callback.events.get(0));
        assertEquals("complete", callback.events.get(1));
    }
}
