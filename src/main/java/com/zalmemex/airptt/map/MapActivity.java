/*
 * Shows a popup with a name label, a location label and a Google map centered on one coordinate
 * from the launching intent. onCreate parses a "lat,lng" or "lat|lng" string from the intent
 * bundle into the latitude and longitude fields and shows it in degrees, minutes and seconds. Only
 * after that does it call setUpMap, which places the marker and camera at those fields. The
 * activity registers itself with RootActivityManager in onCreate and removes itself in onDestroy.
 * The static getDMSString gives other callers the same formatting without a map.
 */
package com.zalmemex.airptt.map;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.zalmemex.airptt.activity.RootActivityManager;
import com.zalmemex.airptt.client.wtConst;
import com.zalmemex.tblock.android.util.Logger;

import jp.co.nesic.skytransceiver2.R;

public class MapActivity extends FragmentActivity implements View.OnClickListener {
	Button closeButton;
	
    /**
     * These stay 0.0 when the intent has no bundle or an empty location, so the marker and camera
     * then go to 0,0.
     */
    double latitude = 0.0;
    double longitude = 0.0;
    
    /**
     * Set once by setUpMap. It stays null if the fragment returns no map, and finish then skips
     * clearing it.
     */
    private GoogleMap map;
    private UiSettings uiSettings;
    
    // Formats decimal coordinates as degrees, minutes and seconds
    private static String toDMSString(double lat, double lng) {
        int degree = 0, minute = 0;
        String  dms_lat = "", dms_lng = "";
        double second = 0;
        // South and west are negative; the hemisphere letter carries the sign.
        String latSide = lat < 0 ? "˝S " : "˝N ", lngSide = lng < 0 ? "˝W" : "˝E";
        lat = Math.abs(lat);
        lng = Math.abs(lng);
        // Worked example for latitude 37.5: degree is 37, minute is (int)(0.5*60)=30, and second
        // is (30-30)*60=0, giving "37°30´0.00˝N ". The same steps then run for longitude.
        degree = (int)lat;
        minute = (int)((lat - (double)degree) * 60);
        second = (((lat - (double)degree) * 60) - (double)minute) * 60;
        // String.format uses the default locale, so the seconds may show a comma instead of a
        // point as decimal separator.
        dms_lat = degree + "°" + minute + "´" + String.format("%.2f", second) + latSide;
        degree = (int)lng;
        minute = (int)((lng - (double)degree) * 60);
        second = (((lng - (double)degree) * 60) - (double)minute) * 60;
        dms_lng = degree + "°" + minute + "´" + String.format("%.2f", second) + lngSide;
        return dms_lat + dms_lng;
    }
    
    /**
     * The map is looked up only while the field is null, so repeated calls configure it at most
     * once.
     */
    private void setUpMap() {
        if (map == null) {
        	map = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
            if (map != null) {
            	configureMap();
            }
        }
    }
    
    /**
     * The "Me" marker and every camera move use the latitude and longitude fields. The last
     * animation ends at zoom 17 with bearing 0 and tilt 0 over the same point.
     */
    private void configureMap() {
    	uiSettings = map.getUiSettings();
    	uiSettings.setMyLocationButtonEnabled(true);
    	uiSettings.setCompassEnabled(true);
    	
    	map.setMyLocationEnabled(true);
    	
    	map.addMarker(new MarkerOptions().position(new LatLng(latitude, longitude)).title("Me"));

    	map.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(latitude, longitude)));
    	
    		map.animateCamera(CameraUpdateFactory.zoomIn());
    		map.animateCamera(CameraUpdateFactory.zoomTo(10), 2000, null);
    	CameraPosition cp = new CameraPosition.Builder().target(new LatLng(latitude, longitude)).zoom(17).bearing(0).tilt(0).build();
    	map.animateCamera(CameraUpdateFactory.newCameraPosition(cp));
    }
    
    /**
     * Splits on a comma if there is one, otherwise on "|", then parses and formats as toDMSString
     * does. A string with neither separator throws ArrayIndexOutOfBoundsException at index 1, and
     * a non-numeric part throws NumberFormatException.
     */
    public static String getDMSString(String stlocation) {
    	String strlatitude = "";
    	String strlongitude = "";
    	
    	if (stlocation.contains(",")) {
    		strlatitude = stlocation.split(",")[0];
    		strlongitude = stlocation.split(",")[1];
    	} else {
    		strlatitude = stlocation.split("\\|")[0];
    		strlongitude = stlocation.split("\\|")[1];
    	}

    	Logger.debug(wtConst.TAGS, "strlatitude = "+strlatitude+" strlongitude = "+strlongitude);
    	
        double latitude = Double.parseDouble(strlatitude);
        double longitude = Double.parseDouble(strlongitude);
        Logger.debug(wtConst.TAGS, "latitude = "+latitude+" longitude = "+longitude);
        
        return toDMSString(latitude, longitude);
    }

	/**
	 * Removes the marker and other overlays before closing. The fade is set after super.finish so
	 * that it applies to this closing transition.
	 */
	@Override
	public void finish() {
		if(map != null) {
			map.clear();
		}
		super.finish();
		overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
        case R.id.btn_close:
        	finish();
            break;
        default:
            break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.popup_map);

		TextView lockerNameTV = (TextView)findViewById(R.id.text_locker_name);
		TextView locationTV = (TextView)findViewById(R.id.text_location);
		closeButton = (Button)findViewById(R.id.btn_close);
		closeButton.setOnClickListener(this);
		
		RootActivityManager.putActivity(this);
		
		Intent intent = getIntent();
		if(intent != null) {
			Bundle bundle = intent.getBundleExtra(wtConst.BUNDLE);
			if(bundle != null) {
				String lockerName = bundle.getString("POPUP_LOCKER_NAME");
				String location = bundle.getString("POPUP_LOCKER_LOCATION");
				
				Logger.debug(wtConst.TAGS, "lockerName = "+lockerName+" location = "+location);
				lockerNameTV.setText(lockerName);
				
				// "lat,lng" or "lat|lng", as in getDMSString. An empty location leaves the
				// coordinates at 0.0 and the location label unchanged.
				if(location.length() != 0) {
					// "\\|" is escaped because split takes a regular expression. Example:
					// "35.68|139.76" gives latitude 35.68 and longitude 139.76.
					String separator = location.contains(",") ? "," : "\\|";
					String strlatitude = location.split(separator)[0];
					String strlongitude = location.split(separator)[1];
			    	Logger.debug(wtConst.TAGS, "strlatitude = "+strlatitude+" strlongitude = "+strlongitude);

			    	latitude = Double.parseDouble(strlatitude);
			        longitude = Double.parseDouble(strlongitude);


					// The text is wrapped in <u> and passed through Html.fromHtml so the label
					// shows underlined.
					String stlocation = "<u>"+toDMSString(latitude, longitude)+"</u>";
					
					locationTV.setText(Html.fromHtml(stlocation));
				}
			}
		}
		
		setUpMap();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		RootActivityManager.removeActivity(this);
	}
}
