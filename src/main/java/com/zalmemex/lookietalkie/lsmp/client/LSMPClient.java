package com.zalmemex.lookietalkie.lsmp.client;

import android.content.Context;
import android.os.Build;
import android.os.Handler;

import com.zalmemex.lookietalkie.lsmp.client.old.SocketClient;
import com.zalmemex.lookietalkie.lsmp.client.old.packet.RingPacket;
import com.zalmemex.lookietalkie.lsmp.client.old.packet.InviteChatPacket;
import com.zalmemex.lookietalkie.lsmp.client.old.packet.SendChatMessagePacket;
import com.zalmemex.lookietalkie.lsmp.client.old.packet.SearchUserPacket;
import com.zalmemex.lookietalkie.lsmp.client.old.packet.CustomStringDataPacket;
import com.zalmemex.lookietalkie.lsmp.client.old.packet.SendC2SCustomMessagePacket;
import com.zalmemex.lookietalkie.lsmp.client.old.packet.ExpireAuthKeyPacket;
import com.zalmemex.lookietalkie.lsmp.client.old.packet.GetChatRoomListPacket;
import com.zalmemex.lookietalkie.lsmp.client.old.packet.DisconnectPacket;
import com.zalmemex.lookietalkie.lsmp.client.old.packet.MessageReadCompletePacket;
import com.zalmemex.lookietalkie.lsmp.client.old.packet.GetContactGroupListPacket;
import com.zalmemex.lookietalkie.lsmp.client.old.packet.InviteAddPacket;
import com.zalmemex.lookietalkie.lsmp.client.old.packet.LsmpPacket;
import com.zalmemex.lookietalkie.lsmp.client.old.packet.GetContactListPacket;
import com.zalmemex.lookietalkie.lsmp.client.old.packet.AddContactPacket;
import com.zalmemex.lookietalkie.lsmp.client.old.packet.LeaveChatPacket;
import com.zalmemex.lookietalkie.lsmp.client.old.packet.AckChatMessageReceivedPacket;
import com.zalmemex.lookietalkie.lsmp.client.old.packet.SendCustomMessagePacket;
import com.zalmemex.lookietalkie.lsmp.client.old.packet.AcceptChatPacket;
import com.zalmemex.lookietalkie.lsmp.client.old.packet.ConnectPacket;
import com.zalmemex.lookietalkie.lsmp.client.old.packet.AuthPacket;
import com.zalmemex.lookietalkie.lsmp.client.old.packet.GetUserProfilePacket;
import com.zalmemex.lookietalkie.lsmp.client.old.packet.UpdateContactGroupPacket;
import com.zalmemex.lookietalkie.lsmp.client.old.packet.GetChatMemberListPacket;
import com.zalmemex.lookietalkie.lsmp.client.old.packet.DeleteContactGroupPacket;
import com.zalmemex.lookietalkie.lsmp.client.old.packet.AckNotificationMessagePacket;
import com.zalmemex.lookietalkie.lsmp.client.old.packet.SetPushTokenPacket;
import com.zalmemex.lookietalkie.lsmp.client.old.packet.UpdateContactPacket;
import com.zalmemex.lookietalkie.lsmp.client.old.packet.SendNotificationMessagePacket;
import com.zalmemex.lookietalkie.lsmp.client.old.packet.UpdateUserProfilePacket;
import com.zalmemex.lookietalkie.lsmp.client.old.packet.UpdatePresencePacket;
import com.zalmemex.lookietalkie.lsmp.client.old.packet.AuthOnlyPacket;
import com.zalmemex.lookietalkie.lsmp.client.old.packet.AddContactGroupPacket;
import com.zalmemex.lookietalkie.lsmp.client.old.packet.UserPropertiesPacket;
import com.zalmemex.lookietalkie.lsmp.client.old.packet.CancelInvitingChatPacket;
import com.zalmemex.lookietalkie.lsmp.client.old.packet.EnterChatRoomPacket;
import com.zalmemex.lookietalkie.lsmp.client.old.packet.DeleteContactPacket;
import com.zalmemex.lookietalkie.lsmp.client.old.packet.RejectChatPacket;
import com.zalmemex.lookietalkie.lsmp.client.old.packet.UserTlv;
import com.zalmemex.lookietalkie.lsmp.client.old.util.LogWrapper;
import com.zalmemex.lookietalkie.lsmp.client.old.util.NetworkTypeUtil;

import java.nio.ByteBuffer;

/**
 * Singleton front end for the LSMP requests. Almost every request follows the same pattern. It
 * stamps the packet with the session key from the shared SocketClient and attaches an optional
 * slice of the caller's bytes as a user TLV. It then returns the result of sendAsync on
 * this.session. That field is set only in initialize, so requests made before initialize have no
 * session to send through.
 */
public class LSMPClient {
    /** 클라이언트 버전 정보 */
    public static String Version = "2.0.4";
    /** lsmp 프로토콜 버전 정보 */
    public static String Protocol_Version = "2.26";

    private static LSMPClient instance;
    private Handler messageHandler;
    private String connectionId;
    SocketClient session;
    private EventDispatcher eventHelper;
    private InitializationObject initObject;
    private String userId;
    private Context context = null;
    private int socketConnectionTimeout = 3000;
    private int socketSoTimeout = 60000;
    private boolean userPwdEncrypt = false;

