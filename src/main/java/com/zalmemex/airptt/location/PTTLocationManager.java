/*
 * Chooses a location backend once in create and routes connection, queries and status checks to
 * it, writing every fetch and listener event to FileLogger. On the fused backend, connectLocation
 * derives the update interval from the keep-alive time and picks high or balanced accuracy from
 * PlayerService.bLocationHighAccuracy, dropping any existing connection so the new request gets
 * registered. getCurrentLocation connects lazily, and the array, string and distance helpers all
 * build on it. While PlayerService.isGpsOn is false, connectLocation does nothing and
 * getCurrentLocation returns null.
 */
package com.zalmemex.airptt.location;

import android.content.Context;
import android.location.Location;
import android.view.Gravity;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.location.LocationRequest;
import com.zalmemex.airptt.core.PTTContextManager;
import com.zalmemex.airptt.service.PlayerService;
import com.zalmemex.airptt.util.FileLogger;
import com.zalmemex.tblock.android.util.Logger;

import jp.co.nesic.skytransceiver2.R;

/**
 * Fronts LocationFusedManager and logs each location event to FileLogger. It holds its own fused
 * instance, not the one from LocationFusedManager.getInstance(). Without Play services it uses
 * LocationOldManager (the platform providers) instead.
 */
public class PTTLocationManager implements OnLocationListener{
	private Context context;
	private LocationFusedManager fusedManager = new LocationFusedManager();
	private LocationOldManager oldManager; // set only when Play services is missing
	
	public static PTTLocationManager instance;
	
	private PTTLocationManager() {

	}
	
	public static PTTLocationManager getInstance() {
		if (instance == null) {
			instance = new PTTLocationManager();
		}
		return instance;
	}

	public static boolean isSupportedFusedLocation(Context context) {
		boolean supported = (GooglePlayServicesUtil.isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS);

		return supported;
	}

