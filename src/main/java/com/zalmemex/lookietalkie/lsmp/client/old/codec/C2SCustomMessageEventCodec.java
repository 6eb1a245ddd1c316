/*
 * Decodes received type -13 packets into C2SCustomMessageEvent objects and posts them to the
 * handler under their header command. encode returns null, so this codec only handles incoming
 * data. A success body is read string by string in wire order; an error body is read as a string
 * pair.
 */
package com.zalmemex.lookietalkie.lsmp.client.old.codec;

import android.os.Handler;

import com.zalmemex.lookietalkie.lsmp.client.old.LSMPClientConst;
import com.zalmemex.lookietalkie.lsmp.client.EventDispatcher;
import com.zalmemex.lookietalkie.lsmp.client.old.packet.LsmpPacket;
import com.zalmemex.lookietalkie.lsmp.client.old.packet.C2SCustomMessageEvent;

import java.nio.ByteBuffer;

/**
 * Codec for type -13 packets. A received body has four strings; the first is discarded and the
 * rest are stored as first, second and third.
 */
public final class C2SCustomMessageEventCodec extends MessageCodec
{
    public C2SCustomMessageEventCodec(Handler mainThreadHandler)
    {
        super(mainThreadHandler);
    }

    @Override
    public void initType()
    {
        this.type = -13;
    }

    @Override
    public LsmpPacket decode(ByteBuffer inputBuffer)
    {
        C2SCustomMessageEvent messagePacket = new C2SCustomMessageEvent();
        messagePacket.readHeader(inputBuffer);

        // The error path fills only the string pair; first, second and third stay unset.
        if(LSMPClientConst.TYPE_ERROR == messagePacket.getType())
        {
            messagePacket.readStringPair(inputBuffer);
        }
        else
        {
            // The leading field is read but not kept.
            EventDispatcher.readNullTerminatedString(inputBuffer);
            // These three reads have to stay in this order because each one starts where the
            // previous NUL ended.
            String customType = EventDispatcher.readNullTerminatedString(inputBuffer);
            String customBody = EventDispatcher.readNullTerminatedString(inputBuffer);
            String from = EventDispatcher.readNullTerminatedString(inputBuffer);

            messagePacket.setFirst(customType);
            messagePacket.setSecond(customBody);
            messagePacket.setThird(from);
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
        // No bytes are produced for this type; a caller that encodes through this codec gets null.
        return null;
    }
}