    /**
     * 추가 데이터가 있으면 user tlv 로 패킷에 붙인다.
     */
    private void sendWithPayload(LsmpPacket packet, byte[] body, int size, int length) {

        // A null body means no TLV is attached, so callers with no extra data pass (null, 0, 0),
        // as uninitialize does.
        if (body != null) {

            // size is the start index into body and length is the byte count. For example, a
            // 10-byte body with size 2 and length 4 copies bytes 2 to 5 into a 4-byte buffer. size
            // + length must not exceed body.length, or put throws IndexOutOfBoundsException.
            ByteBuffer buf = ByteBuffer.allocate(length);
            buf.put(body, size, length);

            UserTlv userTlv = new UserTlv();
            // The fixed type tag used for every caller-supplied payload.
            userTlv.setType((byte) 0x63);
            // The buffer is allocated at exactly length bytes, so the array length equals the
            // length argument.
            userTlv.setLength(buf.array().length);
            userTlv.setValue(buf.array());

            packet.setUserTlv(userTlv);
        }
    }

    /**
     * Only states 2 and 3 count as active. This reads this.session, so initialize must have run
     * first.
     */
    private boolean isSessionActive() {
        return 2 == session.getState() || 3 == session.getState();
    }

    /**
     * 클라이언트 인스턴스 반환.
     *
     * @return 클라이언트 인스턴스
     */
    public static LSMPClient getInstance() {
        // Created on the first call; every later call returns the same object.
        if (instance == null)
            instance = new LSMPClient();
        return instance;
    }

    public boolean abortDownloading(String fileId) {
        // The cancel goes to the single shared downloader whatever fileId is passed. True is
        // returned without reporting the cancel outcome.
        FileDownloader.getInstance().cancelDownload();
        return true;
    }

    public boolean abortUploading(String fileId) {
        // Like abortDownloading, this cancels the shared uploader and always returns true.
        FileUploader.getInstance().cancelUpload();
        return true;
    }

    /**
     * chat 수락
     *
     * @param chatId chat 아이디
     * @param chatType chat type
     * @param body 추가 데이터 배열
     * @param size 시작 index
     * @param length 크기
     */
    public boolean acceptChat(String chatId, int chatType, byte[] body, int size, int length) {
        // This local variable shadows the session field, which is why the send below goes through
        // this.session.
        AcceptChatPacket session = new AcceptChatPacket();
        // The numeric chatType is turned into its name before it is written to the packet, as in
        // every chat-typed request here.
        String strType = EventDispatcher.getChatTypeName(chatType);
        session.setSessionKey(SocketClient.getInstance().getSessionKey());
        session.setHost(chatId);
        session.setUser(strType);

        LsmpPacket packet = session;

        sendWithPayload(packet, body, size, length);

        return this.session.sendAsync(packet);
    }

    /**
     * message 수신 확인
     *
     * @param chatId chat 아이디
     * @param messageId message 아이디
     * @param body 추가 데이터 배열
     * @param size 시작 index
     * @param length 크기
     */
    public boolean ackChatMessageReceived(String chatId, String messageId, byte[] body, int size, int length) {
        AckChatMessageReceivedPacket room = new AckChatMessageReceivedPacket();
        room.setSessionKey(SocketClient.getInstance().getSessionKey());
        room.setRoomName(chatId);
        room.setRoomId(messageId);

        LsmpPacket packet = room;

        sendWithPayload(packet, body, size, length);

        return this.session.sendAsync(packet);
    }

    /**
     * 알림 메시지 ack
     *
     * @param messageId message 아이디
     * @param body 추가 데이터 배열
     * @param size 시작 index
     * @param length 크기
     */
    public boolean ackNotificationMessage(String messageId, byte[] body, int size, int length) {
        AckNotificationMessagePacket string = new AckNotificationMessagePacket();
        string.setSessionKey(SocketClient.getInstance().getSessionKey());
        string.setValue(messageId);

        LsmpPacket packet = string;

        sendWithPayload(packet, body, size, length);

        return this.session.sendAsync(packet);
    }

    /**
     * 개인 연락처 등록
     *
     * @param buddyId 유저 아이디
     * @param nickName 유저 이름
     * @param groupId 그룹 아이디
     * @param body 추가 데이터 배열
     * @param size 시작 index
     * @param length 크기
     */
    public boolean addContact(String buddyId, String nickName, String groupId, byte[] body, int size, int length) {
        AddContactPacket record = new AddContactPacket();
        record.setSessionKey(SocketClient.getInstance().getSessionKey());
        record.setTitle(buddyId);
        record.setSubject(nickName);
        record.setBody(groupId);

        LsmpPacket packet = record;

        sendWithPayload(packet, body, size, length);

        return this.session.sendAsync(packet);
    }

    /**
     * 그룹 추가
     *
     * @param groupName 그룹 이름
     * @param body 추가 데이터 배열
     * @param size 시작 index
     * @param length 크기
     */
    public boolean addContactGroup(String groupName, byte[] body, int size, int length) {
        AddContactGroupPacket string = new AddContactGroupPacket();
        string.setSessionKey(SocketClient.getInstance().getSessionKey());
        string.setFirst(groupName);

        LsmpPacket packet = string;

        sendWithPayload(packet, body, size, length);

        return this.session.sendAsync(packet);
    }

