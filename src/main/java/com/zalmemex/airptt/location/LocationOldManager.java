/*
 * Tracks location with the platform LocationManager, listening to both the GPS and network
 * providers and reverse-geocoding fixes into address text. create sets the context, listener and a
 * Geocoder; registerLocation then fetches the LocationManager, seeds the cached fix from the best
 * enabled provider's last known location, and subscribes the inner listener on the main looper.
 * Incoming fixes replace the cache only when isBetterLocation prefers them, and each accepted fix
 * starts a background geocoder lookup that updates currentAddress. unRegisterLocation removes the
 * subscription but keeps the cached fix and address.
 */
package com.zalmemex.airptt.location;

import android.content.Context;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.zalmemex.tblock.android.util.Logger;

import java.util.List;
import java.util.Locale;

public class LocationOldManager {
	public static final int GPS_UPDATE_TIME = 50 * 1000; // GPS Update Time (ms)
	public static final int GPS_UPDATE_DISTANCE = 10; // GPS Update Distance (m)
	public static final int NETWORK_UPDATE_TIME = 50 * 1000; // Network Update Time (ms)
	public static final int NETWORK_UPDATE_DISTANCE = 10; // Network Update Distance (m)

	Context context;
	LocationManager locationManager = null;
	Location currentLocation = null;
	/**
	 * Written by the geocoding thread and read by callers, hence volatile; null until a lookup
	 * returns an address.
	 */
	volatile Address currentAddress = null;

	Geocoder geocoder = null;
	Locale locale = null;
	/**
	 * Set by registerLocation and cleared by unRegisterLocation; it shows only that updates were
	 * requested, not that a provider is delivering.
	 */
	boolean connected = false;
	private OnLocationListener listener;

	private static LocationOldManager instance = null;

	public static LocationOldManager getInstance() {
		if (instance == null) {
			instance = new LocationOldManager();
		}
		return instance;
	}

	/**
	 * Must run before registerLocation, which reads the context.
	 */
	public void create(Context context, OnLocationListener listener) {
		this.context = context;
		this.listener = listener;
		
		locale = new Locale("KOREAN");
		geocoder = new Geocoder(this.context, Locale.getDefault());
	}

	public String getAddressString(double latitude, double longitude) {
		String addressInString = "";
		Address address = getAddressFromLocation(latitude, longitude);
		if(address != null) {
			addressInString = formatAddress(address);
		}
		return addressInString;
	}
	
	/**
	 * Expects exactly two comma-separated parts: "37.5,127.0" is looked up, while "37.5" or
	 * "37.5,127.0,0" yields "". A non-numeric part makes parseDouble throw, and that is not caught
	 * here.
	 */
	public String getAddressString(String location) {
		String addressInString = "";
		
		if(location != null && location.length() > 0) {
			String[] latlng = location.split(",");
			if(latlng.length == 2) {
				double latitude = Double.parseDouble(latlng[0]);
				double longitude = Double.parseDouble(latlng[1]);
				Address address = getAddressFromLocation(latitude, longitude);
				if(address != null) {
					addressInString = formatAddress(address);
				}
			}
		}
		return addressInString;
	}

	/**
	 * Returns "" until a background lookup has stored an address.
	 */
	public String getCurrentAddressString() {
		return formatAddress(currentAddress);
	}

	/**
	 * Returns null whenever neither provider is enabled, even with a cached fix; an empty cache is
	 * filled from the best enabled provider's last known location.
	 */
	public Location getCurrentLocation() {
		if(!isLocationServiceEnabled()) {
			Logger.debug(getClass().getSimpleName(), "getCurrentLocation isLocationServiceEnabled = false");
			return null;
		}
		
		if (currentLocation == null) {
			if (locationManager != null) {
				String bestProvider = selectBestProvider();
				currentLocation = locationManager.getLastKnownLocation(bestProvider);
			}
		}
		return currentLocation;
	}

	public double[] getCurrentLocationInArray() {
		currentLocation = getCurrentLocation();
		return currentLocation != null ? new double[] { currentLocation.getLatitude(), currentLocation.getLongitude() } : null;
	}

	public String getCurrentLocationString(String delimeter) {
		currentLocation = getCurrentLocation();
		return currentLocation != null ? currentLocation.getLatitude() + delimeter + currentLocation.getLongitude() : null;
	}

