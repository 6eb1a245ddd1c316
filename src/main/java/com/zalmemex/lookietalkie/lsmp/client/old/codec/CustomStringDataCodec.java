/*
 * Encodes and decodes the 0x62 custom string data exchange. encode writes the session key and
 * three string fields as zero-terminated UTF-8 after a header. decode reads the reply header and
 * either an error string pair or four strings, keeping the last three in fourth, fifth and sixth.
 * dispatch passes decoded packets on under their header command.
 */
package com.zalmemex.lookietalkie.lsmp.client.old.codec;

import android.os.Handler;

import com.zalmemex.lookietalkie.lsmp.client.old.LSMPClientConst;
import com.zalmemex.lookietalkie.lsmp.client.EventDispatcher;
import com.zalmemex.lookietalkie.lsmp.client.old.packet.CustomStringDataPacket;
import com.zalmemex.lookietalkie.lsmp.client.old.packet.LsmpPacket;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;

public final class CustomStringDataCodec extends MessageCodec
{
    public CustomStringDataCodec(Handler mainThreadHandler)
    {
        super(mainThreadHandler);
    }

    @Override
    public void initType()
    {
        this.type = 0x62;
    }

    @Override
    public LsmpPacket decode(ByteBuffer inputBuffer)
    {
        CustomStringDataPacket messagePacket = new CustomStringDataPacket();
        messagePacket.readHeader(inputBuffer);

        // An error reply leaves fourth, fifth and sixth unset.
        if(LSMPClientConst.TYPE_ERROR == messagePacket.getType())
        {
            messagePacket.readStringPair(inputBuffer);
        }
        else
        {
            // The leading field is read but not kept.
            EventDispatcher.readNullTerminatedString(inputBuffer);
            String fourthArg = EventDispatcher.readNullTerminatedString(inputBuffer);
            String fifthArg = EventDispatcher.readNullTerminatedString(inputBuffer);
            // The value is stored as a raw string in sixth; nothing here parses it as a number.
            String nameValuePairCount = EventDispatcher.readNullTerminatedString(inputBuffer);

            messagePacket.fourth = fourthArg;
            messagePacket.fifth = fifthArg;
            messagePacket.sixth = nameValuePairCount;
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

        // The cast fails for any packet type other than CustomStringDataPacket.
        CustomStringDataPacket customStringDataMessage = (CustomStringDataPacket)message;

        // Nulls become empty strings on the caller's packet itself, so each missing field goes out
        // as a single zero byte.
        if(customStringDataMessage.getSessionKey() == null) {customStringDataMessage.setSessionKey("");}
        if(customStringDataMessage.first == null) {customStringDataMessage.first = "";}
        if(customStringDataMessage.second == null) {customStringDataMessage.second = "";}
        if(customStringDataMessage.third == null) {customStringDataMessage.third = "";}

        // Example: session key "k1", first "ab", and empty second and third give 3 + 3 + 1 + 1 = 8
        // body bytes and a 16-byte buffer.
        size = size + customStringDataMessage.getSessionKey().getBytes("UTF-8").length + 1;
        size = size + customStringDataMessage.first.getBytes("UTF-8").length + 1;
        size = size + customStringDataMessage.second.getBytes("UTF-8").length + 1;
        size = size + customStringDataMessage.third.getBytes("UTF-8").length + 1;

        ByteBuffer byteBuffer = ByteBuffer.allocate(size + 8);

        // writeHeader is given the body size, not the buffer size.
        message.writeHeader(byteBuffer, size);

        // The write order matches the sizing order: session key, first, second, third.
        byteBuffer.put(customStringDataMessage.getSessionKey().getBytes("UTF-8"));
        byteBuffer.put((byte)0);

        byteBuffer.put(customStringDataMessage.first.getBytes("UTF-8"));
        byteBuffer.put((byte)0);

        byteBuffer.put(customStringDataMessage.second.getBytes("UTF-8"));
        byteBuffer.put((byte)0);

        byteBuffer.put(customStringDataMessage.third.getBytes("UTF-8"));
        byteBuffer.put((byte)0);

        return byteBuffer;
    }
}
