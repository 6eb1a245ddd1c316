package com.zalmemex.airptt.ptt;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.zalmemex.airptt.AppStart;
import com.zalmemex.airptt.client.wtConst;
import com.zalmemex.stub.ptt.PttStandInServer;

import org.junit.After;
import org.junit.Before;
import org.robolectric.shadows.ShadowAudioRecord;

import java.io.Reader;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Properties;

import jp.co.nesic.skytransceiver2.R;

/** Alice logged in through the app on channel "Team" of the stand-in server, Bob a raw member beside her. */
abstract class AliceOnTeam {
    PttStandInServer server;
    AppStart host;
    Peer bob;

    @Before
    public void startApp() throws Exception {
        Properties data = new Properties();
        try (Reader r = Files.newBufferedReader(Paths.get("stubs/pttserver/pttserver.properties"))) {
            data.load(r);
        }
        data.setProperty("channel.ch1.recordable", "true"); // Team keeps its talk in the history
        data(data);
        server = PttStandInServer.start(data, 0, 0);
        wtConst.GW_HTTP_PORT = server.httpPort();
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            long n;

            @Override
            public int readInByteArray(byte[] b, int off, int len, boolean blocking) {
                // the microphone: a 500 Hz tone at 8 kHz, in real time
                for (int i = off; i + 1 < off + len; i += 2, n++) {
                    int s = (int) (6000 * Math.sin(2 * Math.PI * 500 * n / 8000));
                    b[i] = (byte) s;
                    b[i + 1] = (byte) (s >> 8);
                }
                try {
                    Thread.sleep(len / 16);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt(); // a blocking read is not cut short by an interrupt
                }
                return len;
            }
        });
        host = new AppStart();
        host.launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        host.login("alice", "alice123", "127.0.0.1");
        bob = new Peer(server.rtspPort(), "ch1", "bob", "Bob");
        // the app joins the channel in its own time: until then Bob sees no second member
        boolean together = false;
        for (int i = 0; i < 60 && !together; i++) {
            host.run(250);
            for (ByteBuffer joined; !together && (joined = bob.next(99, 0)) != null; ) {
                String id = Peer.str(joined);
                Peer.str(joined); // name
                together = id.equals("alice") || joined.getInt() >= 2;
            }
        }
        assertTrue("Alice is not on the channel", together);
        host.run(500);
    }

    /** Bob takes the floor, talks for about millis while the app runs, and gives the floor back. */
    void bobTalks(long millis) throws Exception {
        bob.lock();
        host.run(700);
        Thread talk = new Thread(() -> {
            try {
                bob.speak(millis);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        talk.start();
        host.run(millis + 200);
        talk.join();
        bob.unlock();
        host.run(1500);
    }

    /** Changes the stand-in's data before it starts. */
    void data(Properties data) {
    }

    @After
    public void stopApp() throws Exception {
        bob.close();
        server.close();
        ShadowAudioRecord.clearSource();
    }

    ImageButton ptt() {
        return host.current.findViewById(R.id.btn_lock);
    }

    /** Touches the PTT button: MotionEvent.ACTION_DOWN or ACTION_UP. */
    void touch(int action) throws Exception {
        ptt().dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 10, 10, 0));
        host.run(1500);
    }

    /** The visible text of the front screen. */
    String screenText() {
        StringBuilder s = new StringBuilder();
        collect(host.current.getWindow().getDecorView(), s);
        return s.toString();
    }

    private static void collect(View v, StringBuilder s) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView) s.append('[').append(((TextView) v).getText()).append(']');
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), s);
        }
    }

    int pttImage() {
        return shadowOf(ptt().getDrawable()).getCreatedFromResId();
    }
}
