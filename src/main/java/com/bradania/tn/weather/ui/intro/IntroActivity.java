package com.bradania.tn.weather;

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
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatAutoCompleteTextView;
import androidx.core.app.ActivityCompat;

import com.b.a.g;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.bradania.tn.weather.Helpers.DataUpdater;
import com.bradania.tn.weather.Helpers.LocationProvider;
import com.bradania.tn.weather.Models.LocationDialogRequestEvent;
import com.bradania.tn.weather.Models.UpdateUIEvent;
import com.bradania.tn.weather.Models.yrno.Yrno;
import com.bradania.tn.weather.dialogs.LocationPermissionDialog;
import com.bradania.tn.weather.util.Analytics;
import com.bradania.tn.weather.util.Logger;

import java.util.Arrays;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * First screen after the splash. It resolves a city from the location or the user's pick,
 * refreshes the weather, checks activity recognition, then replaces itself with MainActivity.
 */
public class IntroActivity extends AppCompatActivity {

    private com.bradania.tn.weather.Helpers.LocationProvider locationProvider;
    private DataUpdater locationHelper;
    private ProgressBar progressBar;
    private AppCompatAutoCompleteTextView citySearch;
    private ImageView backgroundImage;
    private AppState appState;
    /**
     * Static, so the delayed permission dialog can see it. It is set once state is saved and
     * cleared in onResume.
     */
    private static boolean isPaused;
    /**
     * Makes the permission check run once per instance, although onStart runs on every return to
     * the foreground.
     */
    private boolean permissionRequested = false;
    /**
     * Blocks a second activity recognition dialog while one is already showing.
     */
    private boolean activityRecognitionRequested = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Full screen, no title
        requestWindowFeature(1);
        getWindow().setFlags(1024, 1024);

        setContentView(R.layout.activity_intro);

        appState = AppState.getInstance();
        locationProvider = new com.bradania.tn.weather.Helpers.LocationProvider(getApplicationContext());
        isPaused = false;

        Analytics.logEvent(this, "WApp_intro_activity_on_create");

        progressBar = findViewById(R.id.progressBar_main);
        citySearch = findViewById(R.id.autoCompleteTextView);
        backgroundImage = findViewById(R.id.imageView_background);

        // Hide autocomplete TextView
        citySearch.setVisibility(View.GONE);

        // Get saved Yrno weather object
        Yrno yrno = (Yrno) g.a("LATEST_YRNO_OBJ");
        // The saved object may be absent on first launch. It is stored as is.
        appState.setYrno(yrno);

