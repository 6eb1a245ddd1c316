/*
 * Converts AcceptChatPacket objects to and from the byte layout the codec framework sends. decode
 * reads the header and then, by packet type, either an error string pair or a skipped string
 * followed by the token. encode writes a header and then three NUL-terminated UTF-8 strings.
 * dispatch posts the packet to the handler, keyed by its header command.
 */
package com.zalmemex.lookietalkie.lsmp.client.old.codec;

import android.os.Handler;

import com.zalmemex.lookietalkie.lsmp.client.old.LSMPClientConst;
import com.zalmemex.lookietalkie.lsmp.client.EventDispatcher;
import com.zalmemex.lookietalkie.lsmp.client.old.packet.LsmpPacket;
import com.zalmemex.lookietalkie.lsmp.client.old.packet.AcceptChatPacket;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;

public final class AcceptChatCodec extends com.zalmemex.lookietalkie.lsmp.client.old.codec.MessageCodec
{
    public AcceptChatCodec(Handler handler) {
        super(handler);
    }

    @Override
    public final LsmpPacket decode(ByteBuffer buffers)
    {
        AcceptChatPacket packet = new AcceptChatPacket();

        packet.readHeader(buffers);
        // The type that readHeader just read chooses the body layout; on the error path the token
        // is never set.
        if (LSMPClientConst.TYPE_ERROR == packet.getType())
        {
            packet.readStringPair(buffers);
        }
        else
        {
            // This first body string is read only to move the buffer past it; without this read
            // the token would take the wrong field.
            EventDispatcher.readNullTerminatedString(buffers);
            packet.setToken(EventDispatcher.readNullTerminatedString(buffers));
        }
        return packet;
    }

    @Override
    public final ByteBuffer encode(LsmpPacket packet) throws UnsupportedEncodingException {
        AcceptChatPacket acceptChatPacket = (AcceptChatPacket) packet;
        int msgLen = 0;
        // Null fields are replaced with empty strings on the caller's own packet, so encoding
        // changes it; an empty field still costs one byte, its NUL terminator.
        if (acceptChatPacket.getSessionKey() == null)
            acceptChatPacket.setSessionKey("");

        if (acceptChatPacket.getHost() == null)
            acceptChatPacket.setHost("");

        if (acceptChatPacket.getUser() == null)
            acceptChatPacket.setUser("");

        // Lengths count UTF-8 bytes, not chars: session key "ab", host "é" and an empty user give
        // 3 + 3 + 1 = 7, so 15 bytes are allocated.
        msgLen = msgLen + acceptChatPacket.getSessionKey().getBytes("UTF-8").length + 1;
        msgLen = msgLen + acceptChatPacket.getHost().getBytes("UTF-8").length + 1;
        msgLen = msgLen + acceptChatPacket.getUser().getBytes("UTF-8").length + 1;

        // The 8 bytes beyond msgLen are room for the header that writeHeader puts first; msgLen
        // alone is passed to it as the body length.
        ByteBuffer buffers = ByteBuffer.allocate(8 + msgLen);
        packet.writeHeader(buffers, msgLen);
        buffers.put(acceptChatPacket.getSessionKey().getBytes("UTF-8"));
        buffers.put((byte)0);
        buffers.put(acceptChatPacket.getHost().getBytes("UTF-8"));
        buffers.put((byte)0);
        buffers.put(acceptChatPacket.getUser().getBytes("UTF-8"));
        buffers.put((byte)0);

        return buffers;
    }

    @Override
    public final void initType()
    {
        // This is a char literal, so the value stored is 51, not the integer 3.
        type = '3';
    }

    @Override
    public final void dispatch(LsmpPacket msg)
    {
        postMessage(msg.getHeader().command, msg);
    }
}
