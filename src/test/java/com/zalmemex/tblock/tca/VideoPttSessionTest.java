package com.zalmemex.tblock.tca;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Camera;
import android.os.Looper;

import com.zalmemex.stub.lsmp.LsmpStandInServer;
import com.zalmemex.stub.media.MediaServerStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One video-PTT session between an announcer and a player, each a TCA client on its own LSMP
 * connection, driven through TCA's controllers the way VideoPTTManager drives them. TCAClient,
 * LSMPClient and SocketClient are singletons, so the player runs on a second copy of the
 * com.zalmemex classes from a class loader of its own; Android stays shared.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoPttSessionTest {
    private LsmpStandInServer lsmp;
    private MediaServerStandIn media;

    @Before
    public void setUp() throws Exception {
        Map<String, String> users = new HashMap<>();
        users.put("alice", "alice-pw");
        users.put("bob", "bob-pw");
        lsmp = new LsmpStandInServer(0, users, 55);
        lsmp.start();
        media = new MediaServerStandIn("127.0.0.1", lsmp.getPort(), 0);
        media.start();
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        // Registers camera id 0 with Robolectric as front-facing.
        ShadowCamera.addCameraInfo(0, front);
    }

    @After
    public void tearDown() throws Exception {
        // Closes the servers in the reverse of their start order.
        media.close();
        lsmp.close();
    }

    /** Loads com.zalmemex classes again (except the stand-in servers), everything else from the parent. */
    private static ClassLoader ownCopy(ClassLoader parent) throws Exception {
        // Cutting the class's resource path off its URL leaves the root it was loaded from,
        // whether a directory or a jar.
        String name = "com/zalmemex/tblock/tca/TCAClient.class";
        String url = parent.getResource(name).toString();
        return new URLClassLoader(new URL[]{new URL(url.substring(0, url.length() - name.length()))}, parent) {
            @Override
            protected Class<?> loadClass(String className, boolean resolve) throws ClassNotFoundException {
                if (!className.startsWith("com.zalmemex.") || className.startsWith("com.zalmemex.stub.")) {
                    return super.loadClass(className, resolve);
                }
                // Everything else is loaded child-first: findClass defines a fresh copy, and the
                // lock plus findLoadedClass keep one copy per name in this loader.
                synchronized (getClassLoadingLock(className)) {
                    Class<?> c = findLoadedClass(className);
                    return c != null ? c : findClass(className);
                }
            }
        };
    }

    /** One side: TCAController and TCAAVChatController of its class loader, and what their listeners heard. */
    private static final class Party {
        final ClassLoader loader;
        /**
         * Written from listener threads and read in await, so both sides synchronize on the list.
         */
        final List<Object[]> events = new ArrayList<>();
        Object controller;
        Object av;

        Party(ClassLoader loader) {
            this.loader = loader;
        }

        Object call(Object target, String method, Object... args) throws Exception {
            // Matches on name and argument count only and takes the first match in getMethods
            // order; argument types are not checked before invoke.
            for (Method m : target.getClass().getMethods()) {
                if (m.getName().equals(method) && m.getParameterCount() == args.length) {
                    try {
                        return m.invoke(target, args);
                    } catch (InvocationTargetException e) {
                        // Rethrows the target's own exception instead of the reflection wrapper.
                        throw (Exception) e.getCause();
                    }
                }
            }
            throw new NoSuchMethodException(method);
        }

        Object[] await(String name) throws InterruptedException {
            // Up to 1000 rounds of idling the main looper and sleeping 10 ms, so about 10 s plus
            // idling time.
            for (int i = 0; i < 1000; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                synchronized (events) {
                    for (Object[] e : events) {
                        if (e[0].equals(name)) {
                            // Removing the matched event lets the same name be awaited again
                            // later; events with other names stay queued.
                            events.remove(e);
                            return Arrays.copyOfRange(e, 1, e.length);
                        }
                    }
                }
                Thread.sleep(10);
            }
            throw new AssertionError(name + " never arrived; heard " + events.size() + " other events");
        }

        /** initialize, connect and authOnly as VideoPTTManager.initialize, start and onConnectionResponse do. */
        void login(int port, String user, String password) throws Exception {
            String p = "com.zalmemex.tblock.tca.controller.";
            // The interfaces come from the Party's loader, so the proxy fits that copy's
            // controllers.
            Class<?>[] listeners = {loader.loadClass(p + "listener.TCAControllerListener"),
                    loader.loadClass(p + "listener.AVChatListener"), loader.loadClass(p + "listener.RTCEventListener")};
            Object listener = Proxy.newProxyInstance(loader, listeners, (proxy, m, args) -> {
                // Object methods are answered here, so the controllers can compare, hash and print
                // the proxy without creating events.
                if (m.getDeclaringClass() == Object.class) {
                    return m.getName().equals("equals") ? proxy == args[0] : m.getName().equals("hashCode") ? System.identityHashCode(proxy) : "listener";
                }
                // Null args, from a no-argument method, give an event holding just the name.
                List<Object> e = new ArrayList<>(Arrays.asList(args == null ? new Object[0] : args));
                e.add(0, m.getName());
                synchronized (events) {
                    events.add(e.toArray());
                }
                return null;
            });
            controller = loader.loadClass(p + "TCAController").getMethod("getInstance").invoke(null);
            call(controller, "initialize", RuntimeEnvironment.getApplication(), listener, "127.0.0.1", port, false, "YOUR_TCA_AGENT_KEY");
            call(controller, "setUserPwdEncrypt", true);
            av = loader.loadClass(p + "TCAAVChatController").getMethod("getInstance").invoke(null);
            call(av, "setAVChatListener", listener);
            call(av, "setRtcEventListener", listener);
            call(controller, "connect", "app", "1.0", "", "", null, 0);
            // A null first argument in the response is taken as success.
            assertNull(await("onConnectionResponse")[0]);
            // with setUserPwdEncrypt(true) the password goes in already digested, as the app keeps it
            Object client = loader.loadClass("com.zalmemex.tblock.tca.TCAClient").getMethod("getInstance").invoke(null);
            call(controller, "auth", user, call(client, "makeEncryptionPassWord", password), null, 0);
            assertNull(await("onAuthRespons")[0]);
        }

        /** startVideoPTTView: the announcer shows its camera, the player the remote video. */
        boolean view(boolean announcer) throws Exception {
            call(av, "setOrientation", 1);
            call(av, "setCameraType", 1);
            call(av, "setAudioEnable", false);
            // Loaded through the Party's loader, but org.webrtc lies outside com.zalmemex, so both
            // parties get the parent's class.
            Object renderer = loader.loadClass("org.webrtc.SurfaceViewRenderer").getConstructor(Context.class)
                    .newInstance(RuntimeEnvironment.getApplication());
            // The announcer passes the renderer as the second argument and the player as the
            // third; the other slot stays null.
            return (Boolean) (announcer ? call(av, "setVideoView", "0", renderer, null) : call(av, "setVideoView", "0", null, renderer));
        }
    }

    @Test
    public void announcerAndPlayerMeetAndALeaveEndsItOnBothSides() throws Exception {
        // Thread count before either side starts, used as the baseline for the final check.
        long loopers = loopers();
        Party announcer = new Party(getClass().getClassLoader());
        // Both loaders share a parent, so the parties differ only in com.zalmemex classes outside
        // the stubs.
        Party player = new Party(ownCopy(getClass().getClassLoader()));
        announcer.login(media.getPort(), "alice", "alice-pw");
        player.login(media.getPort(), "bob", "bob-pw");

        // the announcer opens a send-only room and offers its camera to the media server
        announcer.call(announcer.av, "inviteChat", 11, "", null, 0);
        // The response's second argument is the room id that both sides then use to view and
        // leave.
        Object[] invited = announcer.await("onInviteChatResponse");
        assertNull(invited[0]);
        String room = (String) invited[1];
        assertTrue(announcer.view(true));
        announcer.await("onLocalStreamConnected");

        // the player joins the room the channel's start notice names, and receives the video
        player.call(player.av, "acceptChat", room, 11, null, 0);
        assertNull(player.await("onAcceptChatResponse")[0]);
        // The second argument of onChatInviteAccepted is the user who joined.
        assertEquals("bob", announcer.await("onChatInviteAccepted")[1]);
        assertTrue(player.view(false));
        player.await("onRemoteStreamAdded");
        player.await("onRemoteStreamConnected");
        // getStats(false) is true while both sides are in the room and false on each side after it
        // leaves.
        assertTrue((Boolean) player.call(player.av, "getStats", false));

        // the announcer leaves; the player hears it and leaves too (VideoPTTManager.onChatLeaved)
        announcer.call(announcer.av, "leaveChat", room, 11, null, 0);
        assertNull(announcer.await("onLeaveChatResponse")[0]);
        Object[] left = player.await("onChatLeaved");
        // onChatLeaved gives the room first, then the user who left.
        assertEquals(room, left[0]);
        assertEquals("alice", left[1]);
        player.call(player.av, "leaveChat", room, 11, null, 0);
        assertNull(player.await("onLeaveChatResponse")[0]);
        assertFalse((Boolean) announcer.call(announcer.av, "getStats", false));
        assertFalse((Boolean) player.call(player.av, "getStats", false));
        // each side's controller and peer stop their looper threads once closed
        for (int i = 0; i < 300 && loopers() > loopers; i++) Thread.sleep(10);
        // The preceding loop waits up to about 3 s for the count to fall back; equality is then
        // required.
        assertEquals(loopers, loopers());
    }

    private static long loopers() {
        // Counts live threads by exact name across the whole JVM, so threads from both loaders are
        // counted together.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().equals("LooperExecutor")).count();
    }
}
