/*
 * Handles the chat-room-list exchange: it encodes a request carrying only the session key, and
 * decodes replies into GetChatRoomListPacket for posting to the Handler by command. A non-error
 * reply has two strings: the first is dropped and the second is kept as cookie. An error reply
 * goes to readStringPair. The type check in decode reads the value set by readHeader, so the
 * header must come first.
 */
package com.zalmemex.lookietalkie.lsmp.client.old.codec;

import android.os.Handler;

import com.zalmemex.lookietalkie.lsmp.client.old.LSMPClientConst;
import com.zalmemex.lookietalkie.lsmp.client.EventDispatcher;
import com.zalmemex.lookietalkie.lsmp.client.old.packet.GetChatRoomListPacket;
import com.zalmemex.lookietalkie.lsmp.client.old.packet.LsmpPacket;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;

/**
 * Type 97 codec: decodes into GetChatRoomListPacket and encodes the session key as one
 * null-terminated string.
 */
public final class GetChatRoomListCodec extends MessageCodec
{

    public GetChatRoomListCodec(Handler mHandler)
    {
        super(mHandler);
    }

    @Override
    public final void initType()
    {
        type = 97;
    }

    @Override
    public final LsmpPacket decode(ByteBuffer buffer)
    {
        GetChatRoomListPacket msg = new GetChatRoomListPacket();
        msg.readHeader(buffer);
        // The type selects the body layout, so an error body is never read as cookie strings.
        if(LSMPClientConst.TYPE_ERROR == msg.getType())
        {
            msg.readStringPair(buffer);
        } else
        {
            // The leading string is consumed only to reach the second, which holds the cookie.
            EventDispatcher.readNullTerminatedString(buffer);
            msg.cookie = EventDispatcher.readNullTerminatedString(buffer);
        }
        return msg;
    }

    @Override
    public final ByteBuffer encode(LsmpPacket lsmpmessage) throws UnsupportedEncodingException
    {
        GetChatRoomListPacket msg = (GetChatRoomListPacket)lsmpmessage;
        int length = 0;
        // A null key is replaced on the caller's packet, so the call changes it.
        if (msg.getSessionKey() == null) msg.setSessionKey("");
        // For example, a 5-byte key gives length 6 and a 14-byte buffer, 8 of which are left for
        // writeHeader.
        length += msg.getSessionKey().getBytes("UTF-8").length + 1;
        ByteBuffer buffer = ByteBuffer.allocate(length + 8);
        msg.writeHeader(buffer, length);
        buffer.put(msg.getSessionKey().getBytes("UTF-8"));
        buffer.put((byte)0);
        return buffer;
    }

    @Override
    public final void dispatch(LsmpPacket lsmpmessage)
    {
        // Receivers tell packets apart by the header command used as the message code.
        postMessage(lsmpmessage.getHeader().command, lsmpmessage);
    }
}
