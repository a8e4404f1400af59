// Stand-in for Google Maps' GoogleMap: nothing is drawn. Moving the camera (moveCamera, or a drag on
// the map view) tells the camera listener once the move is done, on the main thread; with the
// my-location layer on, each fix from the device's LocationManager goes to the my-location listener.
package com.google.android.gms.maps;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public class GoogleMap {

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    public interface OnMyLocationChangeListener {
        void onMyLocationChange(Location location);
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final LocationManager locationManager;
    private CameraPosition position = new CameraPosition.Builder().zoom(2).build();
    private OnCameraChangeListener cameraListener;
    private OnMyLocationChangeListener myLocationListener;
    Location myLocation;

    private final LocationListener fixListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            myLocation = location;
            if (myLocationListener != null)
                myLocationListener.onMyLocationChange(location);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    GoogleMap(Context context) {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public CameraPosition getCameraPosition() {
        return position;
    }

    public void moveCamera(CameraUpdate update) {
        position = update.position;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (cameraListener != null)
                    cameraListener.onCameraChange(position);
            }
        });
    }

    /** A drag of dx, dy pixels: the centre moves by the degrees those pixels span at this zoom. */
    void panBy(float dx, float dy) {
        double degreesPerPixel = 360 / (256 * Math.pow(2, position.zoom));
        double lat = Math.max(-85, Math.min(85, position.target.latitude + dy * degreesPerPixel));
        double lng = (position.target.longitude - dx * degreesPerPixel + 540) % 360 - 180;
        moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(lat, lng), position.zoom));
    }

    public void setMyLocationEnabled(boolean enabled) {
        locationManager.removeUpdates(fixListener);
        if (enabled) {
            for (String provider : locationManager.getProviders(true))
                locationManager.requestLocationUpdates(provider, 0, 0, fixListener, Looper.getMainLooper());
        }
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        cameraListener = listener;
    }

    public void setOnMyLocationChangeListener(OnMyLocationChangeListener listener) {
        myLocationListener = listener;
    }
}
