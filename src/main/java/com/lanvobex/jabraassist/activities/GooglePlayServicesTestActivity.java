package com.lanvobex.jabraassist.activities;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AppCompatActivity;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

// GooglePlayServicesTestActivity checks whether Google Play services are available on this device.
// If they are, one is redirected to LocateActivity, otherwise an error dialog is displayed
// and the activity finishes once the dialog is dismissed.
public class GooglePlayServicesTestActivity extends AppCompatActivity {

    /**
     * Runs on every resume, so the availability check repeats each time this screen returns to the
     * foreground.
     */
    @Override
    protected void onPostResume() {
        super.onPostResume();
        int result = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this);
        switch (result) {
            case ConnectionResult.SUCCESS:
                startActivity(new Intent(this, LocateActivity.class));
                // Finishing removes this screen from the back stack, so Back from LocateActivity
                // does not land here again.
                finish();
                break;
            default:
                Dialog d = GoogleApiAvailability.getInstance().getErrorDialog(this, result, 1);
                // An error the user cannot resolve has no dialog: the activity ends at once.
                if (d == null) {
                    finish();
                    break;
                }
                // Closing the error dialog ends the activity, whatever the dialog offered.
                d.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        finish();
                    }
                });
                d.show();
                break;
        }
    }
}
