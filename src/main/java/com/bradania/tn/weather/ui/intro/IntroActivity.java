/*
 * Runs the first-run flow that picks a location and loads weather before the main screen opens.
 * Each onStart calls the permission check once per instance. It either fetches the last known
 * location on a background thread or, after a one-second delay, shows the permission dialog. Any
 * dead end opens the city search (request 1337), which returns only once a city is chosen. With
 * coordinates in AppStateStore, refreshWeather asks the WeatherViewModel for the forecast. A
 * WeatherEvent or a ProgressBarEvent(false) then leads to the activity recognition check and on to
 * the main screen.
 */
package com.bradania.tn.weather.ui.intro;

import static android.Manifest.permission.ACCESS_BACKGROUND_LOCATION;
import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static com.google.android.gms.location.LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY;

import android.Manifest;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatAutoCompleteTextView;
import androidx.core.app.ActivityCompat;

import com.orhanobut.hawk.Hawk;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.bradania.tn.weather.Models.LocationDialogRequestEvent;
import com.bradania.tn.weather.R;
import com.bradania.tn.weather.dialogs.LocationPermissionDialog;
import com.bradania.tn.weather.ui.main.MainActivity;
import com.bradania.tn.weather.ui.search.SearchPlaceActivity;

import app.weather.AppLogger;
import app.weather.CommonUtils;
import events.ProgressBarEvent;
import events.WeatherEvent;
import j9.WeatherViewModel;
import state.AppStateStore;
import weather.forecast.ForecastResponse;

