package com.bradania.tn.weather;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.bradania.tn.weather.ui.intro.IntroActivity;

/**
 * Launcher entry with no layout. It forwards to IntroActivity.
 */
public class SplashActivity extends AppCompatActivity {

    // Not setting ContentView for this activity
    // If it needed: set content view
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startActivity(new Intent(SplashActivity.this, IntroActivity.class));
        // Finished so Back does not return to this empty screen.
        finish();
    }
}
