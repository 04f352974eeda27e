/*
 * Shows an error screen whose text comes from the ERR_MSG intent extra. When that extra is missing
 * or empty, the general error string resource is shown instead.
 */
package com.bradania.tn.weather;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

public class ErrorActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_error);

        String errMsg = getIntent().getStringExtra("ERR_MSG");

        if (errMsg == null || errMsg.isEmpty()) {
            errMsg = getString(R.string.errorMsg_generalErrorText);
        }
        TextView errMsgView = findViewById(R.id.textView_errorMessage);
        errMsgView.setText(errMsg);
    }
}