    /**
     * 인증 정보 전송
     *
     * @param id 유저 아이디
     * @param password 비밀번호
     * @param state 유저 상태 정보
     * @param office_call_number 사무실 전화번호
     * @param user_email 유저 email
     * @param android_push_token Android push token
     * @param android_version Android 버전
     * @param cashing_return_type cashing return type
     * @param body 추가 데이터 배열
     * @param size 시작 index
     * @param length 크기
     */
    public boolean auth(String id, String password, String state, String office_call_number,
            String user_email, String android_push_token,
            String android_version, String cashing_return_type, byte[] body, int size, int length) {
        // The user id is recorded before the packet is sent, so it stays set even if the send
        // fails.
        this.userId = id;
        // Digest Password 설정.
        String digestPassword = session.digest(password, userPwdEncrypt);
        AuthPacket string = new AuthPacket();
        string.setSessionKey(SocketClient.getInstance().getSessionKey());
        // Only the id, the digested password and the Android version go into the packet.
        string.setBeta(id);
        string.setGamma(digestPassword);
        string.setDelta(android_version);

        LsmpPacket packet = string;

        sendWithPayload(packet, body, size, length);

        return this.session.sendAsync(packet);
    }

    /**
     * 인증 정보 전송
     *
     * @param id 유저 아이디
     * @param password 비밀번호
     * @param body 추가 데이터 배열
     * @param size 시작 index
     * @param length 크기
     */
    public boolean authOnly(String id, String password, byte[] body, int size, int length) {
        // As in auth, the id is stored first and the password is digested according to
        // userPwdEncrypt.
        this.userId = id;
        // Digest Password 설정.
        String digestPassword = session.digest(password, userPwdEncrypt);
        AuthOnlyPacket string = new AuthOnlyPacket();
        string.setSessionKey(SocketClient.getInstance().getSessionKey());
        string.setFirst(id);
        string.setSecond(digestPassword);

        LsmpPacket packet = string;

        sendWithPayload(packet, body, size, length);

        return this.session.sendAsync(packet);
    }

    /**
     * 초대한 chat취소
     *
     * @param chatId chat 아이디
     * @param chatType chat type
     * @param body 추가 데이터 배열
     * @param size 시작 index
     * @param length 크기
     */
    public boolean cancelInvitingChat(String chatId, int chatType, byte[] body, int size, int length) {
        CancelInvitingChatPacket string = new CancelInvitingChatPacket();
        String strType = EventDispatcher.getChatTypeName(chatType);
        string.setSessionKey(SocketClient.getInstance().getSessionKey());
        string.setFirst(chatId);
        string.setSecond(strType);

        LsmpPacket packet = string;

        sendWithPayload(packet, body, size, length);

        return this.session.sendAsync(packet);
    }

    /**
     * @param userId 유저 아이디
     * @param password 비밀번호
     * @param state connection id
     * @param userName 유저 이름
     * @param customerUserName 고객사 유저 이름
     * @param body 추가 데이터 배열
     * @param size 시작 index
     * @param length 크기
     */
    public boolean connect(String userId, String password, String state,
            String userName, String customerUserName,
            byte[] body, int size, int length) {
        // state is kept as the connection id and is returned later by getConnectionId.
        this.connectionId = state;
        // No session key is set on this packet, unlike the other requests.
        ConnectPacket string = new ConnectPacket();
        string.setFirst(userId);
        string.setSecond(password);
        // For example, a device on release 13 sends "android_13".
        string.setThird("android_" + Build.VERSION.RELEASE); // 모바일 OS 버전
        string.setThirteenth(state);
        string.setTwelfth(userName);
        // The client advertises the protocol version declared at the top of this class.
        string.setEleventh(LSMPClient.Protocol_Version);
        // This reads the context captured in initialize, so connect must follow initialize.
        string.setSixth(NetworkTypeUtil.getNetworkTypeCode(context));
        // An empty or null customer name leaves the tenth field unset rather than sending "".
        if (customerUserName != null && !customerUserName.equals(""))
            string.setTenth(customerUserName);

        LsmpPacket packet = string;
        // The TLV is attached before session.connect, so it travels with the connect packet.
        sendWithPayload(packet, body, size, length);
        // The connect packet goes through session.connect, not sendAsync. True is returned
        // whatever the outcome, which reaches the caller through the message handler path rather
        // than this return value.
        session.connect(string);
        return true;
    }

    /**
     * 등록 그룹 삭제
     *
     * @param groupId 그룹 아이디
     * @param body 추가 데이터 배열
     * @param size 시작 index
     * @param length 크기
     */
    public boolean delContactGroup(String groupId, byte[] body, int size, int length) {
        DeleteContactGroupPacket string = new DeleteContactGroupPacket();
        string.setSessionKey(SocketClient.getInstance().getSessionKey());
        string.setValue(groupId);

        LsmpPacket packet = string;

        sendWithPayload(packet, body, size, length);

        return this.session.sendAsync(packet);
    }

    /**
     * 연락처 삭제
     *
     * @param userId 유저 아이디
     * @param body 추가 데이터 배열
     * @param size 시작 index
     * @param length 크기
     */
    public boolean deleteContact(String userId, byte[] body, int size, int length) {
        DeleteContactPacket string = new DeleteContactPacket();
        string.setSessionKey(SocketClient.getInstance().getSessionKey());
        string.setValue(userId);

        LsmpPacket packet = string;

        sendWithPayload(packet, body, size, length);

        return this.session.sendAsync(packet);
    }

    public boolean deleteFile(int member, String serialNo, String fileName, String groupId,
            String url) {

        // Deletion runs on a new thread through a FileDeleteTask that wraps the deleter. True is
        // returned before the deletion has finished.
        FileDeleter deleter = FileDeleter.getInstance();
        if (LogWrapper.isDebugEnabled())
            LogWrapper.debug(deleter.getClass().getSimpleName(), "asyncStartDeleteFile");
        // An empty string is passed in the second position, as in downloadFile and uploadFile.
        new Thread(new FileDeleteTask(deleter, member, "", serialNo, fileName, groupId, url)).start();
        return true;
    }

