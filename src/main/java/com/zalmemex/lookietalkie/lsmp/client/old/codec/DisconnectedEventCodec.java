/*
 * Decodes the type -79 disconnected notice into a DisconnectedEvent. After the header it reads
 * either an error string pair or two strings, of which only the second is stored as the value.
 * dispatch posts it under its header command; encode has no output and returns null.
 */
package com.zalmemex.lookietalkie.lsmp.client.old.codec;

import android.os.Handler;

import com.zalmemex.lookietalkie.lsmp.client.old.LSMPClientConst;
import com.zalmemex.lookietalkie.lsmp.client.EventDispatcher;
import com.zalmemex.lookietalkie.lsmp.client.old.packet.LsmpPacket;
import com.zalmemex.lookietalkie.lsmp.client.old.packet.DisconnectedEvent;

import java.nio.ByteBuffer;

public final class DisconnectedEventCodec extends MessageCodec
{
    public DisconnectedEventCodec(Handler mainThreadHandler)
    {
        super(mainThreadHandler);
    }

    @Override
    public void initType()
    {
        this.type = -79;
    }

    @Override
    public LsmpPacket decode(ByteBuffer inputBuffer)
    {
        DisconnectedEvent messagePacket = new DisconnectedEvent();
        messagePacket.readHeader(inputBuffer);

        // On error the value stays unset.
        if(LSMPClientConst.TYPE_ERROR == messagePacket.getType())
        {
            messagePacket.readStringPair(inputBuffer);
        }
        else
        {
            // The leading field is read but not kept.
            EventDispatcher.readNullTerminatedString(inputBuffer);
            String value = EventDispatcher.readNullTerminatedString(inputBuffer);

            messagePacket.setValue(value);
        }

        return messagePacket;
    }

    @Override
    public void dispatch(LsmpPacket message)
    {
        postMessage(message.getHeader().command, message);
    }

    @Override
    public ByteBuffer encode(LsmpPacket message)
    {
        // Decode-only, so null is returned.
        return null;
    }
}
