package com.zalmemex.lookietalkie.lsmp.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;

import com.zalmemex.lookietalkie.lsmp.client.old.PacketDispatcher;
import com.zalmemex.lookietalkie.lsmp.client.old.SocketClient;
import com.zalmemex.stub.lsmp.LsmpStandInServer;
import com.zalmemex.stub.lsmp.LsmpStandInServer.Frame;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.lang.reflect.Proxy;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/** LSMPClient driven the way TCAClient drives it, against the LSMP stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class LsmpClientTest {
    /**
     * Every read and write of this list here locks the list itself.
     */
    private final List<Object[]> events = new ArrayList<>();
    private final LSMPClientEvent recorder = (LSMPClientEvent) Proxy.newProxyInstance(
            LSMPClientEvent.class.getClassLoader(), new Class<?>[]{LSMPClientEvent.class}, (p, m, args) -> {
                // A callback with no arguments gets args == null; this becomes an empty list, so
                // the entry holds just the name.
                List<Object> e = new ArrayList<>(Arrays.asList(args == null ? new Object[0] : args));
                e.add(0, m.getName());
                synchronized (events) { events.add(e.toArray()); }
                return null;
            });
    private LsmpStandInServer server;
    private LSMPClient client;

    @Before
    public void setUp() throws Exception {
        Map<String, String> users = new HashMap<>();
        users.put("alice", "alice-pw");
        users.put("bob", "bob-pw");
        // Port 0 chooses a free port, read back with getPort; the map holds the two accounts the
        // tests log in with.
        server = new LsmpStandInServer(0, users, 55);
        server.start();
    }

    @After
    public void tearDown() throws Exception {
        // The socket client is a process-wide singleton; closing it here keeps one test's
        // connection out of the next test.
        SocketClient.getInstance().closeSocket();
        server.close();
    }

    /** Returns the arguments (after the connection id) of the next callback with that name. */
    private Object[] await(String name) throws InterruptedException {
        // Up to 2000 rounds of looper idling plus a 10 ms sleep, about 20 s, before failing with a
        // list of every event still waiting.
        for (int i = 0; i < 2000; i++) {
            // Under Robolectric, callbacks posted to the main looper run only when it is idled, so
            // each round runs them before checking.
            shadowOf(Looper.getMainLooper()).idle();
            synchronized (events) {
                for (Object[] e : events) {
                    if (e[0].equals(name)) {
                        events.remove(e);
                        // Drops only the name, so index 0 is the callback's first argument; remove
                        // takes out just this entry.
                        return Arrays.copyOfRange(e, 1, e.length);
                    }
                }
            }
            Thread.sleep(10);
        }
        throw new AssertionError(name + " never arrived; got " + events.size() + " other events" + events.stream().map(e -> Arrays.toString(e)).collect(java.util.stream.Collectors.toList()));
    }

    /** initialize + connect as TCAClient.initialize/connect do, then authOnly as VideoPTTManager does. */
    private void login(String user, String password) throws InterruptedException {
        login(server.getPort(), user, password);
    }

    private void login(int port, String user, String password) throws InterruptedException {
        InitializationObject init = new InitializationObject();
        init.setClientEvent(recorder);
        init.setContext(RuntimeEnvironment.getApplication());
        init.setLsmpServerAddress("127.0.0.1");
        init.setLsmpServerPort(port);
        init.setSocketSecurity(false);
        client = LSMPClient.getInstance();
        client.initialize(init);
        // The one non-empty argument, "1", comes back as the first field of onConnectResponse,
        // which is checked next.
        client.connect("", "", "1", "", "", null, 0, 0);
        Object[] connected = await("onConnectResponse");
        assertEquals("1", connected[0]);
        assertEquals("55", connected[3]);
        // Turned on before authOnly, so the password is sent in its encrypted form.
        client.setUserPwdEncrypt(true);
        // The auth result is not awaited here; each caller waits for either onAuthOnlyResponse or
        // onError.
        client.authOnly(user, client.makeEncryptionPassWord(password), null, 0, 0);
    }

    @Test
    public void connectsAndAuthenticates() throws Exception {
        login("alice", "alice-pw");
        Object[] auth = await("onAuthOnlyResponse");
        assertEquals("alice", auth[1]);
        assertNotNull(auth[2]);
        assertEquals(3, SocketClient.getInstance().getState());
        // a location rides on the next keep-alive and leaves the session key alone
        String sessionKey = client.getSessionId();
        client.setGeoLocation(37.5, 127.0);
        assertEquals(sessionKey, client.getSessionId());
    }

    @Test
    public void aRequestSentWhileTheFirstKeepAliveAwaitsItsReplyStillGoesOut() throws Exception {
        // A hand-written server on a free port, so the test decides which requests get a reply.
        try (ServerSocket slow = new ServerSocket(0)) {
            Thread answers = new Thread(() -> {
                try (Socket s = slow.accept()) {
                    // The loop ends when Frame.read returns null, at the end of the client's
                    // stream.
                    for (Frame f; (f = Frame.read(s.getInputStream())) != null; ) {
                        // The connect reply carries a provision list and the session key S1; the
                        // auth reply repeats the request's second string.
                        if (f.command == 1) s.getOutputStream().write(reply(f, "<provisionList><provision><key>keepAliveInterval</key>"
                                + "<value>55</value></provision></provisionList>", "", "", "S1", "55", ""));
                        if (f.command == 5) s.getOutputStream().write(reply(f, "S1", f.get(1), "A1"));
                        if (f.command == 70) s.getOutputStream().write(reply(f, "S1", "[]")); // the ping stays unanswered
                    }
                } catch (Exception e) {
                    // An error here only ends this thread; the test then fails when await times
                    // out.
                    throw new RuntimeException(e);
                }
            });
            answers.start();
            login(slow.getLocalPort(), "alice", "alice-pw");
            await("onAuthOnlyResponse");
            Thread.sleep(200); // the first keep-alive, sent at the auth reply, is out
            // Sent while a keep-alive is still waiting for an answer that never comes; the profile
            // reply must still arrive.
            client.getUserProfile("alice", null, 0, 0);
            assertEquals("[]", await("onGetUserProfileResponse")[1]);
        }
    }

    private static byte[] reply(Frame request, String... strings) {
        // Type 2 marks a reply, which exchange also checks for; the last fields are empty.
        return new Frame(request.command, (byte) 2, Arrays.asList(strings), (byte) 0, null).toBytes();
    }

    @Test
    public void wrongPasswordReachesOnErrorWithItsCode() throws Exception {
        login("alice", "wrong");
        Object[] error = await("onError");
        // error[1] is the error code, and error[3] holds a Bundle whose commandId is 5, the same
        // command loginRaw uses for its second step.
        assertEquals(LsmpStandInServer.E_AUTH, error[1]);
        assertEquals(5, ((Bundle) error[3]).getInt("commandId"));
    }

    @Test
    public void twoClientsMeetInChatRoomAndCustomMessageReachesTheOther() throws Exception {
        login("alice", "alice-pw");
        await("onAuthOnlyResponse");
        try (Socket bob = new Socket("127.0.0.1", server.getPort())) {
            // Bob works with raw frames, so each of his steps is a request followed by a blocking
            // read of its reply.
            String key = loginRaw(bob);

            client.inviteChat(10, "bob", false, "", null, 0, 0);
            Object[] invited = await("onInviteChatResponse");
            assertEquals(10, invited[2]);
            String chatId = (String) invited[1];
            // Alice's invite reaches Bob unasked as command -127; strings 1 to 3 are the chat id,
            // the chat kind and the inviter.
            Frame invite = Frame.read(bob.getInputStream());
            assertEquals(-127, invite.command);
            assertEquals(Arrays.asList(chatId, "video_one2one", "alice"), invite.strings.subList(1, 4));

            // Bob answers with command 51 for this chat, and Alice then gets onChatInviteAccepted.
            exchange(bob, 51, null, key, chatId, "video_one2one");
            Object[] accepted = await("onChatInviteAccepted");
            assertEquals(Arrays.asList(chatId, "bob"), Arrays.asList(accepted[1], accepted[2]));
            assertEquals(2, accepted[10]); // wifi

            byte[] sdp = "{\"event\":{\"api\":\"iceCandidate\"}}".getBytes(StandardCharsets.UTF_8);
            // Command -12 carries the payload in the TLV part, not as a string, sent to alice
            // under the name initialt.av; it must arrive byte for byte.
            exchange(bob, -12, sdp, key, "alice", "initialt.av");
            Object[] custom = await("onCustomMessageReceived");
            assertEquals(Arrays.asList("bob", "initialt.av"), Arrays.asList(custom[1], custom[2]));
            assertArrayEquals(sdp, (byte[]) custom[3]);
        }
        // Bob's socket closes at the end of the try-with-resources block, and the server reports
        // him as leaving.
        Object[] left = await("onChatLeaved");
        assertEquals("bob", left[2]);
        assertEquals(2, left[6]); // dropped connection = offline
    }

    @Test
    public void chatMessageAndItsReadAcknowledgementPassBetweenTwoClients() throws Exception {
        login("alice", "alice-pw");
        await("onAuthOnlyResponse");
        try (Socket bob = new Socket("127.0.0.1", server.getPort())) {
            String key = loginRaw(bob);
            client.inviteChat(1, "bob", false, "", null, 0, 0);
            String chatId = (String) await("onInviteChatResponse")[1];
            assertEquals(-127, Frame.read(bob.getInputStream()).command);
            exchange(bob, 51, null, key, chatId, "text");

            client.sendChatMessage("hello", 1, "", "", 1, chatId, "", "greeting", null, 0, 0);
            Object[] sent = await("onSendChatMessageResponse");
            String messageId = (String) sent[2];
            assertEquals(Arrays.asList(chatId, "1", "1"), Arrays.asList(sent[1], sent[4], sent[5])); // unread, seq
            Frame message = Frame.read(bob.getInputStream());
            assertEquals(-122, message.command);
            assertEquals(Arrays.asList(chatId, "alice", "greeting"), message.strings.subList(1, 4));
            // Strings 6 to 8 of the delivered message are the kind, the id from Alice's reply, and
            // the text.
            assertEquals(Arrays.asList("text", messageId, "hello"), message.strings.subList(6, 9));

            // Bob acknowledges with command 34 and the message id; Alice's callback repeats the
            // chat, the reader and the id.
            exchange(bob, 34, null, key, chatId, messageId);
            Object[] read = await("onMessageReadCompleted");
            assertEquals(Arrays.asList(chatId, "bob", messageId), Arrays.asList(read[1], read[2], read[3]));
        }
    }

    @Test
    public void contactGroupAndContactAreListedUntilDeleted() throws Exception {
        login("alice", "alice-pw");
        await("onAuthOnlyResponse");
        client.addContactGroup("friends", null, 0, 0);
        // Each add waits for its reply before the next one, because addContact needs the group id
        // from this reply.
        String groupId = (String) await("onAddContactGroupResponse")[1];
        client.addContact("bob", "Bobby", groupId, null, 0, 0);
        await("onAddContactResponse");
        client.getContactGroupList(null, 0, 0);
        // Lists come back as JSON text and are compared as whole strings, so field order and
        // spacing matter.
        assertEquals("[{\"groupId\":\"" + groupId + "\",\"groupName\":\"friends\"}]",
                await("onGetContactGroupListResponse")[1]);
        client.getContactList(null, 0, 0);
        assertEquals("[{\"userId\":\"bob\",\"nickName\":\"Bobby\",\"groupIds\":\"" + groupId + "\"}]",
                await("onGetContactListResponse")[1]);

        // The contact is deleted before its group; after both deletions, both lists must be the
        // empty array.
        client.deleteContact("bob", null, 0, 0);
        await("onDeleteContactResponse");
        client.delContactGroup(groupId, null, 0, 0);
        await("onDeleteContactGroupResponse");
        client.getContactGroupList(null, 0, 0);
        assertEquals("[]", await("onGetContactGroupListResponse")[1]);
        client.getContactList(null, 0, 0);
        assertEquals("[]", await("onGetContactListResponse")[1]);
    }

    @Test
    public void updatedProfileIsReadBack() throws Exception {
        login("alice", "alice-pw");
        await("onAuthOnlyResponse");
        client.updateUserProfile("nick=Al", null, 0, 0);
        await("onUpdateUserProfileResponse");
        client.getUserProfile("alice", null, 0, 0);
        assertEquals("[{\"userId\":\"alice\",\"profile\":\"nick=Al\"}]", await("onGetUserProfileResponse")[1]);
    }

    @Test
    public void uploadedFileDownloadsWithEqualBytes() throws Exception {
        login("alice", "alice-pw");
        await("onAuthOnlyResponse");
        // From here on, Robolectric reports external storage as mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File dir = RuntimeEnvironment.getApplication().getFilesDir();
        // 600,000 random bytes from a fixed seed, so every run uses the same content.
        byte[] bytes = new byte[600_000];
        new Random(7).nextBytes(bytes);
        File in = new File(dir, "in.bin");
        Files.write(in.toPath(), bytes);

        client.uploadFile(1, in.getPath(), "up-1", "", "", "");
        Object[] uploaded = await("onUploadFileCompleted");
        assertEquals(String.valueOf(bytes.length), uploaded[7]); // the server's last reply field, as sent
        // uploaded[6], taken from the upload reply, is how the download names the file.
        client.downloadFile(1, dir + "/out.bin", "down-1", (String) uploaded[6], "", "");
        await("onDownloadFileCompleted");
        assertArrayEquals(bytes, Files.readAllBytes(new File(dir, "out.bin").toPath()));
    }

    /** Connects and authenticates bob on a raw socket; returns his session key. */
    private static String loginRaw(Socket bob) throws Exception {
        // Index 3 of the first reply, its fourth string, is Bob's session key; the other request
        // strings are fixed values.
        String key = exchange(bob, 1, null, "bob", "", "android_15", "", "", "wifi", "", "", "", "", "2.26", "bob", "2").get(3);
        // The proof is md5Hex of the key joined to md5Hex of the password; for example, key K
        // gives md5Hex("K" + md5Hex("bob-pw")).
        exchange(bob, 5, null, key, "bob", md5(key + md5("bob-pw")));
        return key;
    }

    private static List<String> exchange(Socket s, int command, byte[] tlv, String... strings) throws Exception {
        // Requests go out as type 1 with 0x63 passed as it is; the reply must have the same
        // command and type 2, or the test fails here.
        s.getOutputStream().write(new Frame((byte) command, (byte) 1, Arrays.asList(strings), (byte) 0x63, tlv).toBytes());
        Frame reply = Frame.read(s.getInputStream());
        assertEquals(command, reply.command);
        assertEquals(2, reply.type);
        return reply.strings;
    }

    private static String md5(String s) {
        // Uses the client's own hex MD5, so Bob's proof is hashed the same way as the client's.
        return EventDispatcher.md5Hex(s);
    }

    // ---- codec and dispatch rules ----

    private void inject(PacketDispatcher codecs, int command, int type, String... strings) {
        // Feeds the bytes straight to the dispatcher with no socket, then idles the looper so the
        // posted callback runs.
        codecs.depacketize(ByteBuffer.wrap(new Frame((byte) command, (byte) type, Arrays.asList(strings), (byte) 0, null).toBytes()));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void everyCodecDispatchesUnderItsCommandByte() throws Exception {
        Handler handler = new EventDispatcher().init(recorder);
        PacketDispatcher codecs = new PacketDispatcher(handler);
        int reported = 0;
        // Tries every signed byte value; a command that produces any event must produce onError
        // carrying that same command id.
        for (int command = -128; command < 128; command++) {
            // The same frame, type -103 with code E1, is fed for every command.
            inject(codecs, command, -103, "E1", "failed", "");
            synchronized (events) {
                if (!events.isEmpty()) {
                    assertEquals("onError", events.get(0)[0]);
                    // Raw entries keep the name at index 0, so the Bundle is at index 4 here but
                    // at 3 in what await returns.
                    assertEquals(command, ((Bundle) events.get(0)[4]).getInt("commandId"));
                    // Cleared so the next command starts with an empty list.
                    events.clear();
                    reported++;
                }
            }
        }
        assertEquals(59, reported); // every registered codec, -13 included
    }

    @Test
    public void repliesReachTheirOwnCallbacks() throws Exception {
        PacketDispatcher codecs = new PacketDispatcher(new EventDispatcher().init(recorder));
        // The replies to commands 64 and 65 each go to their own callback, carrying the second
        // string.
        inject(codecs, 64, 2, "k", "chat-64");
        assertEquals("chat-64", await("onInviteAddChatResponse")[1]);
        inject(codecs, 65, 2, "k", "chat-65");
        assertEquals("chat-65", await("onEnterChatRoomResponse")[1]);
        // connect reply: the session key is kept; a non-empty auth error code is an error
        inject(codecs, 1, 2, "", "srv", "2.26", "KEY1", "30", "");
        Object[] connected = await("onConnectResponse");
        assertEquals(Arrays.asList("srv", "2.26", "30"), Arrays.asList(connected[1], connected[2], connected[3]));
        // Read from the singleton socket client after only the injected reply.
        assertEquals("KEY1", SocketClient.getInstance().getSessionKey());
        // The same reply with E77 in the last field must come out as onError for command 1, and no
        // connect callback may follow.
        inject(codecs, 1, 2, "", "srv", "2.26", "KEY2", "30", "E77");
        Object[] error = await("onError");
        assertEquals("E77", error[1]);
        assertEquals(1, ((Bundle) error[3]).getInt("commandId"));
        // Checked without waiting, because inject has already idled the looper.
        assertNull(findEvent("onConnectResponse"));
    }

    /**
     * Unlike await, this returns the whole entry and leaves it in the list.
     */
    private Object[] findEvent(String name) {
        synchronized (events) {
            for (Object[] e : events) if (e[0].equals(name)) return e;
        }
        return null;
    }
}
