package com.bradania.tn.weather;

import static android.Manifest.permission.ACCESS_BACKGROUND_LOCATION;
import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.Manifest.permission.ACTIVITY_RECOGNITION;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.bradania.tn.weather.di.WeatherApp;
import com.bradania.tn.weather.services.WeatherWidgetService;
import com.bradania.tn.weather.services.WidgetRefreshBroadcaster;
import com.bradania.tn.weather.ui.intro.IntroActivity;
import com.bradania.tn.weather.ui.main.MainActivity;
import com.bradania.tn.weather.ui.other.ErrorActivity;
import com.bradania.tn.weather.ui.other.SplashActivity;
import com.bradania.tn.weather.ui.search.SearchPlaceActivity;
import com.orhanobut.hawk.Hawk;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import state.AppStateStore;
import stubs.server.LocalServer;

/** The app start: the Application and its DI graph, the splash, and the intro's two ways to the main screen. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    private Application app;
    private LocalServer server;
    private final List<ActivityController<?>> opened = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = WeatherTestSupport.INSTANCE.startServer();
        WeatherTestSupport.INSTANCE.freshState(app);
    }

    @After
    public void tearDown() {
        // Stopping unregisters the screens from EventBus, which outlives the test.
        for (ActivityController<?> controller : opened) controller.pause().stop().destroy();
        server.stop();
        System.clearProperty("weather.server");
    }

    @Test
    public void start_createsTheApplication_andTheSplashOpensTheIntro() {
        assertTrue(app instanceof WeatherApp);
        assertTrue(Hawk.isBuilt());

        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();

        assertEquals(IntroActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    /** The graph makes the screens' ViewModel and fills the service's and the refresh receiver's fields, from one repository. */
    @Test
    public void diGraph_fillsTheViewModelTheServiceAndTheReceiver() {
        IntroActivity intro = open(IntroActivity.class);
        Object repository = ReflectionHelpers.getField(intro.getWeatherFeature(), "repository");

        WidgetRefreshBroadcaster receiver = new WidgetRefreshBroadcaster();
        receiver.onReceive(app, new Intent("REFRESH"));
        assertSame(repository, receiver.refreshHelper);

        WeatherWidgetService service = Robolectric.buildService(WeatherWidgetService.class).create().get();
        assertSame(ReflectionHelpers.getField(repository, "remoteAPI"), service.remoteAPI);
    }

    /** The device in Sfax (the IP lookup would say Tunis): the main screen shows Sfax's weather under its name. */
    @Test
    public void intro_granted_findsThePlace_andOpensTheMainScreen() throws Exception {
        IntroActivity intro = grantedIntroAt(34.7406, 10.7603);
        // The place's weather comes in, then the intro asks for the activity permission.
        pressNext();
        assertEquals("34.7406", AppStateStore.INSTANCE.getLatitude());
        assertNotNull(AppStateStore.INSTANCE.getForecastResponse());
        answer(intro, 103, PackageManager.PERMISSION_GRANTED, ACTIVITY_RECOGNITION);

        Intent main = nextScreen();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertTrue(intro.isFinishing());
        MainActivity screen = open(MainActivity.class);
        waitFor(() -> screen.findViewById(R.id.city_name_text) != null
                && "Sfax".contentEquals(((TextView) screen.findViewById(R.id.city_name_text)).getText()));
    }

    /** The weather server refusing, the first fetch fails: the main screen's no-data path opens the error screen. */
    @Test
    public void intro_failedFetch_endsOnTheErrorScreen() throws Exception {
        server.stop();
        shadowOf(app).grantPermissions(ACTIVITY_RECOGNITION);
        grantedIntroAt(36.8065, 10.1815);

        assertEquals(MainActivity.class.getName(), nextScreen().getComponent().getClassName());
        open(MainActivity.class);
        Intent error = nextScreen();
        assertEquals(ErrorActivity.class.getName(), error.getComponent().getClassName());
        assertEquals(app.getString(R.string.errorMsg_weeklyForecastError), error.getStringExtra("ERR_MSG"));
    }

    /** Opens the intro with the device at the given place and grants the location permissions it asks for. */
    private IntroActivity grantedIntroAt(double lat, double lon) throws Exception {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setTime(System.currentTimeMillis());
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(location);
        IntroActivity intro = open(IntroActivity.class);
        pressNext();
        answer(intro, 101, PackageManager.PERMISSION_GRANTED, ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION);
        answer(intro, 104, PackageManager.PERMISSION_GRANTED, ACCESS_BACKGROUND_LOCATION);
        return intro;
    }

    @Test
    public void intro_refused_opensTheCitySearch_andTheChosenCityLeadsToTheMainScreen() throws Exception {
        IntroActivity intro = open(IntroActivity.class);

        pressNext();
        answer(intro, 101, PackageManager.PERMISSION_DENIED, ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION);

        Intent search = nextScreen();
        assertEquals(SearchPlaceActivity.class.getName(), search.getComponent().getClassName());
        assertEquals(1337, shadowOf(intro).getNextStartedActivityForResult().requestCode);
        // No rationale left to show: later starts go straight to the city search.
        assertFalse(Hawk.get("PERMISSION_RATIONALE", true));

        // The search answers 1337 with the chosen city in the app state.
        AppStateStore.INSTANCE.setLatitude("36.8065");
        AppStateStore.INSTANCE.setLongitude("10.1815");
        AppStateStore.INSTANCE.setPlaceName("Tunis");
        shadowOf(app).grantPermissions(ACTIVITY_RECOGNITION);
        shadowOf(intro).receiveResult(search, 1337, null);

        assertEquals(MainActivity.class.getName(), nextScreen().getComponent().getClassName());
        assertNotNull(AppStateStore.INSTANCE.getForecastResponse());
    }

    private <T extends Activity> T open(Class<T> type) {
        ActivityController<T> controller = Robolectric.buildActivity(type).setup();
        opened.add(controller);
        return controller.get();
    }

    /** Presses the positive button of the dialog the screen shows next. */
    private void pressNext() {
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Checks the screen's permission request and answers it as the system's permission screen does. */
    private void answer(Activity activity, int requestCode, int result, String... permissions) throws Exception {
        waitFor(() -> shadowOf(activity).getLastRequestedPermission() != null
                && shadowOf(activity).getLastRequestedPermission().requestCode == requestCode);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(permissions, request.requestedPermissions);
        int[] results = new int[permissions.length];
        java.util.Arrays.fill(results, result);
        if (result == PackageManager.PERMISSION_GRANTED) shadowOf(app).grantPermissions(permissions);
        Intent answer = new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", permissions)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results);
        Method dispatch = Activity.class.getDeclaredMethod("dispatchRequestPermissionsResult", int.class, Intent.class);
        dispatch.setAccessible(true);
        dispatch.invoke(activity, requestCode, answer);
        idle();
    }

    /** The next app screen started (the system's permission screens are passed over). */
    private Intent nextScreen() {
        Intent[] next = new Intent[1];
        waitFor(() -> {
            Intent intent = shadowOf(app).getNextStartedActivity();
            while (intent != null && intent.getComponent() == null) intent = shadowOf(app).getNextStartedActivity();
            next[0] = intent;
            return intent != null;
        });
        return next[0];
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds (background threads keep going meanwhile). */
    private static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
