package net.melronex.ordernow.data;

import android.content.IntentSender;

import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.tasks.OnFailureListener;

import net.melronex.ordernow.ui.scenes.HomeActivity;

class OrderGateway$LastLocationListener$LocationFailureHandler implements OnFailureListener {
    final OrderGateway$LastLocationListener parent;

    OrderGateway$LastLocationListener$LocationFailureHandler(OrderGateway$LastLocationListener parent) {
        this.parent = parent;
    }

    @Override
    public void onFailure(Exception e) {
        if (e instanceof ResolvableApiException) {
            try {
                // let the user resolve the location settings problem
                ((ResolvableApiException) e).startResolutionForResult(
                        parent.context, HomeActivity.REQUEST_LOCATION_SETTINGS);
                return;
            } catch (IntentSender.SendIntentException sendEx) {
                // fall through and report no location
            }
        }

        // settings cannot be satisfied or accessed: give up trying to detect location
        parent.gateway.notifyLocation(parent.context, null);
    }
}
