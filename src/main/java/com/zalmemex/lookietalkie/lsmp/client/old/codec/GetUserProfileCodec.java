/*
 * Converts the type 70 user-profile message between bytes and GetUserProfilePacket, and posts
 * decoded packets to the Handler by header command. A request carries the session key and first,
 * each NUL-terminated UTF-8. A normal reply has two strings, and the second is stored through
 * setSecond. Error replies are parsed by readStringPair. The header must be read before the body,
 * because its type chooses which parse runs.
 */
package com.zalmemex.lookietalkie.lsmp.client.old.codec;

import android.os.Handler;

import com.zalmemex.lookietalkie.lsmp.client.old.LSMPClientConst;
import com.zalmemex.lookietalkie.lsmp.client.EventDispatcher;
import com.zalmemex.lookietalkie.lsmp.client.old.packet.LsmpPacket;
import com.zalmemex.lookietalkie.lsmp.client.old.packet.GetUserProfilePacket;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;

public final class GetUserProfileCodec extends MessageCodec
{

    public GetUserProfileCodec(Handler mHandler)
    {
        super(mHandler);
    }
    
    @Override
    public final void initType()
    {
        type = 70;
    }

    @Override
    public final LsmpPacket decode(ByteBuffer buffer)
    {
        GetUserProfilePacket lsmpMessage = new GetUserProfilePacket();
        lsmpMessage.readHeader(buffer);
        // An error reply is read as a string pair instead of the normal layout.
        if(LSMPClientConst.TYPE_ERROR == lsmpMessage.getType())
            lsmpMessage.readStringPair(buffer);
        else
        {
            // The leading string is dropped; setSecond receives the one after it.
            EventDispatcher.readNullTerminatedString(buffer);
            lsmpMessage.setSecond(EventDispatcher.readNullTerminatedString(buffer));
        }
        return lsmpMessage;
    }

    @Override
    public final ByteBuffer encode(LsmpPacket lsmpmessage) throws UnsupportedEncodingException
    {
        GetUserProfilePacket msg = (GetUserProfilePacket)lsmpmessage;
        int length = 0;
        // Nulls become "" on the passed packet, so encoding changes it and never fails on a
        // missing field.
        if (msg.getSessionKey() == null) msg.setSessionKey("");
        if (msg.getFirst() == null) msg.setFirst("");
        // For example, key "k" and first "bob" give 2 + 4 = 6 payload bytes in a 14-byte buffer.
        length += msg.getSessionKey().getBytes("UTF-8").length + 1;
        length += msg.getFirst().getBytes("UTF-8").length + 1;
        ByteBuffer buffer = ByteBuffer.allocate(length + 8);
        msg.writeHeader(buffer, length);
        // The session key must come before first, matching the order summed above.
        buffer.put(msg.getSessionKey().getBytes("UTF-8"));
        buffer.put((byte)0);
        buffer.put(msg.getFirst().getBytes("UTF-8"));
        buffer.put((byte)0);
        return buffer;
    }

    @Override
    public final void dispatch(LsmpPacket lsmpmessage)
    {
        // The header command is used as the message code for the Handler.
        postMessage(lsmpmessage.getHeader().command, lsmpmessage);
    }
}
