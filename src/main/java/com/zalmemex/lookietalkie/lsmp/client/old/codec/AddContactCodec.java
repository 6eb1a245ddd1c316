/*
 * Serializes AddContactPacket objects as a header followed by four NUL-terminated UTF-8 strings:
 * session key, title, subject and body. It parses replies that hold either an error string pair or
 * one string that is skipped. Decoded packets are posted to the handler under their header
 * command.
 */
package com.zalmemex.lookietalkie.lsmp.client.old.codec;

import android.os.Handler;

import com.zalmemex.lookietalkie.lsmp.client.old.LSMPClientConst;
import com.zalmemex.lookietalkie.lsmp.client.EventDispatcher;
import com.zalmemex.lookietalkie.lsmp.client.old.packet.LsmpPacket;
import com.zalmemex.lookietalkie.lsmp.client.old.packet.AddContactPacket;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;

public final class AddContactCodec extends com.zalmemex.lookietalkie.lsmp.client.old.codec.MessageCodec
{
    public AddContactCodec(Handler handler)
    {
        super(handler);
    }

    @Override
    public final LsmpPacket decode(ByteBuffer buffers)
    {
        AddContactPacket packet = new AddContactPacket();

        packet.readHeader(buffers);
        // The error branch keeps its string pair; any other type reads one string and throws it
        // away, so no body fields are set.
        if (LSMPClientConst.TYPE_ERROR == packet.getType())
        {
            packet.readStringPair(buffers);
        }
        else
        {
            EventDispatcher.readNullTerminatedString(buffers);
        }
        return packet;
    }

    @Override
    public final ByteBuffer encode(LsmpPacket packet) throws UnsupportedEncodingException {
        AddContactPacket noticeDetailPacket = (AddContactPacket) packet;
        int msgLen = 0;
        // Each null field is set to an empty string on the caller's packet, so encoding mutates it
        // and an empty field costs exactly one NUL byte.
        if (noticeDetailPacket.getSessionKey() == null)
            noticeDetailPacket.setSessionKey("");

        if (noticeDetailPacket.getTitle() == null)
            noticeDetailPacket.setTitle("");

        if (noticeDetailPacket.getSubject() == null)
            noticeDetailPacket.setSubject("");

        if (noticeDetailPacket.getBody() == null)
            noticeDetailPacket.setBody("");

        // UTF-8 byte counts matter here: key "k", title "Hi", subject "" and body "né" give 2 + 3
        // + 1 + 4 = 10 body bytes and an 18-byte buffer.
        msgLen = msgLen + noticeDetailPacket.getSessionKey().getBytes("UTF-8").length + 1;
        msgLen = msgLen + noticeDetailPacket.getTitle().getBytes("UTF-8").length + 1;
        msgLen = msgLen + noticeDetailPacket.getSubject().getBytes("UTF-8").length + 1;
        msgLen = msgLen + noticeDetailPacket.getBody().getBytes("UTF-8").length + 1;

        ByteBuffer buffers = ByteBuffer.allocate(8 + msgLen);
        // The length passed is the body size alone; the header bytes are the extra 8 in the
        // allocation.
        packet.writeHeader(buffers, msgLen);
        // The write order must match the order of the length sum and what the receiver expects;
        // swapping two puts keeps the size but moves fields.
        buffers.put(noticeDetailPacket.getSessionKey().getBytes("UTF-8"));
        buffers.put((byte)0);
        buffers.put(noticeDetailPacket.getTitle().getBytes("UTF-8"));
        buffers.put((byte)0);
        buffers.put(noticeDetailPacket.getSubject().getBytes("UTF-8"));
        buffers.put((byte)0);
        buffers.put(noticeDetailPacket.getBody().getBytes("UTF-8"));
        buffers.put((byte)0);

        return buffers;
    }

    @Override
    public final void initType()
    {
        // The decimal 22, not hex.
        type = 22;
    }

    @Override
    public final void dispatch(LsmpPacket msg)
    {
        postMessage(msg.getHeader().command, msg);
    }
}
