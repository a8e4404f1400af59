/*
 * Lets the user pick a region by panning a Google map and returns the chosen spot to the caller.
 * Each camera change reverse-geocodes the map centre into a "locality, admin area" label, and the
 * done button sends back lat, lng, the label and a lower-cased country code. The starting view
 * comes from "lat"/"lng" intent extras, or, when they are absent, from the first my-location fix.
 * mLat/mLng and isPlaceFound are shared between the map callbacks and onClick.
 */
package kr.co.dalrino.starg.ui.etc;

import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.util.Logger;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

import java.util.List;
import java.util.Locale;

import kr.co.dalrino.starg.R;
import kr.co.dalrino.starg.controls.BaseActivity;

public class LocationActivity extends BaseActivity implements View.OnClickListener , OnMapReadyCallback, GoogleMap.OnCameraChangeListener, GoogleMap.OnMyLocationChangeListener {

    // Views
    private Button mBtnDone;
    private TextView mTextPlace;

    private SupportMapFragment mMapFragment;

    // Map
    private GoogleMap mGoogleMap;

    // Variables
    private boolean isPlaceFound = false;
    /**
     * -1000 lies outside any valid latitude or longitude, so onMapReady treats it as "no starting
     * position given".
     */
    private Double mLat = -1000.0;
    private Double mLng = -1000.0;
    private String mCountry;

    @Override
    protected String getScreenName() {
        return "지역선택";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_location);

        Intent data = getIntent();
        if(data.hasExtra("lat") && data.hasExtra("lng")) {
            mLat = data.getDoubleExtra("lat", -1000);
            mLng = data.getDoubleExtra("lng", -1000);
        }
        // init starts getMapAsync, so the extras above must be read first for onMapReady to see
        // them.
        init();
    }

    public void init() {
        ((View) findViewById(R.id.btn_back)).setOnClickListener(this);

        mBtnDone = findViewById(R.id.btn_right);
        mBtnDone.setOnClickListener(this);
        mBtnDone.setText(getResources().getString(R.string.REGION_SELECTION));

        TextView title = findViewById(R.id.text_title);
        title.setText(getResources().getString(R.string.REGION));

        mMapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_map);
        // The map loads asynchronously, so mGoogleMap stays null until onMapReady runs.
        mMapFragment.getMapAsync(this);

        mTextPlace = findViewById(R.id.text_place);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_back:
                finish();
                break;
            case R.id.btn_right:
                // Tapping done while no place is found does nothing and the screen stays open.
                if(isPlaceFound) {
                    Intent intent = new Intent();

                    intent.putExtra("lat", mLat);
                    intent.putExtra("lng", mLng);
                    intent.putExtra("place", mTextPlace.getText());
                    intent.putExtra("country", mCountry);
                    setResult(RESULT_OK, intent);
                    finish();
                }
                break;
        }
    }

    // OnMap Ready Event
    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Only the first map delivered is configured; a repeat callback is ignored.
        if (mGoogleMap == null) {
            mGoogleMap = googleMap;
            resetMyPositionButton();

            // mLat/mLng are unboxed to double for this comparison against the sentinel.
            if(mLat != -1000 && mLng != -1000) {
                LatLng latLng = new LatLng(mLat, mLng);
                CameraPosition cameraPosition = new CameraPosition.Builder().target(latLng).zoom(14).build();
                mGoogleMap.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
            } else {
                // With no starting position, the camera waits for a location fix;
                // onMyLocationChange then detaches itself after one move.
                mGoogleMap.setOnMyLocationChangeListener(this);
            }
            // Update map settings
            mGoogleMap.setMyLocationEnabled(true);
            // From here on every camera move triggers a geocoding lookup in setAddress.
            mGoogleMap.setOnCameraChangeListener(this);
        }
    }

    @Override
    public void onCameraChange(CameraPosition cameraPosition) {
        if (null != mGoogleMap) {
            Logger.writeLog("lat : " + mGoogleMap.getCameraPosition().target.latitude);
            Logger.writeLog("lng : " + mGoogleMap.getCameraPosition().target.longitude);

            // The label uses the map's current target; cameraPosition only supplies the zoom for
            // the fallback text.
            setAddress(this, cameraPosition, mGoogleMap.getCameraPosition().target.latitude, mGoogleMap.getCameraPosition().target.longitude);
        }
    }

    public void setAddress(Context context, CameraPosition cameraPosition, double lat, double lng) {
        // Cleared first so that a failed lookup cannot let onClick return an earlier place.
        isPlaceFound = false;
        String place = "";
        Geocoder geocoder = new Geocoder(context, Locale.getDefault());
        List<Address> addresses;
        try {
            addresses = geocoder.getFromLocation(lat, lng, 1);
            // A null result leaves the label and saved position unchanged.
            if (addresses == null) {
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, R.string.GET_FROM_LOCATION_ERROR, Toast.LENGTH_LONG).show();
            return;
        }

        if (addresses.size() > 0) {
            Address address = addresses.get(0);            
            if(address.getAdminArea() != null && !address.getAdminArea().equals("")){
                place = address.getAdminArea();
            }
            // Example: admin area "A" and locality "L" give "L, A"; only "A" gives "A"; neither
            // gives "".
            if(address.getLocality() != null && !address.getLocality().equals("")){
                if(place.length() > 0)
                    place = address.getLocality() + ", " + place;
                else
                    place = address.getLocality();
            }
            // The position is saved even when no place name was found, but done stays disabled in
            // that case.
            mLat = lat;
            mLng = lng;
            // With an empty place, zoom 12 shows the unknown-location text while zoom 4 (≤ 5.0)
            // shows the zoom-in prompt.
            mTextPlace.setText( place.length() > 0 ? place : cameraPosition.zoom > 5.0 ? getResources().getString(R.string.UNKNOWN_LOCATION) : getResources().getString(R.string.ZOOM_LOCATION));
            isPlaceFound = place.length() > 0;
            // Example: "KR" becomes "kr"; a missing code becomes "".
            mCountry = address.getCountryCode() != null ? address.getCountryCode().toLowerCase() : "";
        } else {
            // An empty result list keeps the previously saved mLat/mLng.
            mTextPlace.setText(R.string.UNKNOWN_LOCATION);
        }
        mBtnDone.setEnabled(isPlaceFound);
    }

    @Override
    public void onMyLocationChange(Location location) {
        double lat = location.getLatitude();
        double lng = location.getLongitude();

        // Uses zoom 14, the same level as a start from intent extras.
        mGoogleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(lat, lng), 14));
        // Removing the listener makes this a one-shot jump, so later fixes don't pull the camera
        // away from the user's panning.
        mGoogleMap.setOnMyLocationChangeListener(null);
    }

    /**
     * Reaches the my-location button by fixed child indices in the map fragment's view tree and
     * moves it to the bottom-right corner; this assumes that exact nesting and must run after the
     * map view exists.
     */
    private void resetMyPositionButton() {
        ViewGroup group0 = (ViewGroup) mMapFragment.getView();
        ViewGroup group1 = (ViewGroup) group0.getChildAt(0);
        ViewGroup group2 = (ViewGroup) group1.getChildAt(2);
        View v = group2.getChildAt(0);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) v.getLayoutParams();
        // A rule value of 0 removes the top alignment so the bottom alignment can take effect.
        params.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0);
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);

        int margin = getResources().getDimensionPixelSize(R.dimen.map_my_location_bottom_margin);
        params.setMargins(margin, margin, margin, margin);
    }
}