    /**
     * 연결 해제
     *
     * @param body 추가 데이터 배열
     * @param size 시작 index
     * @param length 크기
     */
    public boolean disconnect(byte[] body, int size, int length) {
        // When the session is not in state 2 or 3, nothing is sent, no thread is started and false
        // is returned.
        if (isSessionActive()) {

            DisconnectPacket record = new DisconnectPacket();
            record.setSessionKey(SocketClient.getInstance().getSessionKey());

            LsmpPacket packet = record;

            sendWithPayload(packet, body, size, length);

            // The send is queued before the delayed task starts, so the disconnect packet is
            // handed over before the follow-up call runs.
            boolean result = this.session.sendAsync(packet);

            // DelayedCloseTask runs on its own thread with this client. The method returns the send
            // result without waiting for that task.
            new Thread(new DelayedCloseTask(this)).start();
            return result;
        }
        return false;
    }

    public boolean downloadFile(int member, String serialNo, String fileName, String groupId,
            String localPath, String url) {

        // The download is handed to the shared downloader. True is returned whether or not it
        // starts.
        FileDownloader.getInstance().startDownload(member, "", serialNo, fileName, groupId,
                localPath, url);
        return true;
    }

    /**
     * 대화방 엔터
     *
     * @param chatId chat 아이디
     * @param password 비밀번호
     * @param body 추가 데이터 배열
     * @param size 시작 index
     * @param length 크기
     */
    public boolean enterChatRoom(String chatId, String password, byte[] body, int size, int length) {
        EnterChatRoomPacket string = new EnterChatRoomPacket();
        string.setSessionKey(SocketClient.getInstance().getSessionKey());
        string.setFirst(chatId);
        string.setSecond(password);

        LsmpPacket packet = string;

        sendWithPayload(packet, body, size, length);

        return this.session.sendAsync(packet);
    }

    /**
     * 인증키 만료 요청
     *
     * @param body 추가 데이터 배열
     * @param size 시작 index
     * @param length 크기
     */
    public boolean expireAuthKey(byte[] body, int size, int length) {
        ExpireAuthKeyPacket record = new ExpireAuthKeyPacket();
        record.setSessionKey(SocketClient.getInstance().getSessionKey());

        LsmpPacket packet = record;
        sendWithPayload(packet, body, size, length);

        return this.session.sendAsync(packet);
    }

    /**
     * 대화방 유저 정보 요청
     *
     * @param chatId chat 아이디
     * @param chatType chat type
     * @param body 추가 데이터 배열
     * @param size 시작 index
     * @param length 크기
     */
    public boolean getChatMemberList(String chatId, int chatType, byte[] body, int size, int length) {
        GetChatMemberListPacket string = new GetChatMemberListPacket();
        String strType = EventDispatcher.getChatTypeName(chatType);
        string.setSessionKey(SocketClient.getInstance().getSessionKey());
        string.setFirst(chatId);
        string.setSecond(strType);

        LsmpPacket packet = string;

        sendWithPayload(packet, body, size, length);

        return this.session.sendAsync(packet);
    }

    /**
     * 대화방 목록 요청
     *
     * @param body 추가 데이터 배열
     * @param size 시작 index
     * @param length 크기
     */
    public boolean getChatRoomList(byte[] body, int size, int length) {
        GetChatRoomListPacket record = new GetChatRoomListPacket();
        record.setSessionKey(SocketClient.getInstance().getSessionKey());

        LsmpPacket packet = record;

        sendWithPayload(packet, body, size, length);

        return this.session.sendAsync(packet);
    }

    protected String getConnectionId() {
        return connectionId;
    }

    /**
     * 그룹 정보 요청
     *
     * @param body 추가 데이터 배열
     * @param size 시작 index
     * @param length 크기
     */
    public boolean getContactGroupList(byte[] body, int size, int length) {

        // This request sends only the session key and any TLV; it carries no fields of its own.
        GetContactGroupListPacket packet = new GetContactGroupListPacket();
        packet.setSessionKey(SocketClient.getInstance().getSessionKey());
        sendWithPayload(packet, body, size, length);
        return this.session.sendAsync(packet);
    }

    /**
     * 주소록의 유저 정보 요청
     *
     * @param body 추가 데이터 배열
     * @param size 시작 index
     * @param length 크기
     */
    public boolean getContactList(byte[] body, int size, int length) {

        // Like getContactGroupList, this sends only the session key and optional TLV.
        GetContactListPacket playload = new GetContactListPacket();
        playload.setSessionKey(SocketClient.getInstance().getSessionKey());
        sendWithPayload(playload, body, size, length);
        return this.session.sendAsync(playload);
    }

    protected String getFileServerUrl() {
        // An empty string is returned when the settings hold no uploadFileServerUrl.
        return session.getSettings().getString("uploadFileServerUrl", "");
    }

    protected InitializationObject getInitializationObject() {
        return initObject;
    }

    protected Handler getMessageHandler() {
        return messageHandler;
    }

    public String getSessionId() {
        // Null until initialize has set the session.
        if (null != session)
            return this.session.getSessionKey();
        return null;
    }

    /**
     * chat 서버 접속 시 접속 시간 정보를 반환.
     *
     * @return 접속 시간
     */
    public int getSocketConnectionTimeout() {
        return socketConnectionTimeout;
    }

