/*
 * Shows an error message taken from the ERR_MSG string extra, falling back to a stock string
 * resource when none is given.
 */
package com.bradania.tn.weather.ui.other

import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.bradania.tn.weather.R

class ErrorActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_error)

        var msg: CharSequence? = intent.getStringExtra("ERR_MSG")
        // Covers both an absent extra and an empty string, so an empty message also gets the stock
        // text.
        if (msg.isNullOrEmpty()) {
            msg = getString(R.string.errorMsg_generalErrorText)
        }

        val tv = findViewById<View>(R.id.textView_errorMessage) as TextView
        tv.text = msg
    }
}
