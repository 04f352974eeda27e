/*
 * Forwards straight to IntroActivity and finishes, showing no layout of its own.
 */
package com.bradania.tn.weather.ui.other

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.bradania.tn.weather.ui.intro.IntroActivity

class SplashActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        startActivity(Intent(this, IntroActivity::class.java))
        // Finishing removes the splash from the back stack, so Back does not return to it.
        finish()
    }
}
