package com.kd128.driftbottle.activity;

import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.location.LocationClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.kd128.driftbottle.R;
import com.kd128.task.BaseAsyncTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Map screen that either picks a location by centering the map under a fixed pin, or shows a given
 * location passed as JSON in the "location" extra.
 */
public class GoogleLocationMapActivity extends FragmentActivity
           implements GooglePlayServicesClient.ConnectionCallbacks, GooglePlayServicesClient.OnConnectionFailedListener,
           LocationListener, GoogleMap.OnCameraChangeListener {

	ImageView pinImage;
	Animation bounceAnimation;
	TextView addressView;
	ProgressBar progressBar;
	
	/**
	 * The current address lookup task
	 */
	BaseAsyncTask lookupTask;
	
	/**
	 * Latitude and longitude of pin
	 */
	double latitude;
	double longitude;
	
	String address;
	
	/**
	 * The specified location, if viewing a specified location
	 */
	JSONObject location;

    /**
     * The map from the map fragment
     */
    private GoogleMap map;

    /**
     * The desired interval for location updates. Inexact. Updates may be more or less frequent.
     */
    private static final long UPDATE_INTERVAL_IN_MILLISECONDS = 5000;

    /**
     * The fastest rate for active location updates. Updates will never be more frequent
     * than this value.
     */
    private static final long FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS = 16;

    /*
     * Define a LocationRequest variable to store parameters that determine the
     * frequency of location updates and the accuracy of those updates
     */
    private static final LocationRequest locationRequest =
            LocationRequest.create()
                           // Set the interval for location updates
                           .setInterval(UPDATE_INTERVAL_IN_MILLISECONDS)
                           // Set the fastest interval
                           .setFastestInterval(FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS)
                           // Set the priority of the request
                           .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

    /**
     * Whether the map should still move to the first location fix.
     */
    boolean firstFix = true;
    
    /**
     * Stores the current instantiation of the location client
     */
    private LocationClient locationClient;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_googlemap_location);
        
        // setup data
        pinImage = (ImageView)findViewById(R.id.pin);
        // Moves the pin up by half its own height and, with REVERSE and one repeat, back down: 300
        // ms each way.
        bounceAnimation = new TranslateAnimation(
        		Animation.RELATIVE_TO_SELF, 0.0f,Animation.RELATIVE_TO_SELF,  0.0f,
        		Animation.RELATIVE_TO_SELF, 0.0f,Animation.RELATIVE_TO_SELF, -0.5f);
        bounceAnimation.setDuration(300);
        bounceAnimation.setStartOffset(0);
        bounceAnimation.setInterpolator(AnimationUtils.loadInterpolator(this, android.R.anim.accelerate_decelerate_interpolator));
        bounceAnimation.setRepeatMode(Animation.REVERSE);
        bounceAnimation.setRepeatCount(1);
        addressView = (TextView)findViewById(R.id.address);
        addressView.setAnimation(bounceAnimation);
        progressBar = (ProgressBar)findViewById(R.id.progress_bar);
        progressBar.setVisibility(View.GONE);
        
        // Get the views
        findViewById(R.id.nav_close).setOnClickListener(new GoogleMapCloseListener(this));
        findViewById(R.id.nav_save).setOnClickListener(new GoogleMapSaveListener(this));
        
        // Get latitude and longitude
        Bundle extras = this.getIntent().getExtras();
        // A malformed "location" string leaves location null, so the screen falls back to picking
        // mode.
        if (extras != null && extras.containsKey("location"))
        {
        	try {
				location = new JSONObject(extras.getString("location"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
        }
        
        // When viewing a specified location, hide the pin controls
        // and the "save" button
        if (location != null) {
	        findViewById(R.id.existing_map_button_layout).setVisibility(View.GONE);
	        findViewById(R.id.nav_save).setVisibility(View.INVISIBLE);
        }
    }
    
    /*
     * Called when the Activity becomes visible.
     */
    @Override
    protected void onResume() {
        super.onResume();
        setupMap();
        setupLocationClient();
        // The client is created once and reconnected on every resume; onPause disconnects it, so
        // updates stop while hidden.
        locationClient.connect();
    }
    
    @Override
    public void onPause() {
        super.onPause();
        if (locationClient != null) locationClient.disconnect();
    }

    // Setup the map for the user
	private void setupMap() {
        // Done once; if the fragment has no map yet, map stays null and the next resume tries
        // again.
        if (map == null) {
            // Try to obtain the map from the SupportMapFragment.
            map = ((SupportMapFragment)this.getSupportFragmentManager().findFragmentById(R.id.map_fragment))
            		.getMap();
            // Check if we were successful in obtaining the map.
            if (map != null) {
            	map.setMyLocationEnabled(true);
            	map.setOnCameraChangeListener(this);
            	if (location != null) {
	            	LatLng center = new LatLng(
	            			location.optDouble("latitude"), location.optDouble("longitude"));
	            	// Zoom 12 is used both here and for the first fix, so both views start at the
	            	// same scale.
	            	map.moveCamera(CameraUpdateFactory.newLatLngZoom(center, 12));
	                map.addMarker(new MarkerOptions()
	                	.position(center)
	                	.title(getResources().getString(R.string.title_bottle_location))
	                	.snippet(location.optString("address"))
	                	.icon(BitmapDescriptorFactory.defaultMarker(210.0f)))
	                	.showInfoWindow();  
            	}
            }
        }
    }

	private void setupLocationClient() {
        if (locationClient == null) {
            locationClient = new LocationClient(
                    getApplicationContext(),
                    this,
                    this);
        }
    }

    public void showMyLocation(View view) {
        if (locationClient != null && locationClient.isConnected()) {
            String msg = "Location = " + locationClient.getLastLocation();
        }
    }

	@Override
	public void onLocationChanged(Location position) {
        // Only the first fix moves the camera, and never when showing a given location, so later
        // fixes do not pull the map away from the user's panning; without a map yet, a later fix does.
        if (firstFix && location == null && map != null) {
            firstFix = false;
            LatLng latLng = new LatLng(position.getLatitude(), position.getLongitude());
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 12));
        }
	}

	@Override
	public void onConnected(Bundle connectionHint) {
		// Updates are requested only after the client reports it has connected.
		locationClient.requestLocationUpdates(locationRequest, this);
	}

	@Override
	public void onDisconnected() {
		// we don't care if we lost connection
	}

	@Override
	public void onConnectionFailed(ConnectionResult result) {
		// we don't care if connection failed
	}

	// Camera callback, when the map moves to a new position
	@Override
	public void onCameraChange(CameraPosition arg) {
		// Run the location bouncer animation
		if (bounceAnimation != null) pinImage.startAnimation(bounceAnimation);
		
		// reverse lookup the address
		this.address = null;
		this.latitude = arg.target.latitude;
		this.longitude = arg.target.longitude;
		this.progressBar.setVisibility(View.VISIBLE);
		this.addressView.setVisibility(View.GONE);
		// Cancels any earlier lookup so only the newest camera position's address arrives;
		// cancel(false) lets a running lookup finish but marks it cancelled.
		if (lookupTask != null && !lookupTask.isCancelled()) lookupTask.cancel(false);
		lookupTask = (new ReverseGeocodeTask(this)).execute(new Void[] { });
	}
}