import java.util.Arrays;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class IntroActivity extends IntroActivityBase {

    /**
     * Provides cityName for turning coordinates into a place name and updateLocation for starting
     * the weather fetch.
     */
    private WeatherViewModel locationHelper;
    private ProgressBar progressBar;
    private AppCompatAutoCompleteTextView citySearch;
    private ImageView backgroundImage;
    private AppStateStore appState;
    /**
     * Static, so it is shared by all instances and outlives any single activity. It is true
     * between onSaveInstanceState and the next onResume or onCreate, the window in which the
     * delayed permission dialog must not be shown.
     */
    private static boolean isPaused;
    /**
     * onStart runs again after every return from a permission prompt or from the city search. This
     * flag limits the permission check to the first start of each instance.
     */
    private boolean permissionRequested = false;
    /**
     * True while the activity recognition dialog is showing, so repeated weather or progress
     * events do not stack a second dialog.
     */
    private boolean activityRecognitionRequested = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Full screen, no title
        supportRequestWindowFeature(1);
        getWindow().setFlags(1024, 1024);

        setContentView(R.layout.activity_intro);

        appState = AppStateStore.INSTANCE;
        // Reset here because a value left by an earlier instance would otherwise block this
        // instance's permission dialog.
        isPaused = false;

        CommonUtils.INSTANCE.logEvent2(this, "WApp_intro_activity_on_create");

        progressBar = findViewById(R.id.progressBar_main);
        citySearch = findViewById(R.id.autoCompleteTextView);
        backgroundImage = findViewById(R.id.imageView_background);

        // Hide autocomplete TextView
        citySearch.setVisibility(View.GONE);

        // Get saved Yrno weather object
        ForecastResponse yrno = Hawk.get("LATEST_YRNO_OBJ");
        // Hawk returns null when nothing has been saved, so on a first run the store receives null
        // here. The saved forecast is placed in the store before any new fetch.
        appState.forecastResponseValue(yrno);

        locationHelper = getWeatherFeature();
        startBackgroundAnimation();
    }

    @Override
    public void onStart() {
        super.onStart();

        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }

        checkLocationPermissions();
    }

    @Override
    public void onStop() {
        super.onStop();

        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(LocationDialogRequestEvent locationEvent) {
        AppLogger.INSTANCE.logMessage("IntroActivity::onMessageEvent():LocationDialogRequestEvent");
        // State 1 is ignored here. Any other state hides the spinner and sends the user to the
        // city search.
        if (locationEvent.getState() != 1) {
            progressBar.setVisibility(View.GONE);
            showCityPicker();
        }
    }

    // For Permissions
    private void checkLocationPermissions() {
        if (permissionRequested) {
            return;
        }

        permissionRequested = true;

        // Defaults to true. It becomes false only when a coarse-location denial was answered with
        // no rationale to show, and from then on the permission dialog is skipped for the city
        // search.
        Boolean showRationale = Hawk.get("PERMISSION_RATIONALE", true);
        if (!showRationale) {
            showCityPicker();
            return;
        }

        boolean grantBackgroundLocation = false;
        boolean showBackgroundRationale = false;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // These flags are true when the permission is NOT held. Below Q the background flag
            // stays false.
            grantBackgroundLocation = (ActivityCompat.checkSelfPermission(this, ACCESS_BACKGROUND_LOCATION) != PackageManager.PERMISSION_GRANTED);
            showBackgroundRationale = !ActivityCompat.shouldShowRequestPermissionRationale(this, ACCESS_BACKGROUND_LOCATION);
        }

        boolean grantCoarseLocation = (ActivityCompat.checkSelfPermission(this, ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED);
        boolean grantFineLocation = (ActivityCompat.checkSelfPermission(this, ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED);

        // Location is fetched directly only when coarse and fine are both held and background is
        // held or has no rationale pending. Below Q the starting values make the last term true,
        // so only coarse and fine decide.
        if (!grantCoarseLocation && !grantFineLocation && (!grantBackgroundLocation || showBackgroundRationale)) {
            requestLocation();
        } else {
            // The no-argument Handler posts to the calling thread's looper, here the main thread,
            // so the dialog appears about 1000 ms after onStart.
            new Handler().postDelayed(new Runnable() {
                                          @Override
                                          public void run() {
                                              // A fragment shown after the state has been saved
                                              // throws IllegalStateException, and a finishing
                                              // activity cannot host it, so both cases skip the
                                              // dialog.
                                              if (!isPaused && !isFinishing()) {
                                                  LocationPermissionDialog fragment = new LocationPermissionDialog();
                                                  fragment.show(getSupportFragmentManager(), "LOCATION_PERMISSION_DIALOG_FRAGMENT");
                                              }
                                          }
                                      }
                    , 1000);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        isPaused = true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        isPaused = false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Only grantResults[0] is checked for request 101. A denial falls back to the city search,
        // as does the empty array of a cancelled request.
        if (requestCode == 101) {
            if (grantResults.length <= 0) {
                AppLogger.INSTANCE.logMessage("onRequestPermissionResult: User interaction was cancelled.");
                showCityPicker();
                progressBar.setVisibility(View.GONE);
            } else if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // if API >= 30 -> request second permission dialog: ACCESS_BACKGROUND_LOCATION
                if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
                    // From Android 11 on, background location is asked for separately after
                    // foreground access is granted. Its answer arrives as 104. Older versions
                    // fetch the location at once.
                    requestPermissions(new String[]{ACCESS_BACKGROUND_LOCATION}, 104);
                } else {
                    requestLocation();
                }
            } else {
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                    // Storing the rationale flag lets the next permission check go straight to the
                    // city search when the system will show no further rationale.
                    Hawk.put("PERMISSION_RATIONALE", shouldShowRequestPermissionRationale(ACCESS_COARSE_LOCATION));
                }

                showCityPicker();
                progressBar.setVisibility(View.GONE);
            }
        } else if (requestCode == 104) {
            // The result of 104 is only logged. Granted or not, the location fetch runs, because
            // foreground access was already granted under 101.
            AppLogger.INSTANCE.logMessage("DEBUG>> " + Arrays.toString(grantResults));
            requestLocation();
        } else if (requestCode == 103) {
            // The activity recognition result is not checked, so the main screen opens whatever
            // the user chose.
            openMainActivity();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 102 is the location settings resolution started below. OK retries the fetch, and
        // anything else falls back to the city search. 1337 is the city search: a chosen city
        // refreshes the weather, and anything else opens the search again.
        if (requestCode == 102) {
            if (resultCode == Activity.RESULT_OK) {
                CommonUtils.INSTANCE.logEvent2(this, "WApp_loc_dialog_ok");
                requestLocation();
            } else {
                CommonUtils.INSTANCE.logEvent2(this, "WApp_loc_dialog_cancel");
                showCityPicker();
            }
        } else if (requestCode == 1337) {
            if (resultCode == 1337) {
                refreshWeather();
            } else {
                showCityPicker();
            }
        }
    }

    private void requestLocation() {
        // The last known location is read on a separate thread. Each branch ends in either
        // refreshWeather or the city search.
        Thread requestLocationThread = new Thread(new Runnable() {
            @Override
            public void run() {
                Location location = CommonUtils.INSTANCE.getLastKnownLocation(getApplicationContext());
                if (location == null) {
                    AppLogger.INSTANCE.logMessage("@ onLocationUpdateListener: location == null");
                    try {
                        LocationRequest locationRequest = LocationRequest.create();
                        // Intervals of 10,000 ms and 5,000 ms with balanced accuracy. The request
                        // only feeds the settings check, and no location updates are started from
                        // it.
                        locationRequest.setInterval(10000L);
                        locationRequest.setFastestInterval(5000L);
                        locationRequest.setPriority(PRIORITY_BALANCED_POWER_ACCURACY);

                        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().addLocationRequest(locationRequest);
                        //Next check availability of location request
                        Task<LocationSettingsResponse> task = LocationServices.getSettingsClient(IntroActivity.this).checkLocationSettings(builder.build());

                        // Settings that already allow this request still leave no known location,
                        // so the city search is shown.
                        task.addOnSuccessListener(IntroActivity.this, new OnSuccessListener<LocationSettingsResponse>() {
                            @Override
                            public void onSuccess(LocationSettingsResponse locationSettingsResponse) {
                                showCityPickerOnUiThread();
                            }
                        });

                        task.addOnFailureListener(IntroActivity.this, new OnFailureListener() {
                            //If GPS is turned off
                            @Override
                            public void onFailure(Exception e) {

                                if (e instanceof ResolvableApiException) {
                                    //start here location settings activity to turn on GPS
                                    try {
                                        ResolvableApiException resolvableApiException = (ResolvableApiException) e;
                                        // The resolution's answer arrives in onActivityResult
                                        // under 102: OK retries requestLocation, and anything else
                                        // opens the city search.
                                        resolvableApiException.startResolutionForResult(IntroActivity.this, 102);
                                    } catch (Exception sendException) {
                                        AppLogger.INSTANCE.logThrowable(sendException);
                                        showCityPickerOnUiThread();
                                    }
                                } else {
                                    showCityPickerOnUiThread();
                                }
                            }
                        });
                    } catch (Exception ex) {
                        // Any failure while building the request or attaching the listeners also
                        // falls back to the city search, so the flow never stops without a next
                        // step.
                        AppLogger.INSTANCE.logThrowable(ex);
                        showCityPickerOnUiThread();
                    }
                } else {
                    AppLogger.INSTANCE.logMessage("onLocationUpdateListener: " + location.toString());
                    // The device location is the place, named from its coordinates.
                    appState.setLatitude(String.valueOf(location.getLatitude()));
                    appState.setLongitude(String.valueOf(location.getLongitude()));
                    // cityName runs on this background thread, before the weather fetch is
                    // started.
                    appState.setPlaceName(locationHelper.cityName(appState.getLatitude(), appState.getLongitude()));
                    refreshWeather();
                }
            }
        });

        requestLocationThread.start();
    }

    private void showCityPickerOnUiThread() {
        // Callers include the background location thread and task callbacks, and starting the
        // search activity is posted to the main thread.
        IntroActivity.this.runOnUiThread(new Runnable() {
            public void run() {
                showCityPicker();
            }
        });
    }

    // Show city selection
    private void showCityPicker() {
        // Skipped while finishing, because the search cannot be started then.
        if (isFinishing()) {
            AppLogger.INSTANCE.logMessage("IntroActivity: isFinishing() == true");
            return;
        }

        // The city search stores the chosen city (AppStateStore and IS_MANUAL_LOCATION) and
        // answers 1337. It opens again until a city is chosen, so the intro flow only continues
        // after a city is chosen.
        startActivityForResult(new Intent(this, SearchPlaceActivity.class), 1337);
    }

    /**
     * May be called from the location thread. The spinner is therefore updated on the UI thread,
     * and updateLocation runs on the caller's thread.
     */
    private void refreshWeather() {
        IntroActivity.this.runOnUiThread(new Runnable() {
            public void run() {
                progressBar.setVisibility(View.VISIBLE);
            }
        });

        locationHelper.updateLocation(appState.getLatitude(), appState.getLongitude());
    }

    private void openMainActivity() {
        // Guards against a second call after the activity has already started finishing, so the
        // main screen opens only once.
        if (isFinishing()) {
            return;
        }

        Intent mainIntent = new Intent(IntroActivity.this, MainActivity.class);
        startActivity(mainIntent);
        // Finishing removes the intro from the back stack, so Back on the main screen does not
        // return here.
        finish();
    }

    private void startBackgroundAnimation() {
        // Both axes scale between 1.0 and 1.1 with REVERSE and infinite repeats, so the image
        // slowly grows and shrinks and the set never ends.
        ObjectAnimator scaleXAnimation = ObjectAnimator.ofFloat(backgroundImage, "scaleX", 1.0f, 1.1f);
        ObjectAnimator scaleYAnimation = ObjectAnimator.ofFloat(backgroundImage, "scaleY", 1.0f, 1.1f);
        scaleXAnimation.setRepeatCount(ValueAnimator.INFINITE);
        scaleXAnimation.setRepeatMode(ValueAnimator.REVERSE);
        scaleYAnimation.setRepeatCount(ValueAnimator.INFINITE);
        scaleYAnimation.setRepeatMode(ValueAnimator.REVERSE);
        //Play the animation
        AnimatorSet scaleSet = new AnimatorSet();
        // The set's duration applies to both child animators, 10,000 ms per direction. With the
        // default easing, the scale is 1.05 at about 5 s.
        scaleSet.setDuration(10000);
        scaleSet.play(scaleXAnimation).with(scaleYAnimation);
        scaleSet.start();
    }

    /**
     * Called when a WeatherEvent is posted. Continues to the main screen
     * after the activity recognition permission check.
     **/
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(WeatherEvent updateUIEvent) {
        AppLogger.INSTANCE.logMessage("IntroActivity::onMessageEvent():UpdateUIEvent");

        checkActivityRecognitionPermission();
    }

    /**
     * Called when the weather fetch fails (ProgressBarEvent(false)). Goes on as after new weather:
     * the main screen shows the saved weather, or its error screen when there is none.
     **/
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(ProgressBarEvent progressBarEvent) {
        if (!progressBarEvent.isShow()) {
            checkActivityRecognitionPermission();
        }
    }

    private void checkActivityRecognitionPermission() {
        // Skipped while finishing or while the recognition dialog is showing. Weather and progress
        // events can both arrive and call this more than once.
        if (isFinishing() || activityRecognitionRequested) {
            return;
        }

        // Below Android 10, or with the permission already held, the main screen opens directly.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACTIVITY_RECOGNITION) != PackageManager.PERMISSION_GRANTED) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.actveRecognitionDialog_permisionText);
            builder.setCancelable(false);
            builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    // Clearing the flag on dismiss lets a later event show the dialog again if the
                    // flow has not moved on.
                    activityRecognitionRequested = false;
                }
            });
            builder.setPositiveButton(R.string.locationPermissionDialog_next, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The result comes back as 103, and onRequestPermissionsResult then opens the
                    // main screen.
                    ActivityCompat.requestPermissions(
                            IntroActivity.this,
                            new String[]{android.Manifest.permission.ACTIVITY_RECOGNITION},
                            103
                    );
                }
            });

            builder.show();
            // Set after show, so events delivered while the dialog is open return early from the
            // check above.
            activityRecognitionRequested = true;
        } else {
            openMainActivity();
        }
    }
}
