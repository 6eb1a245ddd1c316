/*
 * Turns an incoming packet of type -123 into a ChatInviteCancelledEvent and passes it on under its
 * header command; it never builds outgoing bytes. decode reads the header first, then either an
 * error string pair or seven zero-terminated strings, and dispatch hands the result to
 * postMessage.
 */
package com.zalmemex.lookietalkie.lsmp.client.old.codec;

import android.os.Handler;

import com.zalmemex.lookietalkie.lsmp.client.old.LSMPClientConst;
import com.zalmemex.lookietalkie.lsmp.client.EventDispatcher;
import com.zalmemex.lookietalkie.lsmp.client.old.packet.LsmpPacket;
import com.zalmemex.lookietalkie.lsmp.client.old.packet.ChatInviteCancelledEvent;

import java.nio.ByteBuffer;

public final class ChatInviteCancelledEventCodec extends MessageCodec
{
    public ChatInviteCancelledEventCodec(Handler mainThreadHandler)
    {
        super(mainThreadHandler);
    }

    @Override
    public void initType()
    {
        // The type code is kept in the inherited type field; decode never compares the header
        // against it.
        this.type = -123;
    }

    @Override
    public LsmpPacket decode(ByteBuffer inputBuffer)
    {
        ChatInviteCancelledEvent messagePacket = new ChatInviteCancelledEvent();
        messagePacket.readHeader(inputBuffer);

        // An error header carries a string pair instead of the event body, so none of the event
        // fields below are set in that case.
        if(LSMPClientConst.TYPE_ERROR == messagePacket.getType())
        {
            messagePacket.readStringPair(inputBuffer);
        }
        else
        {
            // The leading field is read but not kept.
            EventDispatcher.readNullTerminatedString(inputBuffer);
            // The strings sit back to back in the buffer, so each read must happen in this exact
            // order, or every later field shifts by one.
            String id = EventDispatcher.readNullTerminatedString(inputBuffer);
            String firstArg = EventDispatcher.readNullTerminatedString(inputBuffer);
            String secondArg = EventDispatcher.readNullTerminatedString(inputBuffer);
            String thirdArg = EventDispatcher.readNullTerminatedString(inputBuffer);
            String fourthArg = EventDispatcher.readNullTerminatedString(inputBuffer);
            String fifthArg = EventDispatcher.readNullTerminatedString(inputBuffer);

            // The packet's fields do not follow wire order: the last string read goes to setFirst,
            // and the first kept one goes to setSecond.
            messagePacket.setSecond(id);
            messagePacket.setThird(firstArg);
            messagePacket.extraFirst = secondArg;
            messagePacket.extraSecond = thirdArg;
            messagePacket.extraThird = fourthArg;
            messagePacket.setFirst(fifthArg);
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
        // Decode-only, so any caller asking this codec for bytes gets null.
        return null;
    }
}