    /**
     * Chat 서버와 주고받는 socket 시간 정보를 반환.
     *
     * @return 데이터 처리 시간
     */
    public int getSocketSoTimeout() {
        return socketSoTimeout;
    }

    protected String getUserId() {
        return userId;
    }

    /**
     * 프로필 정보 요청
     *
     * @param userId 유저 아이디
     * @param body 추가 데이터 배열
     * @param size 시작 index
     * @param length 크기
     */
    public boolean getUserProfile(String userId, byte[] body, int size, int length) {

        // The user id is the only field set.
        GetUserProfilePacket secord = new GetUserProfilePacket();
        secord.setSessionKey(SocketClient.getInstance().getSessionKey());
        secord.setFirst(userId);
        sendWithPayload(secord, body, size, length);
        return this.session.sendAsync(secord);
    }

    /**
     * 초기화
     *
     * @param initObject InitObject
     */
    public void initialize(InitializationObject initObject) {
        if (LogWrapper.isDebugEnabled())
            LogWrapper.debug(this.getClass().getSimpleName(), "initialize");

        // The order matters here. The dispatcher builds the handler from the client event, and the
        // handler is given to the socket client before the server and timeouts are configured, so
        // events raised during setup have somewhere to go.
        this.initObject = initObject;
        this.eventHelper = new EventDispatcher();
        this.messageHandler = eventHelper.init(initObject.getClientEvent());
        this.context = initObject.getContext();
        // The session is the same SocketClient singleton that every request reads its session key
        // from.
        this.session = SocketClient.getInstance();
        this.session.setHandler(messageHandler);
        this.session.setServer(initObject.getLsmpServerAddress(), initObject.getLsmpServerPort());
        // The timeout fields are read only here. Calls to setSocketConnectionTimeout or
        // setSocketSoTimeout after initialize change nothing until initialize runs again.
        this.session.configure(socketConnectionTimeout, socketSoTimeout,
                initObject.isSocketSecurity());
    }

    /**
     * 대화방 유저 초대
     *
     * @param userId 유저 아이디
     * @param chatType chat type
     * @param label 추가 메시지
     * @param body 추가 데이터 배열
     * @param size 시작 index
     * @param length 크기
     */
    public boolean inviteAdd(String userId, int chatType, String label, byte[] body, int size, int length) {
        InviteAddPacket packetOB = new InviteAddPacket();
        // label travels as an extra field next to the user id and chat type name.
        String strType = EventDispatcher.getChatTypeName(chatType);
        packetOB.setSessionKey(SocketClient.getInstance().getSessionKey());
        packetOB.setCode(userId);
        packetOB.setNote(strType);
        packetOB.setLabel(label);

        LsmpPacket packet = packetOB;

        sendWithPayload(packet, body, size, length);

        return this.session.sendAsync(packet);
    }

    /**
     * chat 초대
     *
     * @param chatType chat type
     * @param userIdList 초대할 유저 list
     * @param enableGroup 그룹 여부 (Y/N 으로 전송)
     * @param groupId group id
     * @param body 추가 데이터 배열
     * @param size 시작 index
     * @param length 크기
     */
    public boolean inviteChat(int chatType, String userIdList, boolean enableGroup, String groupId,
            byte[] body, int size, int length) {
        InviteChatPacket string = new InviteChatPacket();
        String strType = EventDispatcher.getChatTypeName(chatType);
        string.setSessionKey(SocketClient.getInstance().getSessionKey());
        string.setZip(strType);
        string.setState(userIdList);
        string.setCity(groupId);
        // The boolean is sent as the letter "Y" or "N".
        string.setStreet(enableGroup ? "Y" : "N");

        LsmpPacket packet = string;

        sendWithPayload(packet, body, size, length);

        return this.session.sendAsync(packet);
    }

    /**
     * 사용자 비밀번호 암호화 여부 반환
     *
     * @return boolean
     */
    public boolean isUserPwdEncrypt() {
        return userPwdEncrypt;
    }

    public boolean leaveChat(String chatId, int chatType, byte[] body, int size, int length) {
        LeaveChatPacket personName = new LeaveChatPacket();
        String strType = EventDispatcher.getChatTypeName(chatType);
        personName.setSessionKey(SocketClient.getInstance().getSessionKey());
        personName.setFirstName(chatId);
        personName.setLastName(strType);

        LsmpPacket packet = personName;

        sendWithPayload(packet, body, size, length);

        return this.session.sendAsync(packet);
    }

    /**
     * 암호화된 비밀번호 문자열 생성
     *
     * @return 암호화된 비밀번호
     */
    public String makeEncryptionPassWord(String password) {
        // This hashes the given string directly and does not look at the userPwdEncrypt flag.
        return EventDispatcher.md5Hex(password);
    }

    /**
     * 메시지 읽음 처리 요청
     *
     * @param chatId chat 아이디
     * @param messageId message 아이디
     * @param body 추가 데이터 배열
     * @param size 시작 index
     * @param length 크기
     */
    public boolean messageReadComplete(String chatId, String messageId, byte[] body, int size, int length) {
        MessageReadCompletePacket groupInfo = new MessageReadCompletePacket();
        groupInfo.setSessionKey(SocketClient.getInstance().getSessionKey());
        groupInfo.setGroupName(chatId);
        groupInfo.setGroupId(messageId);

        LsmpPacket packet = groupInfo;

        sendWithPayload(packet, body, size, length);

        return this.session.sendAsync(packet);
    }

