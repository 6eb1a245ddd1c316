/*
 * Stand-in for Google Play services (com.google.android.gms), the host program on the phone that
 * the app talks to through Google's client library. Only the members the app calls. The fused
 * location provider of Play services is not at hand, so this client gets its fixes from Android's
 * own LocationManager (GPS, network and passive providers).
 */
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * connect() is asynchronous like the real client: onConnected (or onConnectionFailed) is posted
 * to the main looper. Location updates are delivered on the looper of the thread that requested
 * them, or the main looper.
 */
public class LocationClient implements GooglePlayServicesClient {
	private final Context context;
	private final ConnectionCallbacks connectionCallbacks;
	private final OnConnectionFailedListener connectionFailedListener;
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private final Map<LocationListener, ProviderListener> listeners = new HashMap<LocationListener, ProviderListener>();

	private LocationManager locationManager;
	private boolean connecting;
	private boolean connected;

	public LocationClient(Context context, ConnectionCallbacks connectionCallbacks,
			OnConnectionFailedListener connectionFailedListener) {
		this.context = context;
		this.connectionCallbacks = connectionCallbacks;
		this.connectionFailedListener = connectionFailedListener;
	}

	@Override
	public void connect() {
		if (connected || connecting) {
			return;
		}
		connecting = true;
		mainHandler.post(new Runnable() {
			public void run() {
				if (!connecting) {
					return; // disconnect() came first
				}
				connecting = false;
				locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
				if (locationManager == null) {
					if (connectionFailedListener != null) {
						connectionFailedListener.onConnectionFailed(new ConnectionResult(ConnectionResult.SERVICE_MISSING));
					}
					return;
				}
				connected = true;
				if (connectionCallbacks != null) {
					connectionCallbacks.onConnected(null);
				}
			}
		});
	}

	@Override
	public void disconnect() {
		connecting = false;
		if (locationManager != null) {
			for (ProviderListener providerListener : listeners.values()) {
				locationManager.removeUpdates(providerListener);
			}
		}
		listeners.clear();
		connected = false;
	}

	@Override
	public boolean isConnected() {
		return connected;
	}

	public boolean isConnecting() {
		return connecting;
	}

	/**
	 * The newest last known fix of the providers, or null.
	 */
	public Location getLastLocation() {
		checkConnected();
		Location best = null;
		for (String provider : new String[] { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER,
				LocationManager.PASSIVE_PROVIDER }) {
			if (locationManager.getAllProviders().contains(provider)) {
				Location location = locationManager.getLastKnownLocation(provider);
				if (location != null && (best == null || location.getTime() > best.getTime())) {
					best = location;
				}
			}
		}
		return best;
	}

	/**
	 * High accuracy listens to GPS and the network; any other priority to the network and to the
	 * fixes other apps get (passive). A listener requested again replaces its old request.
	 */
	public void requestLocationUpdates(LocationRequest request, LocationListener listener) {
		checkConnected();
		removeLocationUpdates(listener);

		List<String> providers = new ArrayList<String>();
		if (request.priority == LocationRequest.PRIORITY_HIGH_ACCURACY) {
			providers.add(LocationManager.GPS_PROVIDER);
			providers.add(LocationManager.NETWORK_PROVIDER);
		} else {
			providers.add(LocationManager.NETWORK_PROVIDER);
			providers.add(LocationManager.PASSIVE_PROVIDER);
		}
		providers.retainAll(locationManager.getAllProviders());

		Looper looper = Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper();
		ProviderListener providerListener = new ProviderListener(listener, Math.max(0, request.fastestInterval));
		listeners.put(listener, providerListener);
		for (String provider : providers) {
			locationManager.requestLocationUpdates(provider, Math.max(0, request.interval),
					Math.max(0f, request.smallestDisplacement), providerListener, looper);
		}
	}

	public void removeLocationUpdates(LocationListener listener) {
		ProviderListener providerListener = listeners.remove(listener);
		if (providerListener != null && locationManager != null) {
			locationManager.removeUpdates(providerListener);
		}
	}

	private void checkConnected() {
		if (!connected) {
			throw new IllegalStateException("Not connected. Call connect() and wait for onConnected() to be called.");
		}
	}

	/**
	 * Hands the providers' fixes to one LocationListener, no more often than the fastest interval.
	 */
	private static class ProviderListener implements android.location.LocationListener {
		private final LocationListener listener;
		private final long fastestInterval;
		private long lastDelivered = -1;

		ProviderListener(LocationListener listener, long fastestInterval) {
			this.listener = listener;
			this.fastestInterval = fastestInterval;
		}

		@Override
		public void onLocationChanged(Location location) {
			long now = SystemClock.elapsedRealtime();
			if (lastDelivered >= 0 && now - lastDelivered < fastestInterval) {
				return;
			}
			lastDelivered = now;
			listener.onLocationChanged(location);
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
	}
}
