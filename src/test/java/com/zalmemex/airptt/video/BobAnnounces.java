package com.zalmemex.airptt.video;

import static org.junit.Assert.assertNull;

import android.content.Context;
import android.hardware.Camera;

import com.zalmemex.airptt.AppStart;
import com.zalmemex.airptt.client.wtConst;
import com.zalmemex.airptt.member.AppRun;
import com.zalmemex.airptt.member.ChannelPeer;
import com.zalmemex.stub.lsmp.LsmpStandInServer;
import com.zalmemex.stub.media.MediaServerStandIn;
import com.zalmemex.stub.ptt.PttStandInServer;

import java.io.FileReader;
import java.io.Reader;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;

/**
 * Alice's app on channel "Team" with video PTT provisioned (LSMP and media-server stand-ins), and Bob
 * beside her: a raw PTT member, and a TCA client of his own (a second copy of the TCA classes, which
 * are singletons) to announce video with.
 */
abstract class BobAnnounces {
    LsmpStandInServer lsmp;
    MediaServerStandIn media;
    PttStandInServer server;
    AppStart host;
    ChannelPeer bob;
    /**
     * Each element is one callback: the method name at index 0, then its arguments. The proxy in
     * signIn fills it, and await empties it.
     */
    final BlockingQueue<Object[]> announcer = new LinkedBlockingQueue<>();

    @Before
    public void setUp() throws Exception {
        Map<String, String> users = new HashMap<>();
        users.put("alice", "alice123");
        users.put("bob", "bob123");
        lsmp = new LsmpStandInServer(0, users, 55);
        lsmp.start();
        media = new MediaServerStandIn("127.0.0.1", lsmp.getPort(), 0);
        media.start();
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        // Registers a front-facing camera 0 with Robolectric.
        ShadowCamera.addCameraInfo(0, front);
        Properties data = new Properties();
        try (Reader in = new FileReader("stubs/pttserver/pttserver.properties")) {
            data.load(in);
        }
        data.setProperty("provision.VideoPTT", "lsmp://127.0.0.1:" + media.getPort());
        server = PttStandInServer.start(data, 0, 0);
        wtConst.GW_HTTP_PORT = server.httpPort();
        host = AppRun.login("alice", "alice123");
        bob = new ChannelPeer(server.rtspPort(), "ch1").join("bob", "Bob");
        // Alice's app keeps running while Bob waits for messages.
        bob.pump = host::run;
    }

    @After
    public void tearDown() throws Exception {
        // bob is null if setUp failed before Bob joined.
        if (bob != null) bob.close();
        server.close();
        media.close();
        lsmp.close();
    }

    /** Bob's TCA connects and signs in (authOnly) as VideoPTTManager does; returns its AV chat controller. */
    Object signIn() throws Exception {
        ClassLoader own = ownCopy(getClass().getClassLoader());
        String p = "com.zalmemex.tblock.tca.controller.";
        // One proxy answers all three listener interfaces. They are loaded from own, so their
        // types match the parameters of the copied controller classes that receive the proxy.
        Object listener = Proxy.newProxyInstance(own, new Class<?>[] {own.loadClass(p + "listener.TCAControllerListener"),
                own.loadClass(p + "listener.AVChatListener"), own.loadClass(p + "listener.RTCEventListener")}, (proxy, m, args) -> {
                    // Object methods get fixed answers: equals by identity, a constant hash code,
                    // and "bob" for toString. None of these is recorded as an event.
                    if (m.getDeclaringClass() == Object.class) return m.getName().equals("equals") ? proxy == args[0] : m.getName().equals("hashCode") ? 1 : "bob";
                    // Every other callback is stored as [name, args...] and returns null.
                    Object[] e = new Object[1 + (args == null ? 0 : args.length)];
                    e[0] = m.getName();
                    if (args != null) System.arraycopy(args, 0, e, 1, args.length);
                    announcer.add(e);
                    return null;
                });
        // getInstance on the copied class returns Bob's own controller, separate from the app's
        // singleton.
        Object tca = own.loadClass(p + "TCAController").getMethod("getInstance").invoke(null);
        call(tca, "initialize", RuntimeEnvironment.getApplication(), listener, "127.0.0.1", media.getPort(), false, "YOUR_TCA_AGENT_KEY");
        call(tca, "setUserPwdEncrypt", true);
        Object av = own.loadClass(p + "TCAAVChatController").getMethod("getInstance").invoke(null);
        call(av, "setAVChatListener", listener);
        call(av, "setRtcEventListener", listener);
        call(tca, "connect", "app", "1.0", "", "", null, 0);
        // Index 1 is the first argument of the callback; the test requires it to be null.
        assertNull(await("onConnectionResponse")[1]);
        Object client = own.loadClass("com.zalmemex.tblock.tca.TCAClient").getMethod("getInstance").invoke(null);
        // The copied TCAClient encrypts the password, matching setUserPwdEncrypt(true) above.
        call(tca, "auth", "bob", call(client, "makeEncryptionPassWord", "bob123"), null, 0);
        assertNull(await("onAuthRespons")[1]);
        return av;
    }