    /**
     * chat 거절
     *
     * @param chatId chat 아이디
     * @param reason 거절 이유 (1: denied, 2: onChat, 3: inviting)
     * @param chatType chat type
     * @param body 추가 데이터 배열
     * @param size 시작 index
     * @param length 크기
     */
    public boolean rejectChat(String chatId, int reason, int chatType, byte[] body, int size, int length) {
        RejectChatPacket parameters = new RejectChatPacket();
        parameters.setUserId(chatId);

        // Any reason other than 1, 2 or 3 falls back to "denied".
        String reason_string = "denied";
        switch (reason) {
            case 1:
                reason_string = "denied";
                break;
            case 2:
                reason_string = "onChat";
                break;
            case 3:
                reason_string = "inviting";
                break;
        }
        String strType = EventDispatcher.getChatTypeName(chatType);
        parameters.setSessionKey(SocketClient.getInstance().getSessionKey());
        parameters.setUserId(chatId);
        parameters.setUserName(reason_string);
        parameters.setDepartment(strType);

        LsmpPacket packet = parameters;

        sendWithPayload(packet, body, size, length);

        return this.session.sendAsync(packet);
    }

    /**
     * 벨울림 신호 전송
     *
     * @param chatId chat 아이디
     * @param chatType chat type
     * @param toUserId 유저 아이디
     * @param body 추가 데이터 배열
     * @param size 시작 index
     * @param length 크기
     */
    public boolean ring(String chatId, int chatType, String toUserId, byte[] body, int size, int length) {
        RingPacket parameters = new RingPacket();
        // chatType is converted to its name before it is sent.
        String strType = EventDispatcher.getChatTypeName(chatType);
        parameters.setSessionKey(SocketClient.getInstance().getSessionKey());
        parameters.setTitle(chatId);
        parameters.setUrl(toUserId);
        parameters.setDescription(strType);

        LsmpPacket packet = parameters;

        sendWithPayload(packet, body, size, length);

        return this.session.sendAsync(packet);
    }

    /**
     * 유저 검색 요청
     *
     * @param condition 찾고자 하는 정보(1 : 전체, 2 : userId, 3 : userName)
     * @param value 검색할 값
     * @param body 추가 데이터 배열
     * @param size 시작 index
     * @param length 크기
     */
    public boolean searchUser(int condition, String value, byte[] body, int size, int length) {
        SearchUserPacket packet = new SearchUserPacket();
        // A condition outside 1 to 3 leaves query null, so the username field is sent as null.
        String query = null;
        switch (condition) {
            case 1:
                query = "all";
                break;
            case 2:
                query = "userId";
                break;
            case 3:
                query = "userName";
                break;
        }

        packet.setPassword(value);

        packet.setSessionKey(SocketClient.getInstance().getSessionKey());
        packet.setUsername(query);
        packet.setPassword(value);

        LsmpPacket sendPacket = packet;

        sendWithPayload(sendPacket, body, size, length);

        return this.session.sendAsync(sendPacket);
    }

    /**
     * LSMP Session에 Packet 전송
     *
     * @param packet LsmpPacket
     * @return 전송 결과
     */
    protected boolean send(LsmpPacket packet) {
        // Sends a packet the caller has already built, with no session key stamped and no TLV
        // attached here.
        return session.sendAsync(packet);
    }

    /**
     * 내부 커스텀 메시지 전송
     *
     * @param toUserId 유저 아이디
     * @param type 타입
     * @param body 추가 데이터 배열
     * @param size 시작 index
     * @param length 크기
     */
    public boolean sendC2SCustomMessage(String toUserId, String type, byte[] body, int size, int length) {
        SendC2SCustomMessagePacket parameters = new SendC2SCustomMessagePacket();
        parameters.setSessionKey(SocketClient.getInstance().getSessionKey());
        // toUserId fills the device id field and type fills the device name field, in that
        // order.
        parameters.setDeviceId(toUserId);
        parameters.setDeviceName(type);

        LsmpPacket packet = parameters;

        sendWithPayload(packet, body, size, length);

        return this.session.sendAsync(packet);
    }

    /**
     * chat 메시지 전송
     *
     * @param chat_message 메시지 내용
     * @param type 메시지 타입( 1: text, 2: audio, 3: file)
     * @param file_key file key
     * @param file_name 파일 이름
     * @param recv 수신 타입 (1: all)
     * @param userId chat 아이디
     * @param length 길이 정보
     * @param title chat 제목
     * @param body 추가 데이터 배열
     * @param size 시작 index
     * @param length2 크기
     */
    public boolean sendChatMessage(String chat_message, int type, String file_key, String file_name, int recv, String userId,
            String length, String title, byte[] body, int size, int length2) {
        SendChatMessagePacket packet = new SendChatMessagePacket();
        // Only recv 1 maps to "toAll". Any other value leaves the receiver field null.
        String receiver = null;
        switch (recv) {
            case 1:
                receiver = "toAll";
                break;
        }
        // Types outside 1 to 3 are sent as their decimal text, so type 4 goes out as "4".
        String messageType = Integer.toString(type);
        switch (type) {
            case 1:
                messageType = "text";
                break;
            case 2:
                messageType = "audio";
                break;
            case 3:
                messageType = "file";
                break;
        }

        packet.setSessionKey(SocketClient.getInstance().getSessionKey());
        packet.setTitle(title);
        packet.setFirstName(messageType);
        packet.setLastName(chat_message);
        packet.setStreet(file_name);
        packet.setCity(receiver);
        // The String parameter length fills the region field. The TLV byte count comes from
        // length2.
        packet.setRegion(length);
        packet.setPostalCode(userId);
        packet.setCountry(file_key);

        LsmpPacket sendPacket = packet;

        sendWithPayload(sendPacket, body, size, length2);

        return this.session.sendAsync(sendPacket);
    }

