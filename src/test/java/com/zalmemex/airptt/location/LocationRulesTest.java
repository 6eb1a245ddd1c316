/*
 * Exercises PlayerService.getCurrentSendLocationInfo, which returns the location to send with the
 * channel's updates or an empty string, under the provisioned options "ka" and "auto". The set-up
 * builds a fresh PTTLocationManager fed by Robolectric's GPS provider and records one fix; the
 * tests then move the clock and the fix and read the answer after each step. The last test checks
 * MapActivity's degrees-minutes-seconds text.
 */
package com.zalmemex.airptt.location;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import com.zalmemex.airptt.core.PTTContext;
import com.zalmemex.airptt.core.PTTContextManager;
import com.zalmemex.airptt.map.MapActivity;
import com.zalmemex.airptt.packet.StmChannelConfig;
import com.zalmemex.airptt.service.PlayerService;

import java.time.Duration;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** When a location goes out with the channel's updates ("ka" and "auto" provisioning), and how a location is shown. */
@RunWith(RobolectricTestRunner.class)
public class LocationRulesTest {
    private LocationManager lm;
    private PlayerService service;
    private PTTContext ctx;

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo gms = new PackageInfo();
        gms.packageName = "com.google.android.gms";
        // A package with the Play services name is installed and the GPS provider enabled so
        // location reads as available.
        shadowOf(app.getPackageManager()).installPackage(gms);
        lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setLocationEnabled(true);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        PTTContextManager.getInstance().create(app);
        ctx = PTTContextManager.getInstance().getCurrentPTTContext();
        StmChannelConfig config = new StmChannelConfig();
        config.provisionInfoPacket.LocationUpdate = "true";
        ctx.setStmConfig(config);
        service = Robolectric.buildService(PlayerService.class).get();
        PlayerService.isGpsOn = true;
        PlayerService.bLocationHighAccuracy = true; // the GPS provider itself is listened to
        // The manager lives in a static field; clearing it makes getInstance build one tied to
        // this test's application and location manager.
        PTTLocationManager.instance = null;
        PTTLocationManager.getInstance().create(app);
        PTTLocationManager.getInstance().connectLocation();
        fix(35.5);
    }

    private void fix(double lat) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(139.25);
        l.setTime(System.currentTimeMillis());
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(lm).simulateLocation(l);
        // Idling the main looper delivers the simulated fix to the listeners registered by
        // connectLocation before the test reads it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets this many seconds pass: on the phone's clock, and since the last location went out (wall-clock time). */
    private void later(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
        // idleFor moves only Robolectric's clock, not the wall clock, so the time of the last send
        // is shifted back by hand; zero means nothing has gone out yet and is left alone.
        if (service.locationSentTime != 0) service.locationSentTime -= seconds * 1000L;
    }

    private String sent() {
        return service.getCurrentSendLocationInfo(ctx);
    }

    @Test
    public void kaSendsOncePerIntervalAndNothingWithoutGpsOrProvisioning() {
        ctx.getStmConfig().provisionInfoPacket.LocationUpdateOption = "ka";
        assertEquals("35.5,139.25", sent());
        // Asked again at once, "ka" answers empty; 56 seconds later the same position goes out
        // again.
        assertEquals("", sent());
        later(56);
        assertEquals("35.5,139.25", sent());

        // The interval has passed here, so the empty answers below come only from GPS being off
        // and from LocationUpdate no longer being "true".
        later(56);
        PlayerService.isGpsOn = false;
        assertEquals("", sent());
        PlayerService.isGpsOn = true;
        ctx.getStmConfig().provisionInfoPacket.LocationUpdate = "";
        assertEquals("", sent());
    }

    @Test
    public void autoSendsOnlyAfterAMoveOfMoreThan500m() {
        ctx.getStmConfig().provisionInfoPacket.LocationUpdateOption = "auto";
        assertEquals("35.5,139.25", sent());
        later(56);
        // 0.003 degrees of latitude is about 0.003 × 111 km ≈ 333 m, under 500 m, so nothing goes
        // out although the interval has passed.
        fix(35.503); // about 330 m north
        assertEquals("", sent());
        later(56);
        // 0.01 degrees is about 1.1 km from 35.5, the last point sent, so the move is measured
        // from that point, not from the previous fix.
        fix(35.51); // about 1.1 km north of the last sent point
        assertEquals("35.51,139.25", sent());
    }

    @Test
    public void aLocationIsShownInDegreesMinutesSecondsFromEitherForm() {
        // The US locale fixes the decimal point in the seconds field.
        Locale.setDefault(Locale.US);
        assertEquals("35°30´0.00˝N 139°15´0.00˝E", MapActivity.getDMSString("35.5,139.25"));
        assertEquals("35°30´0.00˝N 139°15´0.00˝E", MapActivity.getDMSString("35.5|139.25"));
        // Negative values give S and W; 33.5 and 151.25 are again 30 and 15 minutes.
        assertEquals("33°30´0.00˝S 151°15´0.00˝W", MapActivity.getDMSString("-33.5,-151.25"));
    }
}
