/*
 * Models one packet of a binary protocol: an 8-byte header (command, type, flag, reserved byte,
 * 4-byte body length), then a body, then optionally a user TLV block at the end. The header lives
 * in one PacketHeader object that initHeader, readHeader, writeHeader and appendUserTlv all
 * change. To send, appendUserTlv copies an already written packet into a larger buffer, sets flag
 * bit 0x10, grows the body length and appends the TLV followed by a trailing 4-byte offset that
 * points to it. To receive, readHeader must run before readUserTlv, which uses the stored body
 * length to find that trailing offset.
 */
package com.zalmemex.lookietalkie.lsmp.client.old.packet;

import com.zalmemex.lookietalkie.lsmp.client.EventDispatcher;
import com.zalmemex.lookietalkie.lsmp.client.old.util.LogWrapper;
import java.nio.Buffer;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

/**
 * LSMP packet
 */
public class LsmpPacket {

    /**
     * Constructor
     */
    public LsmpPacket() {
        super();
    }

    /** Attributes */
    private StringPair attributes = new StringPair();

    /** Packet header */
    private PacketHeader header = new PacketHeader();

    /** Session key */
    private String sessionKey;

    /** TLV */
    private UserTlv userTlv;

    /** Memo */
    public String memo;

    /** Tag */
    public String tag;

    /** Remark */
    public String remark;

    /** Extra */
    public String extra;

    /** Option */
    public String option;

    /** Property */
    public String property;

    /** Category */
    public String category;

    /**
     * Initial header
     *
     * @param pCommand command
     * @param pType type
     */
    protected final void initHeader(final byte pCommand, final byte pType) {
        header.command = pCommand;
        header.type = pType;
        // Flag and reserved start at zero so no earlier bit, such as the 0x10 that appendUserTlv
        // sets, carries over; body length stays zero until writeHeader or appendUserTlv sets it.
        header.flag = 0;
        header.setReserved((byte) 0);
        header.setBodyLength(0);
    }

    /**
     * Set user TLV
     *
     * @param pUserTlv user TLV
     */
    public final void setUserTlv(final UserTlv pUserTlv) {
        this.userTlv = pUserTlv;
    }

    /**
     * Read string pair
     *
     * @param pBuf buffer
     */
    public final void readStringPair(final ByteBuffer pBuf) {
        // Key and value come from the first two null-terminated strings at the buffer's current
        // position, replacing whatever attributes held before.
        attributes.setKey(EventDispatcher.readNullTerminatedString(pBuf));
        attributes.setValue(EventDispatcher.readNullTerminatedString(pBuf));
        // the third string is read and discarded
        EventDispatcher.readNullTerminatedString(pBuf);
    }

    /**
     * Write header
     *
     * @param pBuf buffer
     * @param pBodyLen length of body
     */
    public final void writeHeader(final ByteBuffer pBuf, final int pBodyLen) {
        // The length is kept in the shared header too because appendUserTlv reads it to find where
        // the body ends; the bytes put here total 8, the header size that appendUserTlv and
        // readUserTlv assume.
        header.setBodyLength(pBodyLen);
        pBuf.put(header.command);
        pBuf.put(header.type);
        pBuf.put(header.flag);
        pBuf.put(header.getReserved());
        pBuf.putInt(pBodyLen);
    }

    /**
     * Read header
     *
     * @param pBuf buffer
     */
    public final void readHeader(final ByteBuffer pBuf) {
        // Reads the same 8-byte layout writeHeader produces, from the current position;
        // readUserTlv relies on the body length stored here, so this must run first.
        header.command = pBuf.get();
        header.type = pBuf.get();
        header.flag = pBuf.get();
        header.setReserved(pBuf.get());
        header.setBodyLength(pBuf.getInt());
    }