    /**
     * 커스텀 메시지 전송
     *
     * @param userId 유저 아이디
     * @param key key
     * @param value value
     * @param body 추가 데이터 배열
     * @param size 시작 index
     * @param length 크기
     */
    public boolean sendCusomStringData(String userId, String key, String value, byte[] body, int size, int length) {
        CustomStringDataPacket customValues = new CustomStringDataPacket();
        customValues.setSessionKey(SocketClient.getInstance().getSessionKey());
        // The three values are written straight to the packet's fields, with no setters.
        customValues.first = userId;
        customValues.second = key;
        customValues.third = value;

        LsmpPacket sendPacket = customValues;

        sendWithPayload(sendPacket, body, size, length);

        return this.session.sendAsync(sendPacket);
    }

    /**
     * 커스텀 메시지 전송
     *
     * @param targetUserId 아이디
     * @param value 메시지 값
     * @param body 추가 데이터 배열
     * @param size 시작 index
     * @param length 크기
     */
    public boolean sendCustomMessage(String targetUserId, String value, byte[] body, int size, int length) {
        SendCustomMessagePacket message = new SendCustomMessagePacket();
        message.setSessionKey(SocketClient.getInstance().getSessionKey());
        message.setServerName(targetUserId);
        message.setServerHost(value);

        LsmpPacket sendPacket = message;

        sendWithPayload(sendPacket, body, size, length);

        return this.session.sendAsync(sendPacket);
    }

    /**
     * 알림 메시지 전송
     *
     * @param target Target Userid
     * @param message_type Message Type (1: text, 2: audio)
     * @param value 메시지 내용
     * @param format 메시지 아이디
     * @param body 추가 데이터 배열
     * @param size 시작 index
     * @param length 크기
     */
    public boolean sendNotificationMessage(String target, int message_type, String value, String format, byte[] body, int size, int length) {
        SendNotificationMessagePacket message = new SendNotificationMessagePacket();
        // A message_type other than 1 or 2 leaves the type null.
        String messageType = null;
        switch (message_type) {
            case 1:
                messageType = "text";
                break;
            case 2:
                messageType = "audio";
                break;
        }
        message.setSecond(messageType);
        message.setSessionKey(SocketClient.getInstance().getSessionKey());
        message.setFirst(value);
        // The type is written once more after the session key, with the same value as before.
        message.setSecond(messageType);
        message.setThird(target);
        message.setFourth(format);

        LsmpPacket sendPacket = message;

        sendWithPayload(sendPacket, body, size, length);

        return this.session.sendAsync(sendPacket);
    }

    /**
     * 좌표 값 설정.
     *
     * @param latitude 위도
     * @param longitude 경도
     * @return 설정 여부
     */
    public boolean setGeoLocation(double latitude, double longitude) {
        // Only nonzero latitude and longitude are accepted. Zero on either axis returns false and
        // changes nothing. False is also returned when initialize
        // has not run.
        if (null != this.session && 0 < Math.abs(latitude) && 0 < Math.abs(longitude)) {
            StringBuffer location = new StringBuffer();
            // For example, 37.5 and 127.0 give "37.5,127.0". The string rides on the next
            // keep-alive as its token.
            location.append(latitude).append(",").append(longitude);
            this.session.setPendingLocation(location.toString());
            return true;
        } else {
            return false;
        }
    }

    protected void setInitializationObject(InitializationObject initObject) {
        this.initObject = initObject;
    }

    /**
     * 로그 레벨 설정.
     *
     * @param level 로그 레벨
     */
    public void setLoglevel(int level) {
        // The level is held in a static field, so it applies to all logging through LogWrapper.
        LogWrapper.logLevel = level;
    }

    /**
     * 전송할 Token 등록
     *
     * @param token  push token
     * @param body 추가 데이터 배열
     * @param size 시작 index
     * @param length 크기
     */
    public boolean setPushToken(String token, byte[] body, int size, int length) {
        SetPushTokenPacket value = new SetPushTokenPacket();
        value.setSessionKey(SocketClient.getInstance().getSessionKey());
        // The token is the only field set.
        value.setValue(token);

        LsmpPacket sendPacket = value;

        sendWithPayload(sendPacket, body, size, length);

        return this.session.sendAsync(sendPacket);
    }

    /**
     * 연결할 Server와 설정을 초기화 한다.
     *
     * @param host 서버 주소
     * @param port 서버 포트
     * @param ssl SSL 사용 유무
     */
    public void setServerInfo(String host, int port, boolean ssl) {
        // This goes straight to the SocketClient singleton, not through this.session, so it works
        // before initialize.
        SocketClient.getInstance().setServerWithSsl(host, port, ssl);
    }

    public void setSocketConnectionTimeout(int socketConnectionTimeout) {
        // Takes effect only at the next initialize, which passes the value to configure.
        this.socketConnectionTimeout = socketConnectionTimeout;
    }

    public void setSocketSoTimeout(int socketSoTimeout) {
        // Like the connection timeout, this is picked up only by initialize.
        this.socketSoTimeout = socketSoTimeout;
    }