    /** Bob opens a send-only room and puts his camera on it, as VideoPTTManager does for an announcer; returns the room. */
    String announce() throws Exception {
        Object av = signIn();
        ClassLoader own = av.getClass().getClassLoader();
        call(av, "inviteChat", 11, "", null, 0);
        // Element 2 of the response is the room id, which announce returns and the tests pass to
        // notice.
        String room = (String) await("onInviteChatResponse")[2];
        call(av, "setOrientation", 1);
        call(av, "setCameraType", 1);
        call(av, "setAudioEnable", false);
        // org.webrtc is outside the copied prefix, so this loads the shared renderer class. The
        // await below blocks until onLocalStreamConnected arrives.
        call(av, "setVideoView", "0", own.loadClass("org.webrtc.SurfaceViewRenderer").getConstructor(Context.class)
                .newInstance(RuntimeEnvironment.getApplication()), null);
        await("onLocalStreamConnected");
        return room;
    }

    /** A video-PTT notice on the PTT channel, as PTTPlayer sends it: custom 0xA0, sub 0x10 start or 0x12 stop. */
    void notice(int sub, String room) throws Exception {
        // Builds Bob's body with the room and copies it one byte later, so the sub code comes
        // first; for example, 0x10 becomes byte 16 at index 0.
        byte[] notice = ChannelPeer.body("bob", "Bob", room);
        byte[] body = new byte[notice.length + 1];
        body[0] = (byte) sub;
        System.arraycopy(notice, 0, body, 1, notice.length);
        bob.send(0xA0, body);
    }

    /** The next event Bob's TCA heard by this name (its arguments after the name), the app running meanwhile. */
    Object[] await(String name) throws Exception {
        // Gives up after 20 s of wall time, running the app for 100 ms each round so its replies
        // to Bob's TCA can arrive.
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            // Scans the whole queue, not just its head, so events with other names stay for later
            // awaits; only the first match is removed.
            for (Object[] e : announcer) {
                if (e[0].equals(name)) {
                    announcer.remove(e);
                    return e;
                }
            }
            host.run(100);
        }
        throw new AssertionError(name + " never arrived");
    }

    static Object call(Object target, String method, Object... args) throws Exception {
        // Takes the first public method with this name and argument count. Overloads with the same
        // count are not told apart, and a wrong argument type shows up as an error from invoke.
        for (Method m : target.getClass().getMethods()) {
            if (m.getName().equals(method) && m.getParameterCount() == args.length) return m.invoke(target, args);
        }
        throw new NoSuchMethodException(method);
    }

    /** The com.zalmemex classes loaded again (except the stand-ins), everything else shared. */
    private static ClassLoader ownCopy(ClassLoader parent) throws Exception {
        String name = "com/zalmemex/tblock/tca/TCAClient.class";
        // Cutting the class path off the end of a known class's URL gives the root of TCAClient's
        // code location; for example, file:/x/classes/com/zalmemex/tblock/tca/TCAClient.class
        // becomes file:/x/classes/.
        String url = parent.getResource(name).toString();
        // The parent stays the test's loader, so every class that is not defined again here is
        // shared.
        return new URLClassLoader(new URL[] {new URL(url.substring(0, url.length() - name.length()))}, parent) {
            @Override
            protected Class<?> loadClass(String className, boolean resolve) throws ClassNotFoundException {
                if (!className.startsWith("com.zalmemex.") || className.startsWith("com.zalmemex.stub.")) {
                    return super.loadClass(className, resolve);
                }
                // Holding the per-name lock and checking findLoadedClass first stops a second
                // request for the same name from defining the class twice, which would throw
                // LinkageError.
                synchronized (getClassLoadingLock(className)) {
                    Class<?> c = findLoadedClass(className);
                    return c != null ? c : findClass(className);
                }
            }
        };
    }
}