	/**
	 * The platform backend re-registers on every call. A connected fused manager is disconnected
	 * first because LocationFusedManager registers its request only in onConnected, so new
	 * settings need a fresh connection.
	 */
	public void connectLocation() {
		Logger.debug(getClass().getSimpleName(), "connectLocation isGpsOn=" + PlayerService.isGpsOn + ", bLocationHighAccuracy=" + PlayerService.bLocationHighAccuracy);
		if (PlayerService.isGpsOn) {
			if (oldManager != null) {
				try {
					oldManager.registerLocation();
				} catch (Exception e) {
					Logger.error(getClass().getSimpleName(), "connectLocation Exception", e);
				}
				return;
			}
			if (fusedManager.isConnectedLocation()) {
				Logger.debug(getClass().getSimpleName(), "connectLocation isConnectedLocation is true");
				fusedManager.disconnectLocation();
			}
			
			int keepAliveTime = PTTContextManager.getInstance().getKeepAliveTime();
			// A keep-alive of 65 gives (65 - 5) * 0.85 = 51, so fixes are requested every 51000
			// ms; 30 gives 21.25, truncated to 21. The value is treated as seconds since it is
			// multiplied by 1000 for the millisecond setters, and displacement 0 leaves updates
			// paced by time alone.
			int interval = (int) ((keepAliveTime - 5) * 0.85d);
			Logger.debug(getClass().getSimpleName(), "connectLocation keepAliveTime=" + keepAliveTime + ", interval=" + interval);
			fusedManager.setPriority(PlayerService.bLocationHighAccuracy ? LocationRequest.PRIORITY_HIGH_ACCURACY : LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
			fusedManager.setInterval(1000 *  interval);
			fusedManager.setFastestInterval(1000 *  interval);
			fusedManager.setDisplacement(0);
			fusedManager.setUseLocationUpdates(true);
			fusedManager.connectLocation();			
		}
	}
	
	/**
	 * Play services availability is checked only here; a non-null oldManager afterwards is what
	 * routes every later call to the platform manager.
	 */
	public void create(Context context) {
		this.context = context;
		com.zalmemex.airptt.util.FileLogger.write("OS", "create()", "PTTLocationManager", "Location",
				"supported=" + PTTLocationManager.isSupportedFusedLocation(context));
		// Without Play services the fused manager is never created and the platform providers
		// serve instead.
		if (PTTLocationManager.isSupportedFusedLocation(context)) {
			fusedManager.create(context, this);
		} else {
			showToast(R.string.alert_not_google_location_service, Toast.LENGTH_LONG);
			oldManager = new LocationOldManager();
			oldManager.create(context, this);
		}
	}
	
	/**
	 * On the platform path the fused manager was never created, so its disconnect only clears its
	 * cache.
	 */
	public void disconnectLocation() {
		if (oldManager != null && oldManager.isConnectedLocation()) {
			oldManager.unRegisterLocation();
		}
		fusedManager.disconnectLocation();
	}

	/**
	 * Returns the distance in metres from the given point to the current fix, taken from the first
	 * slot Location.distanceBetween fills; 0 is also returned when no fix is available.
	 */
	public float getCurrentDistanceBetween(double startLatitude, double startLongitude) {
		float distance = 0f;

		double [] currentLocation = getCurrentLocationInArray();
		if(currentLocation != null && currentLocation.length > 1) {
			float[] results = new float[2];
			Location.distanceBetween(startLatitude, startLongitude, currentLocation[0], currentLocation[1], results);
			distance = results[0];
		}

		return distance;
	}
	
	/**
	 * When GPS use is on and a provider is enabled but no connection exists, connects first; the
	 * fused connection completes asynchronously, so this same call may still see only a cached or
	 * last known fix, or null. The enabled and connected flags written to the log are read after
	 * that attempt, and an exception logs as not connected.
	 */
	public Location getCurrentLocation() {
		Location location = null;
		boolean isLocationServiceEnabled = false;
		boolean isConnectedLocation = false;
		
		try {
			if (PlayerService.isGpsOn) {
				if(isLocationServiceEnabled()) {
					if (!isConnectedLocation()) {
						Logger.debug(getClass().getSimpleName(), "getCurrentLocation isLocationServiceEnabled is true, isConnectedLocation is false");
						connectLocation();
					}
				}
				
				location = oldManager != null ? oldManager.getCurrentLocation() : fusedManager.getCurrentLocation();
			}
			
			isLocationServiceEnabled = isLocationServiceEnabled();
			isConnectedLocation = isConnectedLocation();
		} catch (Exception e) {
			Logger.error(getClass().getSimpleName(), "getCurrentLocation Exception", e);
			isConnectedLocation = false;
		}
		if (location != null) {
			com.zalmemex.airptt.util.FileLogger.write("OS", "getCurrentLocation()", "Location", "get", 
					  PlayerService.isGpsOn + "", 
					  PlayerService.bLocationHighAccuracy + "", 
					  isLocationServiceEnabled+ "", 
					  isConnectedLocation + "", 
					  location.getProvider(),
					  location.getLatitude() + "",
					  location.getLongitude() + "",
					  location.getAccuracy() + "");
		} else {
			com.zalmemex.airptt.util.FileLogger.write("OS", "getCurrentLocation()", "Location", "get", 
					  PlayerService.isGpsOn + "", 
					  PlayerService.bLocationHighAccuracy + "", 
					  isLocationServiceEnabled+ "", 
					  isConnectedLocation + "", 
					  "null");
		}
		return location;
	}
	
	private boolean isConnectedLocation() {
		return oldManager != null ? oldManager.isConnectedLocation() : fusedManager.isConnectedLocation();
	}

	private boolean isLocationServiceEnabled() {
		return oldManager != null ? oldManager.isLocationServiceEnabled() : fusedManager.isLocationServiceEnabled();
	}

	/**
	 * Latitude at index 0, longitude at index 1; null without a fix.
	 */
	public double[] getCurrentLocationInArray() {
		Location currentLocation = getCurrentLocation();
		return currentLocation != null ? new double[] {currentLocation.getLatitude(), currentLocation.getLongitude()} : null;
	}
	
	public String getCurrentLocationString(String delimeter) {
		String location = "";
		
		Location currentLocation = getCurrentLocation();
		if(currentLocation != null) {
			location = currentLocation.getLatitude() + delimeter + currentLocation.getLongitude();
		}
		
		return location;
	}

	/**
	 * Only logs; fixes are not stored here, so callers always read through getCurrentLocation.
	 */
	@Override
	public void onLocationChanged(Location location) {
		Logger.debug(getClass().getSimpleName(), "onLocationChanged location=" + location);
		if (location != null) {
			com.zalmemex.airptt.util.FileLogger.write("OS", "onLocationChanged", "Location", "Changed", 
					  location.getProvider(), 
					  location.getLatitude() + "",
					  location.getLongitude() + "",
					  location.getAccuracy() + "");
		} else {
			com.zalmemex.airptt.util.FileLogger.write("OS", "onLocationChanged", "Location", "Changed", 
					  "null");
		}
	}

	@Override
	public void onLocationConnected() {
		Logger.debug(getClass().getSimpleName(), "onLocationConnected");
		com.zalmemex.airptt.util.FileLogger.write("OS", "onLocationConnected()", "Location", "Connected");
	}

	@Override
	public void onLocationDisconnected() {
		Logger.debug(getClass().getSimpleName(), "onLocationDisconnected");
		com.zalmemex.airptt.util.FileLogger.write("OS", "onLocationDisconnected()", "Location", "Disconnected");
	}

	public void showToast(int messageId, int duration) {
		if (this.context != null) {
			String message = this.context.getString(messageId);
			showToast(message, duration);
		}
	}

	public void showToast(String message, int duration) {
		Toast toast = Toast.makeText(this.context, message, duration);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
	}
}
