/*
 * Hosts the main weather screen: a five-page ViewPager2 kept in step with a bottom navigation bar,
 * plus a progress overlay. onCreate wires the pager and menu, enqueues a periodic
 * UpdateDataWorker, may show a rate dialog, starts two SDK workers after two seconds and checks
 * the device model against a remote config list. While started, the activity is registered on the
 * default EventBus. UpdateUIEvent passes new data to the pager adapter and hides the overlay, and
 * MainProgressBarEvent shows or hides it. Menu taps move the pager through
 * onNavigationItemSelected, and pager swipes check the menu item through the page callback.
 */
package com.bradania.tn.weather;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;

import androidx.appcompat.app.AlertDialog;
import androidx.viewpager2.widget.ViewPager2;
import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import com.a.a.b.a_2;
import com.b.a.g;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.jakewharton.processphoenix.ProcessPhoenix;
import com.bradania.android.sdk.BradaniaSDK;
import com.bradania.tn.weather.Helpers.AlarmReceiver;
import com.bradania.tn.weather.Helpers.UpdateDataWorker;
import com.bradania.tn.weather.Models.MainProgressBarEvent;
import com.bradania.tn.weather.Models.UpdateUIEvent;
import com.bradania.tn.weather.adapters.ForecastPagerAdapter;
import com.bradania.tn.weather.util.Analytics;
import com.bradania.tn.weather.util.Logger;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;

public class MainActivity extends a_2 implements BottomNavigationView.OnNavigationItemSelectedListener {

    private BottomNavigationView bottomNavigation;
    private ViewPager2 viewPager;
    private ForecastPagerAdapter pagerAdapter;
    private View backgroundProgressView;
    private ProgressBar progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Restart the application when the locale was changed
        if (getIntent().getBooleanExtra("activity_locale_changed", false)) {
            ProcessPhoenix.a(this);
        }

        super.onCreate(savedInstanceState);

        // Full screen, no title
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Set before setContentView, like the window feature request above it, because a window
        // feature cannot be requested once content has been added.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_main);

        BradaniaSDK.init(this);
        BradaniaSDK.isGDPR(this, false);

        AlarmReceiver.scheduleAlarm(this);
        Analytics.logEvent(MainActivity.this, "WApp_main_activity_on_create");

        bottomNavigation = findViewById(R.id.navigation);
        viewPager = findViewById(R.id.view_pager);
        backgroundProgressView = findViewById(R.id.view_backgroundProgress);
        progressBar = findViewById(R.id.progressBar_main);

