/*
 * Stand-in for Google Play services (com.google.android.gms), the host program on the phone that
 * the app talks to through Google's client library. Only the members the app calls. The maps
 * stand-in keeps the camera and the markers it is given and draws nothing.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdateFactory {
	private CameraUpdateFactory() {
	}

	public static CameraUpdate newLatLng(final LatLng latLng) {
		return new CameraUpdate() {
			CameraPosition apply(CameraPosition current) {
				return new CameraPosition(latLng, current.zoom, current.tilt, current.bearing);
			}
		};
	}

	public static CameraUpdate zoomIn() {
		return new CameraUpdate() {
			CameraPosition apply(CameraPosition current) {
				return new CameraPosition(current.target, current.zoom + 1, current.tilt, current.bearing);
			}
		};
	}

	public static CameraUpdate zoomTo(final float zoom) {
		return new CameraUpdate() {
			CameraPosition apply(CameraPosition current) {
				return new CameraPosition(current.target, zoom, current.tilt, current.bearing);
			}
		};
	}

	public static CameraUpdate newCameraPosition(final CameraPosition cameraPosition) {
		return new CameraUpdate() {
			CameraPosition apply(CameraPosition current) {
				return cameraPosition;
			}
		};
	}
}
