/*
 * Converts the keep-alive message between bytes and KeepAlivePacket, and posts decoded packets to
 * the Handler by header command. A request holds the session key and a token, each NUL-terminated
 * UTF-8 after the header. A normal reply has one string, which is consumed and not stored. An
 * error reply is read through readStringPair. Decode checks the type set by readHeader, so the
 * header is read first.
 */
package com.zalmemex.lookietalkie.lsmp.client.old.codec;

import android.os.Handler;

import com.zalmemex.lookietalkie.lsmp.client.old.LSMPClientConst;
import com.zalmemex.lookietalkie.lsmp.client.EventDispatcher;
import com.zalmemex.lookietalkie.lsmp.client.old.packet.LsmpPacket;
import com.zalmemex.lookietalkie.lsmp.client.old.packet.KeepAlivePacket;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;

public final class KeepAliveCodec extends MessageCodec
{
    public KeepAliveCodec(Handler handler)
    {
        super(handler);
    }

    @Override
    public final LsmpPacket decode(ByteBuffer buffers)
    {
        KeepAlivePacket packet = new KeepAlivePacket();

        packet.readHeader(buffers);
        // The type picks the body layout, and only error replies carry fields that readStringPair
        // stores.
        if (LSMPClientConst.TYPE_ERROR == packet.getType())
        {
            packet.readStringPair(buffers);
        }
        else
        {
            // The reply string is read only to move past it; the packet keeps nothing from it.
            EventDispatcher.readNullTerminatedString(buffers);
        }
        return packet;
    }

    @Override
    public final ByteBuffer encode(LsmpPacket packet) throws UnsupportedEncodingException {
        KeepAlivePacket keepAlivePacket = (KeepAlivePacket) packet;
        int msgLen = 0;
        // Nulls in the key or token become "" on the caller's packet, so encode changes it.
        if (keepAlivePacket.getSessionKey() == null)
        	keepAlivePacket.setSessionKey("");

        if (keepAlivePacket.getToken() == null)
        	keepAlivePacket.setToken("");

        // For example, key "ab" and token "xyz" give 3 + 4 = 7 payload bytes and a 15-byte buffer.
        msgLen = msgLen + keepAlivePacket.getSessionKey().getBytes("UTF-8").length + 1;
        msgLen = msgLen + keepAlivePacket.getToken().getBytes("UTF-8").length + 1;

        ByteBuffer buffers = ByteBuffer.allocate(8 + msgLen);
        packet.writeHeader(buffers, msgLen);
        // The session key is written before the token, matching the order summed above.
        buffers.put(keepAlivePacket.getSessionKey().getBytes("UTF-8"));
        buffers.put((byte)0);
        buffers.put(keepAlivePacket.getToken().getBytes("UTF-8"));
        buffers.put((byte)0);

        return buffers;
    }

    @Override
    public final void initType()
    {
        // The cast to signed byte turns 241 into -15 before the assignment.
        type = (byte) 241;
    }

    @Override
    public final void dispatch(LsmpPacket msg)
    {
        postMessage(msg.getHeader().command, msg);
    }

}