    /**
     * Append user TLV
     *
     * @param pByteBuffer buffer
     * @return new buffer
     */
    public final ByteBuffer appendUserTlv(final ByteBuffer pByteBuffer) {
        LogWrapper.debug(getClass().getSimpleName(), "Request userTLVPacket=" + userTlv);
        byte command;
        byte type;
        byte flag;
        byte reserved;
        int bodyLen;
        byte newFlag;
        int userTLVPosion;
        ByteBuffer newByteBuffer = null;
        // With no user TLV nothing is built and null is returned, so the caller has to keep
        // sending the original buffer.
        if (userTlv != null) {
            command = header.command;
            type = header.type;
            flag = header.flag;
            reserved = header.getReserved();
            bodyLen = header.getBodyLength();
            LogWrapper.debug(getClass().getSimpleName(), "command=" + command);
            LogWrapper.debug(getClass().getSimpleName(), "type=" + type);
            LogWrapper.debug(getClass().getSimpleName(), "flag=" + flag);
            LogWrapper.debug(getClass().getSimpleName(), "reserved=" + reserved);
            LogWrapper.debug(getClass().getSimpleName(), "bodyLen=" + bodyLen);
            // mark the packet as carrying a user TLV
            newFlag = (byte) (flag | 0x10);
            boolean isUserTLV = EventDispatcher.isFlagSet(newFlag);
            LogWrapper.debug(getClass().getSimpleName(), "isUserTLV=" + isUserTLV);
            LogWrapper.debug(getClass().getSimpleName(), "newFlag=" + newFlag);
            // The TLV starts right after the current body, at header size 8 plus body length, and
            // this offset is later written as the packet's last 4 bytes.
            userTLVPosion = 8 + bodyLen;
            final byte[] userBuffer = userTlv.toBytes();
            LogWrapper.debug(getClass().getSimpleName(), "userTLVPosion=" + userTLVPosion);
            LogWrapper.debug(getClass().getSimpleName(), "userBuffer.length=" + userBuffer.length);
            LogWrapper.debug(getClass().getSimpleName(), "userBuffer=" + EventDispatcher.decodeUtf8(userBuffer));
            // The body grows by the TLV bytes (type byte, 4-byte length, value) plus the 4-byte
            // trailing offset; body 20 with a 3-byte value gives an 8-byte TLV at offset 28, a new
            // body of 32 and a 40-byte buffer.
            bodyLen = bodyLen + userBuffer.length + 4;
            LogWrapper.debug(getClass().getSimpleName(), "bodyLen=" + bodyLen);
            header.command = command;
            header.type = type;
            header.flag = newFlag;
            header.setReserved(reserved);
            header.setBodyLength(bodyLen);
            newByteBuffer = ByteBuffer.allocate(8 + bodyLen);
            // The input's whole backing array is copied from index 0, so the input must be
            // array-backed and hold header and body from its start; the header is then rewritten
            // in place with the new flag and length.
            final byte[] array = pByteBuffer.array();
            newByteBuffer.put(array);
            ((Buffer) newByteBuffer).position(0);
            newByteBuffer.put(header.command);
            newByteBuffer.put(header.type);
            newByteBuffer.put(header.flag);
            newByteBuffer.put(header.getReserved());
            newByteBuffer.putInt(header.getBodyLength());
            ((Buffer) newByteBuffer).position(userTLVPosion);
            newByteBuffer.put(userBuffer);
            // After the TLV bytes the position is exactly 8 plus the new body length minus 4, the
            // index readUserTlv reads the offset from; in the example above, bytes 36 to 39 hold
            // 28.
            newByteBuffer.putInt(userTLVPosion);
            LogWrapper.debug(getClass().getSimpleName(), "newByteBuffer=" + newByteBuffer);
        }

        return newByteBuffer;
    }

    /**
     * Read user TLV
     *
     * @param pBuf buffer
     */
    public final void readUserTlv(final ByteBuffer pBuf) {

        final boolean isUserTLV = EventDispatcher.isFlagSet(header.flag);
        LogWrapper.debug(getClass().getSimpleName(), "Receive isUserTLV=" + isUserTLV);
        if (isUserTLV) {
            // The last 4 bytes of the packet hold the TLV offset, so a body length of 32 gives
            // index 36; the absolute getInt leaves the position unchanged.
            final int userTLVIndex = 8 + header.getBodyLength() - 4;
            final int userTLVPostion = pBuf.getInt(userTLVIndex);
            LogWrapper.debug(getClass().getSimpleName(), "userTLVIndex=" + userTLVIndex);
            LogWrapper.debug(getClass().getSimpleName(), "userTLVPostion=" + userTLVPostion);
            ((Buffer) pBuf).position(userTLVPostion);
            userTlv = new UserTlv();
            userTlv.setType(pBuf.get());
            userTlv.setLength(pBuf.getInt());
            LogWrapper.debug(getClass().getSimpleName(), "userTLVPacket.getType()=" + userTlv.getType());
            LogWrapper.debug(getClass().getSimpleName(), "userTLVPacket.getLength()=" + userTlv.getLength());
            // Checking the length before allocating avoids a NegativeArraySizeException or an
            // oversized array from a bad length field.
            if (userTlv.getLength() < 0 || userTlv.getLength() > pBuf.remaining()) {
                throw new BufferUnderflowException();
            }
            final byte[] userValue = new byte[userTlv.getLength()];
            pBuf.get(userValue);
            userTlv.setValue(userValue);
            LogWrapper.debug(getClass().getSimpleName(), "userTLVPacket=" + userTlv);
        }
    }

    /**
     * Get header
     *
     * @return packet header
     */
    public final PacketHeader getHeader() {
        // The live header object is returned, so changes made through it alter what writeHeader
        // and appendUserTlv later emit.
        return header;
    }

    /**
     * Set session key
     *
     * @param pKey key
     */
    public final void setSessionKey(final String pKey) {
        this.sessionKey = pKey;
    }

    /**
     * Get attributes
     *
     * @return string pair
     */
    public final StringPair getAttributes() {
        return attributes;
    }

    /**
     * Get type
     *
     * @return type
     */
    public final byte getType() {
        return header.type;
    }

    /**
     * Get status: the header type (1 request, 2 response, 3 event, -103 error)
     *
     * @return status
     */
    public final byte getStatus() {
        // Returns the same header byte as getType; the header has no separate status field.
        return header.type;
    }

    /**
     * Get user TLV
     *
     * @return user TLV
     */
    public final UserTlv getUserTlv() {
        return userTlv;
    }

    /**
     * Get session key
     *
     * @return session key
     */
    public final String getSessionKey() {
        return sessionKey;
    }
}