    /**
     * 사용자 비밀번호 암호화 여부를 설정
     *
     * @param userPwdEncrypt 암호화 여부
     */
    public void setUserPwdEncrypt(boolean userPwdEncrypt) {
        // Read each time auth or authOnly digests a password.
        this.userPwdEncrypt = userPwdEncrypt;
    }

    /**
     * 종료 명령.
     */
    public void uninitialize() {
        // Does nothing when initialize never ran. Otherwise it disconnects with no TLV, which
        // sends only while the session is in state 2 or 3.
        if (session != null)
            disconnect(null, 0, 0);
    }

    /**
     * 연락처 수정
     *
     * @param userId 유저 아이디
     * @param first_name first name
     * @param type 1: addToGroup, 2: delFromGroup, 3: updateAlias
     * @param value 그룹 명칭 또는 등록 이름 식별값
     * @param body 추가 데이터 배열
     * @param size 시작 index
     * @param length 크기
     */
    public boolean updateContact(String userId, String first_name, int type, String value, byte[] body, int size, int length) {
        UpdateContactPacket message = new UpdateContactPacket();
        // A type outside 1 to 3 leaves the first field null.
        String messageType = null;
        switch (type) {
            case 1:
                messageType = "addToGroup";
                break;
            case 2:
                messageType = "delFromGroup";
                break;
            case 3:
                messageType = "updateAlias";
                break;
        }

        message.setSessionKey(SocketClient.getInstance().getSessionKey());
        message.setSecond(userId);
        message.setThird(first_name);
        // The action name goes in the first field, ahead of the user id and name, even though it
        // is set after them.
        message.setFirst(messageType);
        message.setFourth(value);

        LsmpPacket sendPacket = message;

        sendWithPayload(sendPacket, body, size, length);

        return this.session.sendAsync(sendPacket);
    }

    /**
     * 주소록 그룹 이름 변경
     *
     * @param groupId 그룹 아이디
     * @param groupName 변경할 그룹 이름
     * @param body 추가 데이터 배열
     * @param size 시작 index
     * @param length 크기
     */
    public boolean updateContactGroupName(String groupId, String groupName, byte[] body, int size, int length) {
        UpdateContactGroupPacket doubleTitle = new UpdateContactGroupPacket();
        doubleTitle.setSessionKey(SocketClient.getInstance().getSessionKey());
        // The group id goes in the first field and the new name in the second.
        doubleTitle.setFirst(groupId);
        doubleTitle.setSecond(groupName);

        LsmpPacket sendPacket = doubleTitle;

        sendWithPayload(sendPacket, body, size, length);

        return this.session.sendAsync(sendPacket);
    }

    /**
     * 온라인 상태 전송
     *
     * @param presence 온라인 상태(1: online, 2: offline, 3: busy, 4: be_right_back, 5: on_a_meeting, 6: on_the_phone, 7: out_to_lunch)
     * @param body 추가 데이터 배열
     * @param size 시작 index
     * @param length 크기
     */
    public boolean updatePresence(int presence, byte[] body, int size, int length) {

        UpdatePresencePacket solo = new UpdatePresencePacket();
        // The default is the decimal text, so a presence outside 1 to 7 is sent as its number. For
        // example, 9 goes out as "9".
        String value = Integer.toString(presence);
        switch (presence) {
            case 1:
                value = "online";
                break;
            case 2:
                value = "offline";
                break;
            case 3:
                value = "busy";
                break;
            case 4:
                value = "be_right_back";
                break;
            case 5:
                value = "on_a_meeting";
                break;
            case 6:
                value = "on_the_phone";
                break;
            case 7:
                value = "out_to_lunch";
                break;
        }
        solo.setSessionKey(SocketClient.getInstance().getSessionKey());
        solo.setValue(value);

        LsmpPacket sendPacket = solo;

        sendWithPayload(sendPacket, body, size, length);

        return this.session.sendAsync(sendPacket);
    }

    /**
     * 유저 프로필 정보 수정
     *
     * @param userId 유저 아이디
     * @param body 추가 데이터 배열
     * @param size 시작 index
     * @param length 크기
     */
    public boolean updateUserProfile(String userId, byte[] body, int size, int length) {
        UpdateUserProfilePacket single = new UpdateUserProfilePacket();
        single.setSessionKey(SocketClient.getInstance().getSessionKey());
        // Only the user id is sent. Any profile data has to travel in the TLV body.
        single.setValue(userId);

        LsmpPacket sendPacket = single;

        sendWithPayload(sendPacket, body, size, length);

        return this.session.sendAsync(sendPacket);
    }

    public boolean uploadFile(int member, String serialNo, String fileName, String groupId, String localPath, String url) {
        // The upload is handed to the shared uploader. True is returned whether or not it starts.
        FileUploader.getInstance().startUpload(member, "", serialNo, fileName, groupId, localPath, url);
        return true;
    }

    /**
     * 유저 속성값 전송
     *
     * @param userId 유저 아이디
     * @param properties 속성값
     * @param password 비밀번호
     * @param body 추가 데이터 배열
     * @param size 시작 index
     * @param length 크기
     */
    public boolean userProperties(String userId, String properties, String password, byte[] body, int size, int length) {
        UserPropertiesPacket message = new UserPropertiesPacket();
        message.setSessionKey(SocketClient.getInstance().getSessionKey());
        // The three strings fill the first three fields in parameter order.
        message.setFirst(userId);
        message.setSecond(properties);
        message.setThird(password);

        LsmpPacket sendPacket = message;

        sendWithPayload(sendPacket, body, size, length);

        return this.session.sendAsync(sendPacket);
    }
}
