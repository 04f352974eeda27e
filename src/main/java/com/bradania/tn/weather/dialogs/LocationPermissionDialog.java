package com.bradania.tn.weather.dialogs;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.DialogFragment;

import com.bradania.tn.weather.Models.LocationDialogRequestEvent;
import com.bradania.tn.weather.R;

import org.greenrobot.eventbus.EventBus;

/**
 * Tells why the app needs the location. Next asks for it (request code 101, answered in the
 * activity's onRequestPermissionsResult); cancelling leaves the choice of a city to the activity.
 */
public class LocationPermissionDialog extends DialogFragment {

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(requireActivity())
                .setMessage(R.string.locationPermissionDialog_text)
                .setPositiveButton(R.string.locationPermissionDialog_next, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        EventBus.getDefault().post(new LocationDialogRequestEvent(1));
                        ActivityCompat.requestPermissions(requireActivity(),
                                new String[]{ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION}, 101);
                    }
                })
                .create();
    }

    @Override
    public void onCancel(@NonNull DialogInterface dialog) {
        super.onCancel(dialog);
        EventBus.getDefault().post(new LocationDialogRequestEvent(0));
    }
}