        locationHelper = new DataUpdater(this);
        startBackgroundAnimation();
    }

    @Override
    public void onStart() {
        super.onStart();

        // Registered only while started, so events posted while stopped are not delivered here.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }

        // Runs after registration so results posted back through EventBus are received.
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
        Logger.log("IntroActivity::onMessageEvent():LocationDialogRequestEvent");
        // Any state other than 1 drops the spinner and falls back to a manual city choice.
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

        // Defaults to true. Once it is stored as false, the permission flow is skipped and the
        // city list is shown at once.
        Boolean showRationale = g.b("PERMISSION_RATIONALE", true);
        if (!showRationale) {
            showCityPicker();
            return;
        }

        boolean grantBackgroundLocation = true;
        boolean showBackgroundRationale = false;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // These flags are true when the permission is NOT held. Below Q the background flag
            // stays true.
            grantBackgroundLocation = (ActivityCompat.checkSelfPermission(this, ACCESS_BACKGROUND_LOCATION) != PackageManager.PERMISSION_GRANTED);
            // True when the system would not show a rationale for background location.
            showBackgroundRationale = !ActivityCompat.shouldShowRequestPermissionRationale(this, ACCESS_BACKGROUND_LOCATION);
        }

        boolean grantCoarseLocation = (ActivityCompat.checkSelfPermission(this, ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED);
        boolean grantFineLocation = (ActivityCompat.checkSelfPermission(this, ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED);

        // Location is fetched directly only when coarse and fine are both held and background is
        // held or has no rationale pending. Below Q the starting values make the last term false,
        // so that path always shows the dialog.
        if (!grantCoarseLocation && !grantFineLocation && (!grantBackgroundLocation || showBackgroundRationale)) {
            requestLocation();
        } else {
            // The dialog waits 1000 ms. When it fires, it is skipped if state was already saved or
            // the activity is finishing.
            new Handler().postDelayed(new Runnable() {
                                          @Override
                                          public void run() {
                                              if (!isPaused && !isFinishing()) {
                                                  LocationPermissionDialog fragment = new LocationPermissionDialog();
                                                  fragment.show(m(), "LOCATION_PERMISSION_DIALOG_FRAGMENT");
                                              }
                                          }
                                      }
                    , 1000);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Set here rather than in onPause, so the delayed dialog is not shown after state is
        // saved.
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

        // Request codes: 101 is the location permission result, 104 is background location, and
        // 103 is activity recognition.
        if (requestCode == 101) {
            // An empty result means the request was interrupted. The user picks a city by hand.
            if (grantResults.length <= 0) {
                Logger.log("onRequestPermissionResult: User interaction was cancelled.");
                showCityPicker();
                progressBar.setVisibility(View.GONE);
            } else if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // if API >= 30 -> request second permission dialog: ACCESS_BACKGROUND_LOCATION
                if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
                    requestPermissions(new String[]{ACCESS_BACKGROUND_LOCATION}, 104);
                } else {
                    requestLocation();
                }
            } else {
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                    // Stores whether a rationale would still be shown for coarse location. False
                    // turns the permission flow off on later launches.
                    g.a("PERMISSION_RATIONALE", shouldShowRequestPermissionRationale(ACCESS_COARSE_LOCATION));
                }

                showCityPicker();
                progressBar.setVisibility(View.GONE);
            }
        } else if (requestCode == 104) {
            // Whatever the background result, the flow goes on to fetch the location.
            Logger.log("DEBUG>> " + Arrays.toString(grantResults));
            requestLocation();
        } else if (requestCode == 103) {
            // Any result, granted or not, continues to the main screen.
            openMainActivity();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 102 is the location settings resolution started below. OK retries the fetch, and
        // anything else falls back to the city list.
        if (requestCode == 102) {
            if (resultCode == Activity.RESULT_OK) {
                Analytics.logEvent(this, "WApp_loc_dialog_ok");
                requestLocation();
            } else {
                Analytics.logEvent(this, "WApp_loc_dialog_cancel");
                showCityPicker();
            }
        }
    }

    /**
     * Fetches on a new thread. Callbacks may arrive off the UI thread, so UI work is routed
     * through runOnUiThread.
     */
    private void requestLocation() {
        Thread requestLocationThread = new Thread(new Runnable() {
            @Override
            public void run() {
                locationProvider.fetchLocation(new LocationProvider.LocationListener() {
                    @Override
                    public void onLocationUpdate(Location location) {
                        // No fix is available, so the location settings are checked. If they are
                        // already satisfied, the user picks a city by hand.
                        if (location == null) {
                            Logger.log("@ onLocationUpdateListener: location == null");
                            try {
                                LocationRequest locationRequest = LocationRequest.create();
                                locationRequest.a(10000L);
                                locationRequest.b(5000L);
                                locationRequest.a(PRIORITY_BALANCED_POWER_ACCURACY);

                                LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().addLocationRequest(locationRequest);
                                //Next check availability of location request
                                Task<LocationSettingsResponse> task = LocationServices.getSettingsClient(IntroActivity.this).checkLocationSettings(builder.build());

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
                                                // Opens the system prompt to change settings. Its
                                                // answer comes back to onActivityResult with code
                                                // 102.
                                                resolvableApiException.startResolutionForResult(IntroActivity.this, 102);
                                            } catch (Exception sendException) {
                                                Logger.logError(sendException);
                                                showCityPickerOnUiThread();
                                            }
                                        }
                                    }
                                });
                            } catch (Exception ex) {
                                Logger.logError(ex);
                                showCityPickerOnUiThread();
                            }
                        } else {
                            Logger.log("onLocationUpdateListener: " + location.toString());
                            // Maps the coordinates to the nearest entry of the built-in place
                            // list.
                            appState.setCurrentCity(locationHelper.findNearestCity(location.getLatitude(), location.getLongitude()));
                            refreshWeather();
                        }
                    }
                });
            }
        });

        requestLocationThread.start();
    }

    private void showCityPickerOnUiThread() {
        IntroActivity.this.runOnUiThread(new Runnable() {
            public void run() {
                showCityPicker();
            }
        });
    }

    // Show city selection dialog
    private void showCityPicker() {
        // Skipped while finishing, because an AlertDialog cannot be shown then.
        if (isFinishing()) {
            Logger.log("IntroActivity: isFinishing() == true");
            return;
        }

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        // Index which points into the same place-name list that built the items, so the two must
        // not change in between.
        dialogBuilder.setItems(appState.getPlaceNames().toArray(new String[0]), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                appState.setCurrentCity((String) appState.getPlaceNames().get(which));

                // Persists the chosen city for later launches.
                g.a("LATEST_CITY_STR", appState.getCurrentCity());

                refreshWeather();
            }
        });

        // Not cancelable, so the intro flow only continues after a city is chosen.
        dialogBuilder.setCancelable(false);
        AlertDialog dialog = dialogBuilder.b();
        dialog.show();
    }

    /**
     * May be called from the location thread. The spinner is therefore updated on the UI thread,
     * and updateWeather runs on the caller's thread.
     */
    private void refreshWeather() {
        IntroActivity.this.runOnUiThread(new Runnable() {
            public void run() {
                progressBar.setVisibility(View.VISIBLE);
            }
        });

        locationHelper.updateWeather();
    }

    /**
     * The guard stops a second launch when several results arrive. finish() keeps Back from
     * returning to the intro.
     */
    private void openMainActivity() {
        if (isFinishing()) {
            return;
        }

        Intent mainIntent = new Intent(IntroActivity.this, MainActivity.class);
        startActivity(mainIntent);
        finish();
    }

    /**
     * Each axis scales from 1.0 to 1.1 over 10 s and then back, with no end. Both axes play
     * together.
     */
    private void startBackgroundAnimation() {
        ObjectAnimator scaleXAnimation = ObjectAnimator.ofFloat(backgroundImage, "scaleX", 1.0f, 1.1f);
        ObjectAnimator scaleYAnimation = ObjectAnimator.ofFloat(backgroundImage, "scaleY", 1.0f, 1.1f);
        scaleXAnimation.setRepeatCount(ValueAnimator.INFINITE);
        scaleXAnimation.setRepeatMode(ValueAnimator.REVERSE);
        scaleYAnimation.setRepeatCount(ValueAnimator.INFINITE);
        scaleYAnimation.setRepeatMode(ValueAnimator.REVERSE);
        //Play the animation
        AnimatorSet scaleSet = new AnimatorSet();
        scaleSet.setDuration(10000);
        scaleSet.play(scaleXAnimation).with(scaleYAnimation);
        scaleSet.start();
    }

    /**
     * Called when an UpdateUIEvent is posted. Continues to the main screen
     * after the activity recognition permission check.
     **/
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(UpdateUIEvent updateUIEvent) {
        Logger.log("IntroActivity::onMessageEvent():UpdateUIEvent");

        checkActivityRecognitionPermission();
    }

    private void checkActivityRecognitionPermission() {
        // The flag stops repeated UpdateUIEvents from stacking dialogs while one is open.
        if (isFinishing() || activityRecognitionRequested) {
            return;
        }

        // Below Q this is not a runtime permission, so the flow goes straight to the main screen.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACTIVITY_RECOGNITION) != PackageManager.PERMISSION_GRANTED) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.a(R.string.actveRecognitionDialog_permisionText);
            builder.setCancelable(false);
            builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    // Clearing on dismiss lets a later UpdateUIEvent show the dialog again.
                    activityRecognitionRequested = false;
                }
            });
            builder.a(R.string.locationPermissionDialog_next, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    ActivityCompat.requestPermissions(
                            IntroActivity.this,
                            new String[]{android.Manifest.permission.ACTIVITY_RECOGNITION},
                            103
                    );
                }
            });

            builder.c();
            // Set after showing. The permission result (103) then opens MainActivity.
            activityRecognitionRequested = true;
        } else {
            openMainActivity();
        }
    }
}
