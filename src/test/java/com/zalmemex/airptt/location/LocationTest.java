/*
 * Runs the app against a PttStandInServer whose provisioning turns GPS on, with Robolectric's
 * location manager reporting one fix. Pressing the lock button must send that fix to Bob inside
 * the lock message, and a talk from Bob carrying his own location must appear in Alice's history
 * as a location row that opens the map on Bob. Bob is a raw channel peer whose waits run the app's
 * main looper.
 */
package com.zalmemex.airptt.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalmemex.airptt.AppStart;
import com.zalmemex.airptt.activity.NewWalkieTalkie;
import com.zalmemex.airptt.client.wtConst;
import com.zalmemex.airptt.map.MapActivity;
import com.zalmemex.airptt.member.AppRun;
import com.zalmemex.airptt.member.ChannelPeer;
import com.zalmemex.airptt.popup.CommonPopup;
import com.zalmemex.airptt.service.PlayerService;
import com.zalmemex.stub.ptt.PttStandInServer;

import java.io.FileReader;
import java.io.Reader;
import java.nio.ByteBuffer;
import java.util.Properties;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import jp.co.nesic.skytransceiver2.R;

/** GPS on (as the server provisions it): the fix goes out with the lock; a history row's location opens the map. */
@RunWith(RobolectricTestRunner.class)
public class LocationTest {
    private PttStandInServer server;
    private AppStart host;
    private ChannelPeer bob;

    @Before
    public void setUp() throws Exception {
        Properties data = new Properties();
        // The server's data is the properties file under stubs with only the GPS provisioning
        // switched on.
        try (Reader in = new FileReader("stubs/pttserver/pttserver.properties")) {
            data.load(in);
        }
        data.setProperty("provision.GPS", "on");
        server = PttStandInServer.start(data, 0, 0);
        // The app's gateway port is pointed at the server's HTTP port before launch so login
        // reaches it.
        wtConst.GW_HTTP_PORT = server.httpPort();
        // the phone: Play services installed, location on
        PackageInfo gms = new PackageInfo();
        gms.packageName = "com.google.android.gms";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(gms);
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setLocationEnabled(true);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        host = AppRun.login("alice", "alice123");
        bob = new ChannelPeer(server.rtspPort(), "ch1").join("bob", "Bob");
        bob.pump = host::run;
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(35.5);
        fix.setLongitude(139.25);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(lm).simulateLocation(fix);
    }

    @After
    public void tearDown() throws Exception {
        if (bob != null) bob.close();
        server.close();
    }

    private static void touch(View v, int action) {
        // The event sits at (1, 1) inside the view, with a down time of zero.
        v.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, 1, 1, 0));
    }

    @Test
    public void theFixGoesWithTheLockAndAHistoryLocationOpensTheMap() throws Exception {
        // The flag comes from the server's provisioning; this test never sets it.
        assertTrue(PlayerService.isGpsOn);
        View ptt = NewWalkieTalkie.instance.findViewById(R.id.btn_lock);
        touch(ptt, MotionEvent.ACTION_DOWN);
        ByteBuffer locked = bob.expect(18);
        // The lock message body holds four strings; the first three are skipped and the fourth is
        // the location, latitude and longitude joined by "|".
        ChannelPeer.str(locked);
        ChannelPeer.str(locked);
        ChannelPeer.str(locked);
        assertEquals("35.5|139.25", ChannelPeer.str(locked));
        touch(ptt, MotionEvent.ACTION_UP);
        bob.expect(23);

        // Bob talks from elsewhere; Alice's history keeps his location
        bob.send(17, ChannelPeer.body("bob", "Bob", "m=audio 8008 RTP/AVP 97\r\na=rtpmap:97 speex/8000\r\n", "37.5|127.0", "", 0, 0, 0));
        // After Bob's lock carrying 37.5|127.0 he waits for 18, and for 23 after his release;
        // running the app 1.5 s after each lets the talk reach Alice's history.
        bob.expect(18);
        host.run(1500);
        bob.send(22, ChannelPeer.body("bob", "Bob", 0));
        bob.expect(23);
        host.run(1500);

        NewWalkieTalkie.instance.findViewById(R.id.layout_history).performClick();
        // The popup can show before its rows are filled, so the wait is for a row whose location
        // text is shown and non-empty.
        AppRun.await(host, () -> host.current instanceof CommonPopup && find(host.current.getWindow().getDecorView()) != null, "history row with a location");
        host.show();
        find(host.current.getWindow().getDecorView()).performClick();
        AppRun.await(host, () -> host.current instanceof MapActivity, "map screen");
        host.show();
        // The map opened from the row names Bob, the talker whose location it holds.
        assertEquals("Bob", ((TextView) host.current.findViewById(R.id.text_locker_name)).getText().toString());
    }

    /** The location text of a history row, once it shows one. */
    private static View find(View v) {
        // Depth-first, it returns the first shown text_location with text, or null, which the
        // waits above treat as not ready yet.
        if (v.getId() == R.id.text_location && v.isShown() && ((TextView) v).getText().length() > 0) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = find(((ViewGroup) v).getChildAt(i));
                if (f != null) return f;
            }
        }
        return null;
    }
}