	public boolean isConnectedLocation() {
		return connected;
	}
	
	public boolean isLocationServiceEnabled() {
		return locationManager != null ? (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER) 
				|| locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) : false;
	}
	
	/**
	 * Needs the context from create. The seed fix is read and geocoded only if some provider is
	 * enabled, but updates are requested and connected is set either way.
	 */
	public void registerLocation() {
		Logger.debug(getClass().getSimpleName(), "registerLocation");

		// Get Location Manager.
		locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

		String bestProvider = selectBestProvider();
		Logger.debug(getClass().getSimpleName(), "registerLocation bestProvider=" + bestProvider);
		if (bestProvider != null) {
			currentLocation = locationManager.getLastKnownLocation(bestProvider);
			updateCurrentAddress();
		}
		startLocationUpdates();
		connected = true;
		Logger.debug(getClass().getSimpleName(), "registerLocation currentLocation=" + currentLocation + ", currentAddress=" + currentAddress);
	}
	
	public void unRegisterLocation() {
		Logger.debug(getClass().getSimpleName(), "unRegisterLocation");
		stopLocationUpdates();
		connected = false;
	}
	
	/**
	 * Registered for both GPS and network, so fixes from either source compete through
	 * isBetterLocation; only accepted ones start an address lookup and reach the outer listener.
	 */
	LocationListener locationListener = new LocationListener() {
		@Override
		public void onLocationChanged(Location location) {
			if (isBetterLocation(location, currentLocation)) {
				currentLocation = location;
				updateCurrentAddress();
				if(listener != null) {
					listener.onLocationChanged(currentLocation);
				}
			}
			Logger.debug(LocationOldManager.class.getSimpleName(), "onLocationChanged currentLocation=" + currentLocation);
		}

		@Override
		public void onProviderDisabled(String provider) {
			Logger.debug(LocationOldManager.class.getSimpleName(), "onProviderDisabled provider=" + provider);
		}

		@Override
		public void onProviderEnabled(String provider) {
			Logger.debug(LocationOldManager.class.getSimpleName(), "onProviderEnabled provider=" + provider);
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
			Logger.debug(LocationOldManager.class.getSimpleName(), "onStatusChanged provider=" + provider + ", status=" + status);
		}
	};
	
	/**
	 * Asks for at most one result and blocks until the geocoder answers; any failure yields null.
	 */
	private Address getAddressFromLocation(double latitude, double longitude) {
		Address address = null;

		try {
			if (this.geocoder != null) {
				List<Address> list = null;
				Logger.debug(getClass().getSimpleName(), "getAddressFromLocation geoCoder.isPresent()=" + Geocoder.isPresent() + ", latitude=" + latitude
						+ ", longitude=" + longitude);
				list = geocoder.getFromLocation(latitude, longitude, 1);
				if (list.size() > 0) {
					address = list.get(0);
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		return address;
	}

	/**
	 * Produces text only when the address has a first address line, then appends admin area,
	 * locality, sub-locality and thoroughfare in that order, skipping nulls and adding a space
	 * after each, so admin area "A" and locality "B" give "A B "; a null address gives "".
	 */
	private String formatAddress(Address address) {
		StringBuffer addressBuffer = new StringBuffer();

		if (address != null) {
			try {
				if (address.getAddressLine(0) != null) {
					if (address.getAdminArea() != null) {
						addressBuffer.append(address.getAdminArea());
						addressBuffer.append(" ");
					}
					if (address.getLocality() != null) {
						addressBuffer.append(address.getLocality());
						addressBuffer.append(" ");
					}
					if (address.getSubLocality() != null) {
						addressBuffer.append(address.getSubLocality());
						addressBuffer.append(" ");
					}
					if (address.getThoroughfare() != null) {
						addressBuffer.append(address.getThoroughfare());
						addressBuffer.append(" ");
					}
					Logger.debug(getClass().getSimpleName(), "getAddressString address=" + address);
					Logger.debug(getClass().getSimpleName(), "getAddressString addressBuffer=" + addressBuffer);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return addressBuffer.toString();
	}

	/**
	 * Both requests share one listener and the main looper, so callbacks arrive on the main thread
	 * whatever thread called registerLocation; each uses a 50000 ms minimum time and a 10 m
	 * minimum distance.
	 */
	private void startLocationUpdates() {
		Logger.debug(getClass().getSimpleName(), "startLoationUpdate");
		if (locationManager != null) {
			locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, GPS_UPDATE_TIME, GPS_UPDATE_DISTANCE, locationListener,
					Looper.getMainLooper());
			locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, NETWORK_UPDATE_TIME, NETWORK_UPDATE_DISTANCE, locationListener,
					Looper.getMainLooper());
		}
	}

	/**
	 * Worked cases: a fix 150000 ms newer than the current one wins outright, being past 120000
	 * ms, and one 150000 ms older loses. Within that window accuracy decides, using a difference
	 * truncated to int: 30.7 m against 30.2 m counts as equal, so a newer fix wins; a more
	 * accurate fix wins even if older; a newer fix 20 m less accurate wins only from the same
	 * provider, and one over 200 m less accurate never wins.
	 */
	private boolean isBetterLocation(Location location, Location currentBestLocation) {
		boolean isBetter = false;

		if (currentBestLocation == null) {
			// A new location is always better than no location
			isBetter = true;
		} else {
			//
			// Check whether the new location fix is newer or older
			long timeDelta = location.getTime() - currentBestLocation.getTime();
			boolean isSignificantlyNewer = timeDelta > 2 * 60 * 1000;
			boolean isSignificantlyOlder = timeDelta < -(2 * 60 * 1000);
			boolean isNewer = timeDelta > 0;

			//
			// If it's been more than two minutes since the current location, use
			// the new location because the user has likely moved.
			if (isSignificantlyNewer) {
				isBetter = true;
				// If the new location is more than two minutes older, it must be
				// worse
			} else if (isSignificantlyOlder) {
				isBetter = false;
			} else {
				//
				// Check whether the new location fix is more or less accurate
				int accuracyDelta = ((int) (location.getAccuracy() - currentBestLocation.getAccuracy()));
				boolean isLessAccurate = accuracyDelta > 0;
				boolean isMoreAccurate = accuracyDelta < 0;
				boolean isSignificantlyLessAccurate = accuracyDelta > 200;

				//
				// Check if the old and new location are from the same provider
				boolean isFromSameProvider = isSameProvider(location.getProvider(), currentBestLocation.getProvider());

				//
				// Determine location quality using a combination of timeliness
				// and accuracy
				if (isMoreAccurate) {
					isBetter = true;
				} else if (isNewer && !isLessAccurate) {
					isBetter = true;
				} else if (isNewer && !isSignificantlyLessAccurate && isFromSameProvider) {
					isBetter = true;
				}
			}
		}
		return isBetter;
	}

	/**
	 * Checks whether two providers are the same
	 */
	private boolean isSameProvider(String provider1, String provider2) {
		if (provider1 == null) {
			return provider2 == null;
		}
		return provider1.equals(provider2);
	}

	/**
	 * One removeUpdates call covers both providers because they share the listener.
	 */
	private void stopLocationUpdates() {
		Logger.debug(getClass().getSimpleName(), "stopLoationUpdate");
		locationManager.removeUpdates(locationListener);
	}

	/**
	 * Accepts any enabled provider whatever its accuracy, power use or cost; null if none is
	 * enabled or the lookup throws.
	 */
	private String selectBestProvider() {
		String bestProvider = null;
		try {
			Criteria criteria = new Criteria();
			criteria.setAccuracy(Criteria.NO_REQUIREMENT);
			criteria.setPowerRequirement(Criteria.NO_REQUIREMENT);
			criteria.setAltitudeRequired(false);
			criteria.setBearingRequired(false);
			criteria.setSpeedRequired(false);
			criteria.setCostAllowed(true);

			return locationManager.getBestProvider(criteria, true);

		} catch (Exception e) {
			e.printStackTrace();
		}
		return bestProvider;
	}

	/**
	 * Snapshots the fix before starting the thread so a later change to currentLocation cannot
	 * switch the point being resolved; a lookup that finds nothing keeps the previous address.
	 */
	private void updateCurrentAddress() {
		// The geocoder lookup blocks on the network, so it runs off the caller's (main) thread.
		final Location location = currentLocation;
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					if (location != null) {
						Address address = getAddressFromLocation(location.getLatitude(), location.getLongitude());
						if (address != null) {
							currentAddress = address;
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();
	}
}
