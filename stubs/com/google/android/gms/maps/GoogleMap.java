package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

/**
 * Plain stand-in for Google Play services' map, which cannot run without the Play services app:
 * it draws nothing, records the markers added (readable through the returned Marker objects) and
 * the camera set by moveCamera. Like the real map after a camera change, moveCamera then calls the
 * move-started listener (reason 1) and the idle listener.
 */
public class GoogleMap {

    public interface OnCameraMoveStartedListener {
        void onCameraMoveStarted(int reason);
    }

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    public static final int REASON_GESTURE = 1;

    private CameraPosition cameraPosition = CameraPosition.fromLatLngZoom(new LatLng(0, 0), 2f);
    private OnCameraMoveStartedListener moveStartedListener;
    private OnCameraIdleListener idleListener;

    GoogleMap() {
    }

    public Marker addMarker(MarkerOptions options) {
        return new Marker(options);
    }

    public void moveCamera(CameraUpdate update) {
        LatLng target = update.bounds != null ? update.bounds.getCenter() : update.target;
        float zoom = update.bounds != null ? cameraPosition.zoom : update.zoom;

        cameraPosition = CameraPosition.fromLatLngZoom(target, zoom);

        if (moveStartedListener != null) {
            moveStartedListener.onCameraMoveStarted(REASON_GESTURE);
        }

        if (idleListener != null) {
            idleListener.onCameraIdle();
        }
    }

    public CameraPosition getCameraPosition() {
        return cameraPosition;
    }

    public void setOnCameraMoveStartedListener(OnCameraMoveStartedListener listener) {
        moveStartedListener = listener;
    }

    public void setOnCameraIdleListener(OnCameraIdleListener listener) {
        idleListener = listener;
    }
}
