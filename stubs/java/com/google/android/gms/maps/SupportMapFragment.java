// Stand-in for Google Maps' SupportMapFragment: a plain view instead of a rendered map. A drag on it
// pans the camera; the my-location button moves the camera to the last fix. Its view tree is
// root > frame > [map surface, empty layer, RelativeLayout holding the my-location button], the shape
// LocationActivity walks to place that button.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.google.android.gms.maps.model.LatLng;

public class SupportMapFragment extends Fragment {

    private GoogleMap map;
    private OnMapReadyCallback pending;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = inflater.getContext();
        map = new GoogleMap(context);

        View surface = new View(context);
        surface.setBackgroundColor(Color.LTGRAY);
        surface.setOnTouchListener(new View.OnTouchListener() {
            float downX, downY;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    downX = event.getX();
                    downY = event.getY();
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    map.panBy(event.getX() - downX, event.getY() - downY);
                }
                return true;
            }
        });

        ImageButton myLocationButton = new ImageButton(context);
        myLocationButton.setImageResource(android.R.drawable.ic_menu_mylocation);
        myLocationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (map.myLocation != null)
                    map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(map.myLocation.getLatitude(), map.myLocation.getLongitude()), map.getCameraPosition().zoom));
            }
        });
        RelativeLayout controls = new RelativeLayout(context);
        controls.addView(myLocationButton, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        FrameLayout frame = new FrameLayout(context);
        frame.addView(surface);
        frame.addView(new View(context));
        frame.addView(controls);
        FrameLayout root = new FrameLayout(context);
        root.addView(frame);
        deliver();
        return root;
    }

    @Override
    public void onDestroyView() {
        map.setMyLocationEnabled(false);
        super.onDestroyView();
    }

    public void getMapAsync(OnMapReadyCallback callback) {
        pending = callback;
        deliver();
    }

    /** The map goes to the waiting callback on the main thread, once the view exists. */
    private void deliver() {
        if (map == null || pending == null)
            return;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (pending != null) {
                    OnMapReadyCallback callback = pending;
                    pending = null;
                    callback.onMapReady(map);
                }
            }
        });
    }
}
