/*
 * Records the user's location choice with the gateway. Allow stores true and then requests fine
 * and coarse location; deny stores false and closes at once. The activity finishes on any
 * permission result, granted or not, so the stored choice does not depend on the answer.
 */
package net.melronex.ordernow.ui.scenes.tutorial;

import android.Manifest;
import android.os.Bundle;

import androidx.core.app.ActivityCompat;

import net.melronex.ordernow.data.OrderGateway;
import net.melronex.ordernow.ui.scenes.BaseActivity;
import net.melronex.ordernow_capanno.R;

/**
 * Asks once whether the app may use the location, which the gateway then sends with its
 * requests; allowing it also asks for the location permission.
 */
public class TutorialLocationActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tutorial_location);

        findViewById(R.id.tutorial_location_allow).setOnClickListener(view -> {
            OrderGateway.getInstance().setLocationServicesEnabled(this, true);
            // Request code 0 is never checked; onRequestPermissionsResult finishes for any
            // request.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, 0);
        });
        findViewById(R.id.tutorial_location_deny).setOnClickListener(view -> {
            OrderGateway.getInstance().setLocationServicesEnabled(this, false);
            finish();
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        finish();
    }
}
