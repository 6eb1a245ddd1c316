/*
 * Turns incoming type 112 bytes into a UserProfileUpdatedEvent and passes it on through
 * postMessage. Callers decode a buffer, then dispatch the packet; this codec builds nothing for
 * sending.
 */
package com.zalmemex.lookietalkie.lsmp.client.old.codec;

import android.os.Handler;

import com.zalmemex.lookietalkie.lsmp.client.old.LSMPClientConst;
import com.zalmemex.lookietalkie.lsmp.client.EventDispatcher;
import com.zalmemex.lookietalkie.lsmp.client.old.packet.LsmpPacket;
import com.zalmemex.lookietalkie.lsmp.client.old.packet.UserProfileUpdatedEvent;

import java.nio.ByteBuffer;

/**
 * Decodes type 112 messages into a UserProfileUpdatedEvent; encode returns null.
 */
public final class UserProfileUpdatedEventCodec extends MessageCodec
{

    public UserProfileUpdatedEventCodec(Handler mHandler)
    {
        super(mHandler);
    }
    
    @Override
    public final void initType()
    {
        type = 112;
    }

    @Override
    public final LsmpPacket decode(ByteBuffer buffer)
    {
        UserProfileUpdatedEvent lsmpMessage = new UserProfileUpdatedEvent();
        // The header must be read first, because getType below depends on what readHeader fills
        // in.
        lsmpMessage.readHeader(buffer);
        // Unless the header type is -103, the first string is read and dropped so the second lands
        // in value.
        if(LSMPClientConst.TYPE_ERROR == lsmpMessage.getType())
            lsmpMessage.readStringPair(buffer);
        else
        {
            EventDispatcher.readNullTerminatedString(buffer);
            lsmpMessage.setValue(EventDispatcher.readNullTerminatedString(buffer));
        }
        return lsmpMessage;
    }

    @Override
    public final ByteBuffer encode(LsmpPacket lsmpmessage)
    {
        // Nothing is built for sending, so a caller gets no buffer back from this codec.
        return null;
    }

    @Override
    public final void dispatch(LsmpPacket lsmpmessage)
    {
        // The header's command byte is the message code, and the decoded packet travels with it.
        postMessage(lsmpmessage.getHeader().command, lsmpmessage);
    }
}