        pagerAdapter = new ForecastPagerAdapter(this);
        viewPager.setAdapter(pagerAdapter);
        // The limit of 5 matches the five tab positions used below, so pages stay alive when the
        // user switches tabs instead of being rebuilt each time.
        viewPager.setOffscreenPageLimit(5);
        viewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void b(int position) {
                super.b(position);
                Logger.log("MainActivity::onPageSelected: position -> " + position);
                // Maps the pager position to its bottom-navigation item, the reverse of
                // onNavigationItemSelected, so both mappings must change together. A position
                // outside 0 to 4 leaves the menu unchanged.
                switch (position) {
                    case 0:
                        bottomNavigation.getMenu().findItem(R.id.navigation_mainScreen).setChecked(true);
                        break;
                    case 1:
                        bottomNavigation.getMenu().findItem(R.id.navigation_hourByHour).setChecked(true);
                        break;
                    case 2:
                        bottomNavigation.getMenu().findItem(R.id.navigation_weekForecast).setChecked(true);
                        break;
                    case 3:
                        bottomNavigation.getMenu().findItem(R.id.navigation_alerts).setChecked(true);
                        break;
                    case 4:
                        bottomNavigation.getMenu().findItem(R.id.navigation_settings).setChecked(true);
                        break;
                }
            }
        });

        // assigning OnNavigationItemSelectedListener event to bottomNavigation
        bottomNavigation.setOnNavigationItemSelectedListener(this);
        // Runs after the listener is attached, so this selection reaches onNavigationItemSelected
        // and moves the pager to page 0.
        bottomNavigation.setSelectedItemId(R.id.navigation_mainScreen);

        startUpdateWorker2();
        showAppRateDialog2();

        // Start passive and backup workers once, after a short delay
        bottomNavigation.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Runs on the main thread 2000 ms after onCreate, through the navigation view's
                // message queue. The application context is passed rather than the activity.
                BradaniaSDK.Probe.startPassiveWorkerOnce(getApplicationContext());
                BradaniaSDK.Probe.startBackupWorkerOnce(getApplicationContext());
                Logger.log("! startWorkersOnce");
            }
        }, 2000);

        checkFiveGDevice();
    }

    /**
     * Does nothing unless g.b returns true for IS_LOG_5G_CONVERSION. When the config task reports
     * task.b() as true, listOf5gDevices is parsed as a JSON array and each entry is compared with
     * Build.MODEL. The first match logs install_on_5g_phone and ends the loop, so at most one
     * event is logged per run.
     */
    private void checkFiveGDevice() {
        Boolean needToLog = g.b("IS_LOG_5G_CONVERSION", true);

        if (needToLog) {
            FirebaseRemoteConfig remoteConfig = FirebaseRemoteConfig.getInstance();
            remoteConfig.b().addOnCompleteListener(MainActivity.this, new OnCompleteListener<Boolean>() {
                @Override
                public void onComplete(Task<Boolean> task) {
                    try {
                        if (task.b()) {

                            // Both sides are upper-cased with the fixed Locale.US, so the
                            // comparison ignores case the same way on every device language. A
                            // model "abc-1" matches an entry "ABC-1".
                            String userDevice = Build.MODEL.toUpperCase(Locale.US);
                            JSONArray data = new JSONArray(FirebaseRemoteConfig.getInstance().getString("listOf5gDevices"));

                            for (int i = 0; i < data.length(); i++) {
                                Logger.log(userDevice + " | " + data.getString(i).toUpperCase(Locale.US));
                                if (userDevice.contentEquals(data.getString(i).toUpperCase(Locale.US))) {
                                    // Logging only if devices match
                                    Analytics.logEvent(MainActivity.this, "install_on_5g_phone");
                                    break;
                                }
                            }

                            // Reached after the loop whether or not a model matched. A JSON parse
                            // error or any other exception jumps to the catch and skips this call.
                            g.a("IS_LOG_5G_CONVERSION", false);
                        }
                    } catch (Exception e) {
                        // The error is logged and reported but not rethrown, so a bad config value
                        // never stops the activity.
                        Logger.logError(e);
                        Logger.reportError(e, MainActivity.this);
                    }
                }
            });
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // The isRegistered guard prevents a second registration, which EventBus rejects with an
        // exception. Events are received only between onStart and onStop.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    /**
     * Decides from two stored values whether the rate dialog is due. The first launch only
     * schedules it. Later launches show it once the scheduled time has passed, unless the
     * don't-show key is set. Its three buttons either set that key (Yes, No) or push the time back
     * one day (Later).
     */
    private void showAppRateDialog2() {

        Boolean dontShow = g.b("APP_RATE_DIALOG_DONT_SHOW_ANYMORE", false);

        if (dontShow) {
            Logger.log("showAppRateDialog(): DONT_SHOW_ANYMORE == true");
            return;
        }

        long timestamp = g.b("APP_RATE_DIALOG_TIMESTAMP", 0L);

        // A zero result means no time has been stored yet. The delay is 24 × 60 × 60 × 1000 =
        // 86,400,000 ms, well within int range, so the dialog first becomes due one day after the
        // first launch.
        if (timestamp == 0) {
            //Set when to show dialog (timestamp)
            g.a("APP_RATE_DIALOG_TIMESTAMP", (System.currentTimeMillis() + (24 * 60 * 60 * 1000)));
            Logger.log("showAppRateDialog(): First launch. Set when to show dialog (timestamp)");
            return;
        } else if (System.currentTimeMillis() < timestamp) {
            Logger.log("showAppRateDialog(): currentTimeMillis() < whenToShowTimestamp");
            return;
        }

        //Create the build for app rate dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.a(getString(R.string.app_rate_dialog_title));
        builder.b(getString(R.string.app_rate_dialog_message));
        // Not cancelable, so the dialog closes only through one of the three buttons below.
        builder.setCancelable(false);
        builder.a(R.string.app_rate_dialog_yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                g.a("APP_RATE_DIALOG_DONT_SHOW_ANYMORE", true);

                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
                } catch (android.content.ActivityNotFoundException anfe) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + getPackageName())));
                }
            }
        });

        builder.c(R.string.app_rate_dialog_later, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // Later schedules the dialog again one day after the click, for example now +
                // 86,400,000 ms.
                g.a("APP_RATE_DIALOG_TIMESTAMP", (System.currentTimeMillis() + (24 * 60 * 60 * 1000)));
                dialog.dismiss();
            }
        });

        builder.b(R.string.app_rate_dialog_no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // No uses the same don't-show key as Yes, which the check at the top of this
                // method tests.
                g.a("APP_RATE_DIALOG_DONT_SHOW_ANYMORE", true);
                dialog.dismiss();
            }
        });

        builder.c();
    }

    /**
     * The background view and the progress bar always change visibility together. They are driven
     * by MainProgressBarEvent.
     */
    private void showProgress() {
        backgroundProgressView.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.VISIBLE);
    }

    private void hideProgress() {
        backgroundProgressView.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);
    }

    /**
     * Runs on the main thread for each UpdateUIEvent while the activity is started. The adapter is
     * updated only once onCreate has created it.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(UpdateUIEvent event) {
        Logger.log("MainActivity::onMessageEvent():UpdateUIEvent");
        if (pagerAdapter != null) {
            pagerAdapter.update(event);
        }

        // Posting from the main thread delivers this at once to the MainProgressBarEvent handler
        // below, which hides the overlay. Any other subscriber receives it too.
        EventBus.getDefault().post(new MainProgressBarEvent(false));

        // If tab was on settings tab
        if (viewPager != null && viewPager.getCurrentItem() == 4) {
            // Only the settings page, position 4, is left after an update. The other pages keep
            // their position.
            viewPager.setCurrentItem(0);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MainProgressBarEvent progressEvent) {
        Logger.log("MainActivity::onMessageEvent():MainProgressBarEvent");
        if (progressEvent.isShow()) {
            showProgress();
        } else {
            hideProgress();
        }
    }

    /**
     * Enqueues UpdateDataWorker to repeat every hour, and only while a network connection is
     * available.
     */
    private void startUpdateWorker2() {
        Logger.log("MainActivity::startUpdateWorker()");

        Constraints constraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();

        PeriodicWorkRequest updateDataRequest =
                new PeriodicWorkRequest.Builder(UpdateDataWorker.class, 1, TimeUnit.HOURS)
                        .setConstraints(constraints)
                        .addTag("UpdateDataWorker")
                        .build();

        // Unique work under the name UpdateDataWorker with KEEP, so calling this on every onCreate
        // leaves an existing schedule in place instead of restarting its one-hour period.
        WorkManager.getInstance(this).enqueueUniquePeriodicWork("UpdateDataWorker", ExistingPeriodicWorkPolicy.KEEP, updateDataRequest);
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Returning true shows the tapped item as selected. An unknown id returns false, which
        // leaves the menu selection and the pager unchanged.
        switch (item.getItemId()) {
            case R.id.navigation_mainScreen:
                viewPager.setCurrentItem(0);
                return true;
            case R.id.navigation_hourByHour:
                viewPager.setCurrentItem(1);
                return true;
            case R.id.navigation_weekForecast:
                viewPager.setCurrentItem(2);
                return true;
            case R.id.navigation_alerts:
                viewPager.setCurrentItem(3);
                return true;
            case R.id.navigation_settings:
                viewPager.setCurrentItem(4);
                return true;
        }
        return false;
    }
}
