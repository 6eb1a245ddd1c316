/*
 * Handles incoming type 115 keep-alive events: the header is read, then the body is parsed by
 * type, and the result is posted to the Handler by header command.
 */
package com.zalmemex.lookietalkie.lsmp.client.old.codec;

import android.os.Handler;

import com.zalmemex.lookietalkie.lsmp.client.old.LSMPClientConst;
import com.zalmemex.lookietalkie.lsmp.client.EventDispatcher;
import com.zalmemex.lookietalkie.lsmp.client.old.packet.KeepAliveEvent;
import com.zalmemex.lookietalkie.lsmp.client.old.packet.LsmpPacket;

import java.nio.ByteBuffer;

/**
 * Decodes type 115 messages into a KeepAliveEvent; encode returns null.
 */
public final class KeepAliveEventCodec extends MessageCodec
{

    public KeepAliveEventCodec(Handler mHandler)
    {
        super(mHandler);
    }
    
    @Override
    public final void initType()
    {
        type = 115;
    }

    @Override
    public final LsmpPacket decode(ByteBuffer buffer)
    {
        KeepAliveEvent lsmpMessage = new KeepAliveEvent();
        lsmpMessage.readHeader(buffer);
        // The type set by readHeader decides whether an error pair or a single string follows.
        if(LSMPClientConst.TYPE_ERROR == lsmpMessage.getType())
            lsmpMessage.readStringPair(buffer);
        else
        {
            // The one string of a normal event is consumed and not stored, so decode sets nothing
            // beyond the header.
            EventDispatcher.readNullTerminatedString(buffer);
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
        // The header command becomes the Handler message code, as in the other codecs here.
        postMessage(lsmpmessage.getHeader().command, lsmpmessage);
    }
}
