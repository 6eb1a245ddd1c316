/*
 * Converts CancelInvitingChatPacket objects to and from bytes. encode writes a session key, first
 * and second as NUL-terminated UTF-8 strings after the header. decode keeps the second string of a
 * success body as third, or reads an error string pair. dispatch posts each packet under its
 * header command.
 */
package com.zalmemex.lookietalkie.lsmp.client.old.codec;

import android.os.Handler;

import com.zalmemex.lookietalkie.lsmp.client.old.LSMPClientConst;
import com.zalmemex.lookietalkie.lsmp.client.EventDispatcher;
import com.zalmemex.lookietalkie.lsmp.client.old.packet.LsmpPacket;
import com.zalmemex.lookietalkie.lsmp.client.old.packet.CancelInvitingChatPacket;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;

public final class CancelInvitingChatCodec extends MessageCodec
{
    public CancelInvitingChatCodec(Handler mainThreadHandler)
    {
        super(mainThreadHandler);
    }

    @Override
    public void initType()
    {
        // Hex 0x36 is 54 in decimal.
        this.type = 0x36;
    }

    @Override
    public LsmpPacket decode(ByteBuffer inputBuffer)
    {
        CancelInvitingChatPacket messagePacket = new CancelInvitingChatPacket();
        messagePacket.readHeader(inputBuffer);

        // Success bodies set only third; fields first and second, which encode writes, are not
        // filled on decode.
        if(LSMPClientConst.TYPE_ERROR == messagePacket.getType())
        {
            messagePacket.readStringPair(inputBuffer);
        }
        else
        {
            // The leading field is read but not kept.
            EventDispatcher.readNullTerminatedString(inputBuffer);
            String thirdField = EventDispatcher.readNullTerminatedString(inputBuffer);

            messagePacket.setThird(thirdField);
        }

        return messagePacket;
    }

    @Override
    public void dispatch(LsmpPacket message)
    {
        postMessage(message.getHeader().command, message);
    }

    @Override
    public ByteBuffer encode(LsmpPacket message) throws UnsupportedEncodingException
    {
        int size = 0;

        CancelInvitingChatPacket triad = (CancelInvitingChatPacket)message;

        // Nulls become empty strings on the caller's packet, so encoding changes it.
        if(triad.getSessionKey() == null) {triad.setSessionKey("");}
        if(triad.getFirst() == null) {triad.setFirst("");}    
        if(triad.getSecond() == null) {triad.setSecond("");}

        // Key "ab", first "x" and second "yz" give 3 + 2 + 3 = 8 body bytes, so 16 are allocated.
        size = size + triad.getSessionKey().getBytes("UTF-8").length + 1;
        size = size + triad.getFirst().getBytes("UTF-8").length + 1;
        size = size + triad.getSecond().getBytes("UTF-8").length + 1;

        ByteBuffer byteBuffer = ByteBuffer.allocate(size + 8);

        // The header is written before the strings, which append at the buffer's position.
        message.writeHeader(byteBuffer, size);

        byteBuffer.put(triad.getSessionKey().getBytes("UTF-8"));
        byteBuffer.put((byte)0);

        byteBuffer.put(triad.getFirst().getBytes("UTF-8"));
        byteBuffer.put((byte)0);

        byteBuffer.put(triad.getSecond().getBytes("UTF-8"));
        byteBuffer.put((byte)0);

        // The buffer comes back with its position after the last NUL, not flipped.
        return byteBuffer;
    }
}
