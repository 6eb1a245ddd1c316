/*
 * Converts the invite-add message between bytes and InviteAddPacket, and posts decoded packets to
 * the Handler by header command. The codec type is set from a char literal. A request carries four
 * NUL-terminated UTF-8 strings: session key, code, label, note. A normal reply has its second
 * string stored through setCode, so encode and decode share that one field. Error replies go to
 * readStringPair, chosen by the type read in readHeader.
 */
package com.zalmemex.lookietalkie.lsmp.client.old.codec;

import android.os.Handler;

import com.zalmemex.lookietalkie.lsmp.client.old.LSMPClientConst;
import com.zalmemex.lookietalkie.lsmp.client.EventDispatcher;
import com.zalmemex.lookietalkie.lsmp.client.old.packet.InviteAddPacket;
import com.zalmemex.lookietalkie.lsmp.client.old.packet.LsmpPacket;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;

public final class InviteAddCodec extends MessageCodec
{
    public InviteAddCodec(Handler handler)
    {
        super(handler);
    }

    @Override
    public final LsmpPacket decode(ByteBuffer buffers)
    {
        InviteAddPacket packet = new InviteAddPacket();

        packet.readHeader(buffers);
        // The type set by readHeader picks between the error pair and the two-string reply.
        if (LSMPClientConst.TYPE_ERROR == packet.getType())
        {
            packet.readStringPair(buffers);
        }
        else
        {
            // The leading string is discarded; the second is the chat id, kept in code as in the
            // request.
            EventDispatcher.readNullTerminatedString(buffers);
            packet.setCode(EventDispatcher.readNullTerminatedString(buffers));
        }
        return packet;
    }

    @Override
    public final ByteBuffer encode(LsmpPacket packet) throws UnsupportedEncodingException {
        InviteAddPacket inviteAddPacket = (InviteAddPacket) packet;
        int msgLen = 0;
        // Each null field is replaced with "" on the caller's packet, so encoding changes it.
        if (inviteAddPacket.getSessionKey() == null)
            inviteAddPacket.setSessionKey("");

        if (inviteAddPacket.getCode() == null)
            inviteAddPacket.setCode("");

        if (inviteAddPacket.getLabel() == null)
            inviteAddPacket.setLabel("");

        if (inviteAddPacket.getNote() == null)
            inviteAddPacket.setNote("");

        // Each field adds its UTF-8 byte length plus one terminator. For example, key "s", code
        // "42", label "" and note "hi" give 2 + 3 + 1 + 3 = 9, so 17 bytes are allocated.
        msgLen = msgLen + inviteAddPacket.getSessionKey().getBytes("UTF-8").length + 1;
        msgLen = msgLen + inviteAddPacket.getCode().getBytes("UTF-8").length + 1;
        msgLen = msgLen + inviteAddPacket.getLabel().getBytes("UTF-8").length + 1;
        msgLen = msgLen + inviteAddPacket.getNote().getBytes("UTF-8").length + 1;

        // The extra 8 bytes hold the header; writeHeader is given only the payload length.
        ByteBuffer buffers = ByteBuffer.allocate(8 + msgLen);
        packet.writeHeader(buffers, msgLen);
        // The write order must match the sum above: session key, code, label, note.
        buffers.put(inviteAddPacket.getSessionKey().getBytes("UTF-8"));
        buffers.put((byte)0);
        buffers.put(inviteAddPacket.getCode().getBytes("UTF-8"));
        buffers.put((byte)0);
        buffers.put(inviteAddPacket.getLabel().getBytes("UTF-8"));
        buffers.put((byte)0);
        buffers.put(inviteAddPacket.getNote().getBytes("UTF-8"));
        buffers.put((byte)0);

        return buffers;
    }

    @Override
    public final void initType()
    {
        // The char literal stores its code, 64.
        type = '@';
    }

    @Override
    public final void dispatch(LsmpPacket msg)
    {
        // The packet is posted under its header command, not under this codec's type.
        postMessage(msg.getHeader().command, msg);
    }
}
