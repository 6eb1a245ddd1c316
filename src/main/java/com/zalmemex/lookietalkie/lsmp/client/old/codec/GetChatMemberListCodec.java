/*
 * Converts the type 52 chat-member-list message between bytes and GetChatMemberListPacket, and
 * posts decoded packets to the Handler. Encode writes three NUL-terminated UTF-8 strings after the
 * header: session key, first, second. A normal reply holds two strings, and only the second is
 * kept, as referer. An error reply is handed to readStringPair instead. Decode relies on
 * readHeader having run, because the type it reads chooses between the two layouts.
 */
package com.zalmemex.lookietalkie.lsmp.client.old.codec;

import android.os.Handler;

import com.zalmemex.lookietalkie.lsmp.client.old.LSMPClientConst;
import com.zalmemex.lookietalkie.lsmp.client.EventDispatcher;
import com.zalmemex.lookietalkie.lsmp.client.old.packet.LsmpPacket;
import com.zalmemex.lookietalkie.lsmp.client.old.packet.GetChatMemberListPacket;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;

public final class GetChatMemberListCodec extends MessageCodec
{

    public GetChatMemberListCodec(Handler mHandler)
    {
        super(mHandler);
    }
    
    @Override
    public final void initType()
    {
        type = 52;
    }

    @Override
    public final LsmpPacket decode(ByteBuffer buffer)
    {
        GetChatMemberListPacket lsmpMessage = new GetChatMemberListPacket();
        lsmpMessage.readHeader(buffer);
        // Error replies carry a different body, so the type picks the parser.
        if(LSMPClientConst.TYPE_ERROR == lsmpMessage.getType())
            lsmpMessage.readStringPair(buffer);
        else
        {
            // The first string is read only to move past it; referer is the second.
            EventDispatcher.readNullTerminatedString(buffer);
            lsmpMessage.referer = EventDispatcher.readNullTerminatedString(buffer);
        }
        return lsmpMessage;
    }

    @Override
    public final ByteBuffer encode(LsmpPacket lsmpmessage) throws UnsupportedEncodingException
    {
        GetChatMemberListPacket msg = (GetChatMemberListPacket)lsmpmessage;
        int length = 0;
        // Nulls become "" on the passed packet itself, so it is changed by encoding. This keeps
        // getBytes from failing on null.
        if (msg.getSessionKey() == null) msg.setSessionKey("");
        if (msg.getFirst() == null) msg.setFirst("");
        if (msg.getSecond() == null) msg.setSecond("");
        // Each string adds its UTF-8 byte count plus one for its terminator. For example, key
        // "k1", first "a" and second "" give 3 + 2 + 1 = 6, so 14 bytes are allocated.
        length += msg.getSessionKey().getBytes("UTF-8").length + 1;
        length += msg.getFirst().getBytes("UTF-8").length + 1;
        length += msg.getSecond().getBytes("UTF-8").length + 1;
        ByteBuffer buffer = ByteBuffer.allocate(length + 8);
        msg.writeHeader(buffer, length);
        // The write order must match the order used in the length sum, or the stated length and
        // the bytes would disagree.
        buffer.put(msg.getSessionKey().getBytes("UTF-8"));
        buffer.put((byte)0);
        buffer.put(msg.getFirst().getBytes("UTF-8"));
        buffer.put((byte)0);
        buffer.put(msg.getSecond().getBytes("UTF-8"));
        buffer.put((byte)0);
        return buffer;
    }

    @Override
    public final void dispatch(LsmpPacket lsmpmessage)
    {
        postMessage(lsmpmessage.getHeader().command, lsmpmessage);
    }
}
