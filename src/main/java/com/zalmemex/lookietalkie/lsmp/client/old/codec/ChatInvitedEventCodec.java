/*
 * Decodes an incoming ChatInvitedEvent by reading its header, then either an error string pair or
 * seven zero-terminated strings, the first of which is dropped. dispatch posts the packet under
 * its header command, and encode yields null.
 */
package com.zalmemex.lookietalkie.lsmp.client.old.codec;

import android.os.Handler;

import com.zalmemex.lookietalkie.lsmp.client.old.LSMPClientConst;
import com.zalmemex.lookietalkie.lsmp.client.EventDispatcher;
import com.zalmemex.lookietalkie.lsmp.client.old.packet.LsmpPacket;
import com.zalmemex.lookietalkie.lsmp.client.old.packet.ChatInvitedEvent;

import java.nio.ByteBuffer;

public final class ChatInvitedEventCodec extends com.zalmemex.lookietalkie.lsmp.client.old.codec.MessageCodec
{
    public ChatInvitedEventCodec(Handler handler) {
        super(handler);
    }

    @Override
    public final LsmpPacket decode(ByteBuffer buffers)
    {
        ChatInvitedEvent packet = new ChatInvitedEvent();

        packet.readHeader(buffers);
        // For an error reply only the string pair is read, which leaves the title, summary, detail
        // and the three extra fields unset.
        if (LSMPClientConst.TYPE_ERROR == packet.getType())
        {
            packet.readStringPair(buffers);
        }
        else
        {
            // The skipped leading string still has to be consumed so that the title read starts at
            // the right offset.
            EventDispatcher.readNullTerminatedString(buffers);
            packet.setTitle(EventDispatcher.readNullTerminatedString(buffers));
            packet.setSummary(EventDispatcher.readNullTerminatedString(buffers));
            packet.setDetail(EventDispatcher.readNullTerminatedString(buffers));
            packet.prefix = EventDispatcher.readNullTerminatedString(buffers);
            packet.suffix = EventDispatcher.readNullTerminatedString(buffers);
            packet.separator = EventDispatcher.readNullTerminatedString(buffers);
        }
        return packet;
    }

    @Override
    public final ByteBuffer encode(LsmpPacket packet) {
        // Nothing is encoded; callers get null.
        return null;
    }

    @Override
    public final void initType()
    {
        // 129 does not fit in a signed byte, so the cast wraps it to -127, and that is the value
        // stored.
        type = (byte) 129;
    }

    @Override
    public final void dispatch(LsmpPacket msg)
    {
        postMessage(msg.getHeader().command, msg);
    }

}
