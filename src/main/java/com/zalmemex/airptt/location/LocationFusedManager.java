/*
 * Wraps a Play services LocationClient so callers can connect, receive periodic fused location
 * fixes and read the latest one. create stores the context and listener and builds the client;
 * connectLocation then builds a LocationRequest from the interval, fastest interval, displacement
 * and priority fields and starts an asynchronous connect. When the connection comes up,
 * onConnected registers for updates with that request, seeds the cached fix and tells the
 * listener, and onLocationChanged keeps the cache current and forwards each fix.
 * disconnectLocation, onDisconnected and onConnectionFailed all clear the cache, so the getters
 * fall back to the client's last location.
 */
package com.zalmemex.airptt.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.location.LocationClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.zalmemex.tblock.android.util.Logger;

public class LocationFusedManager implements GooglePlayServicesClient.ConnectionCallbacks,
										GooglePlayServicesClient.OnConnectionFailedListener, LocationListener {
	public static final int FUSED_UPDATE_TIME = 50 * 1000; // GPS Update Time (ms)
	public static final int FUSED_UPDATE_DISTANCE = 10; // GPS Update Distance (m)
	public static final int FUSED_UPDATE_TIME_FAST = 50 * 1000; // GPS Update Fast Time (ms)
	
	private Context context;
	private LocationManager locationManager;
	/**
	 * Latest fix; filled by onConnected, onLocationChanged or a getter's fallback, and cleared on
	 * disconnect or a failed connection.
	 */
	private Location currentLocation;
	private OnLocationListener locationListener;
	private static LocationFusedManager instance = null;

	private LocationClient locationClient;
	
	private LocationRequest locationRequest;
	/**
	 * Setters change only these fields; a new value reaches the client only when connectLocation
	 * rebuilds the request and a fresh connection then runs onConnected.
	 */
	private long interval = FUSED_UPDATE_TIME;
	private long fastestInterval = FUSED_UPDATE_TIME_FAST;
	private long displacement = FUSED_UPDATE_DISTANCE;
	private int priority = LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY;
	/**
	 * When false, onConnected registers no updates and only the last location is read.
	 */
	private boolean useLocationUpdates = true;

	
	/**
	 * Lazily creates one shared instance; create must still be called on it before connecting.
	 */
	public static LocationFusedManager getInstance() {
		if (instance == null) {
			instance = new LocationFusedManager();
		}
		return instance;
	}

	/**
	 * Needs the context from create. The request is rebuilt on every call, but updates are
	 * registered only in onConnected, so calling this while already connected leaves the old
	 * request in force; callers that change settings disconnect first, as PTTLocationManager does.
	 * Exceptions are logged and swallowed.
	 */
	public void connectLocation() {
		Logger.debug(getClass().getSimpleName(), "connectLocation");
		try {
			if (locationManager == null) {
				locationManager =  
						(LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
			}
			if (locationClient == null) {
				locationClient = new LocationClient(context, this, this);
			}

			// Build Request
			buildLocationRequest();
			if (!locationClient.isConnected()) {
				// Connection
				locationClient.connect();
			}
		} catch (Exception e) {
			Logger.error(getClass().getSimpleName(), "connectLocation Exception", e);
		}
	}

	/**
	 * With the defaults this gives a 50000 ms interval, a 50000 ms fastest interval, a 10 m
	 * minimum displacement and balanced power priority.
	 */
	private void buildLocationRequest() {
		locationRequest = LocationRequest.create();
		locationRequest.setInterval(interval);
		locationRequest.setFastestInterval(fastestInterval);
		locationRequest.setSmallestDisplacement(displacement);
		locationRequest.setPriority(priority);
	}

	public void create(Context context, OnLocationListener listener) {
		this.context = context;
		this.locationListener = listener;
		locationManager =  
				(LocationManager) this.context.getSystemService(Context.LOCATION_SERVICE);

		locationClient = new LocationClient(context, this, this);
	}
	
	/**
	 * Updates are removed only when connected; a pending connect is just cancelled. Clearing the
	 * cache makes the next getCurrentLocation ask the client again.
	 */
	public void disconnectLocation() {
		Logger.debug(getClass().getSimpleName(), "disconnectLocation");

		if (locationClient != null) {
			if (locationClient.isConnected()) {
				Logger.debug(getClass().getSimpleName(), "disconnectLocation isConnected.. removeLocationUpdates");
				locationClient.removeLocationUpdates(this);
				locationClient.disconnect();
			} else if (locationClient.isConnecting()) {
				locationClient.disconnect();
			}
		}
		currentLocation = null;
	}

	/**
	 * Returns null whenever neither the network nor the GPS provider is enabled, even with a
	 * cached fix. Otherwise returns the cache, filling an empty one from the client's last
	 * location only while connected; errors yield null.
	 */
	public Location getCurrentLocation() {
		try {
			if(!isLocationServiceEnabled()) {
				Logger.debug(getClass().getSimpleName(), "getCurrentLocation isLocationServiceEnabled = false");
				return null;
			}
			
			if (currentLocation == null) {
				if (locationClient != null) {
					if (locationClient.isConnected()) {
						currentLocation = locationClient.getLastLocation();
					}
				}
			}
			return currentLocation;
		} catch (Exception e) {
			Logger.error(getClass().getSimpleName(), "getCurrentLocation Exception", e);
			return null;
		}
	}

	public double[] getCurrentLocationInArray() {
		currentLocation = getCurrentLocation();
		return currentLocation != null ? new double[] { currentLocation.getLatitude(), currentLocation.getLongitude() } : null;
	}
	
	/**
	 * Returns an empty string when no fix is available.
	 */
	public String getCurrentLocationString(String delimeter) {
		currentLocation = getCurrentLocation();
		return currentLocation != null ? currentLocation.getLatitude() + delimeter + currentLocation.getLongitude() : "";
	}

	public long getDisplacement() {
		return displacement;
	}

	public long getFastestInterval() {
		return fastestInterval;
	}

	public long getInterval() {
		return interval;
	}

	/**
	 * Skips the cache and the provider check and asks the client directly; null when not connected
	 * or on error.
	 */
	public Location getLastLocation() {
		Location location = null;

    	try {
			if (locationClient != null) {
		    	if (locationClient.isConnected()) {
					location = locationClient.getLastLocation();
		    	}
			}
		} catch (Exception e) {
			Logger.error(getClass().getSimpleName(), "getLastLocation Exception", e);
		}
    	return location;
	}

	public int getPriority() {
		return priority;
	}

	public boolean isConnectedLocation() {
		boolean connected = locationClient != null ? locationClient.isConnected() : false;
		return connected;
	}

	public boolean isGPSServiceEnable() {
		boolean result = locationManager != null ? locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) : false;
		return result;
	}

	public boolean isLocationServiceEnabled() {
		return locationManager != null ? (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER) 
				|| locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) : false;

	}
	
	public boolean isNetworkServiceEnable() {
		boolean result = locationManager != null ? locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER) : false;
		return result;
	}

	public boolean isSupportedFusedLocation(Context context) {
		boolean supported = (GooglePlayServicesUtil.isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS);

		return supported;
	}
	
	public boolean isUseLocationUpdates() {
		return useLocationUpdates;
	}

	/**
	 * Called once the connect started in connectLocation succeeds. Uses the request built there,
	 * and seeds the cache before notifying the listener so onLocationConnected handlers can
	 * already read a fix if one exists.
	 */
	@Override
	public void onConnected(Bundle arg0) {
		Logger.debug(getClass().getSimpleName(), "onConnected");
		try {
			if (locationClient != null) {
				if (locationClient.isConnected()) {
					// Periodic updates only when enabled, to save battery
					if (useLocationUpdates) {
						locationClient.requestLocationUpdates(locationRequest, this);
					}
					currentLocation = locationClient.getLastLocation();
					if(locationListener != null) {
						locationListener.onLocationConnected();
					}
				}
			}
		} catch(Exception ex) {
			Logger.error(getClass().getSimpleName(), "LocationFusedManager_onConnected_error : ", ex);
		}
	}

	/**
	 * Clears the cache but, unlike onDisconnected, does not notify the listener.
	 */
	@Override
	public void onConnectionFailed(ConnectionResult arg0) {
		Logger.debug(getClass().getSimpleName(), "onConnectionFailed");
		currentLocation = null;
	}

	@Override
	public void onDisconnected() {
		Logger.debug(getClass().getSimpleName(), "onDisconnected");
		currentLocation = null;
		if(locationListener != null) {
			locationListener.onLocationDisconnected();
		}
	}

	/**
	 * Every fix replaces the cache without filtering and is forwarded to the listener.
	 */
	@Override
	public void onLocationChanged(Location location) {
		Logger.debug(getClass().getSimpleName(), "onLocationChanged. location=" + location);
		this.currentLocation = location;
		if(locationListener != null) {
			locationListener.onLocationChanged(currentLocation);
		}
	}

	public void setDisplacement(long displacement) {
		this.displacement = displacement;
	}

	public void setFastestInterval(long fastestInterval) {
		this.fastestInterval = fastestInterval;
	}

	public void setInterval(long interval) {
		this.interval = interval;
	}
	
	public void setPriority(int priority) {
		this.priority = priority;
	}

	public void setUseLocationUpdates(boolean useLocationUpdates) {
		this.useLocationUpdates = useLocationUpdates;
	}
}
