/*
 * Handles the 0x41 enter-chat-room exchange. encode writes a header, then the session key, first
 * and second as zero-terminated UTF-8. decode reads the reply header and either an error string
 * pair or two strings, storing the second in third. dispatch posts the decoded packet under its
 * header command.
 */
package com.zalmemex.lookietalkie.lsmp.client.old.codec;

import android.os.Handler;

import com.zalmemex.lookietalkie.lsmp.client.old.LSMPClientConst;
import com.zalmemex.lookietalkie.lsmp.client.EventDispatcher;
import com.zalmemex.lookietalkie.lsmp.client.old.packet.LsmpPacket;
import com.zalmemex.lookietalkie.lsmp.client.old.packet.EnterChatRoomPacket;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;

public final class EnterChatRoomCodec extends MessageCodec
{
    public EnterChatRoomCodec(Handler mainThreadHandler)
    {
        super(mainThreadHandler);
    }

    @Override
    public void initType()
    {
        this.type = 0x41;
    }

    @Override
    public LsmpPacket decode(ByteBuffer inputBuffer)
    {
        EnterChatRoomPacket messagePacket = new EnterChatRoomPacket();
        messagePacket.readHeader(inputBuffer);

        // An error reply leaves third unset.
        if(LSMPClientConst.TYPE_ERROR == messagePacket.getType())
        {
            messagePacket.readStringPair(inputBuffer);
        }
        else
        {
            // The leading field is read but not kept.
            EventDispatcher.readNullTerminatedString(inputBuffer);
            String userName = EventDispatcher.readNullTerminatedString(inputBuffer);

            // The reply's second string goes into third, not into first or second, which are the
            // fields encode sends.
            messagePacket.setThird(userName);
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

        // The cast throws ClassCastException for any other packet type.
        EnterChatRoomPacket trio = (EnterChatRoomPacket)message;

        // Nulls are replaced by empty strings on the packet itself, so the caller sees the change
        // after encoding.
        if(trio.getSessionKey() == null) {trio.setSessionKey("");}
        if(trio.getFirst() == null) {trio.setFirst("");}
        if(trio.getSecond() == null) {trio.setSecond("");}

        // Example: key "k", first "room" and an empty second give 2 + 5 + 1 = 8 body bytes and a
        // 16-byte buffer.
        size = size + trio.getSessionKey().getBytes("UTF-8").length + 1;
        size = size + trio.getFirst().getBytes("UTF-8").length + 1;
        size = size + trio.getSecond().getBytes("UTF-8").length + 1;

        ByteBuffer byteBuffer = ByteBuffer.allocate(size + 8);

        // The header goes before the body and is told only the body length.
        message.writeHeader(byteBuffer, size);

        byteBuffer.put(trio.getSessionKey().getBytes("UTF-8"));
        byteBuffer.put((byte)0);

        byteBuffer.put(trio.getFirst().getBytes("UTF-8"));
        byteBuffer.put((byte)0);

        byteBuffer.put(trio.getSecond().getBytes("UTF-8"));
        byteBuffer.put((byte)0);

        // The position ends after the last terminator, because the buffer is not flipped.
        return byteBuffer;
    }
}
