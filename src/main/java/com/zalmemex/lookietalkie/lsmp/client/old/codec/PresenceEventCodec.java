/*
 * Reads presence messages into PresenceEvent objects. The header comes first, then either an error
 * string pair or three body strings, of which the last two are stored. encode produces nothing,
 * and dispatch forwards the event by its header command.
 */
package com.zalmemex.lookietalkie.lsmp.client.old.codec;

import android.os.Handler;

import com.zalmemex.lookietalkie.lsmp.client.old.LSMPClientConst;
import com.zalmemex.lookietalkie.lsmp.client.EventDispatcher;
import com.zalmemex.lookietalkie.lsmp.client.old.packet.LsmpPacket;
import com.zalmemex.lookietalkie.lsmp.client.old.packet.PresenceEvent;

import java.nio.ByteBuffer;

/**
 * Decodes incoming type -94 messages into a PresenceEvent; it builds no outgoing bytes.
 */
public final class PresenceEventCodec extends MessageCodec
{

    public PresenceEventCodec(Handler mHandler)
    {
        super(mHandler);
    }
    
    @Override
    public final void initType()
    {
        type = -94;
    }

    @Override
    public final LsmpPacket decode(ByteBuffer buffer)
    {
        PresenceEvent lsmpMessage = new PresenceEvent();
        lsmpMessage.readHeader(buffer);
        if(LSMPClientConst.TYPE_ERROR == lsmpMessage.getType())
            lsmpMessage.readStringPair(buffer);
        else
        {
            // The first body string is skipped so that the next two reads land on the first and
            // second values.
            EventDispatcher.readNullTerminatedString(buffer);
            lsmpMessage.setFirst(EventDispatcher.readNullTerminatedString(buffer));
            lsmpMessage.setSecond(EventDispatcher.readNullTerminatedString(buffer));
        }
        return lsmpMessage;
    }

    @Override
    public final ByteBuffer encode(LsmpPacket lsmpmessage)
    {
        return null;
    }

    @Override
    public final void dispatch(LsmpPacket lsmpmessage)
    {
        // The event is keyed by the command from the header that decode read.
        postMessage(lsmpmessage.getHeader().command, lsmpmessage);
    }
}
