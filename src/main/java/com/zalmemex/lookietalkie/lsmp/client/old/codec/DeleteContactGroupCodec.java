/*
 * Sends a delete-contact-group request of type 0x14 and reads its answer. encode lays out a
 * header, then the session key and value as zero-terminated UTF-8. decode reads the reply header
 * and either an error string pair or one discarded string. dispatch hands the decoded packet to
 * postMessage under its header command.
 */
package com.zalmemex.lookietalkie.lsmp.client.old.codec;

import android.os.Handler;

import com.zalmemex.lookietalkie.lsmp.client.old.LSMPClientConst;
import com.zalmemex.lookietalkie.lsmp.client.EventDispatcher;
import com.zalmemex.lookietalkie.lsmp.client.old.packet.LsmpPacket;
import com.zalmemex.lookietalkie.lsmp.client.old.packet.DeleteContactGroupPacket;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;

public final class DeleteContactGroupCodec extends MessageCodec
{
    public DeleteContactGroupCodec(Handler mainThreadHandler)
    {
        super(mainThreadHandler);
    }

    @Override
    public void initType()
    {
        this.type = 0x14;
    }

    @Override
    public LsmpPacket decode(ByteBuffer inputBuffer)
    {
        DeleteContactGroupPacket messagePacket = new DeleteContactGroupPacket();
        messagePacket.readHeader(inputBuffer);

        // On success the reply packet carries only its header, because the body string is not
        // stored.
        if(LSMPClientConst.TYPE_ERROR == messagePacket.getType())
        {
            messagePacket.readStringPair(inputBuffer);
        }
        else
        {
            // The single field is read but not kept.
            EventDispatcher.readNullTerminatedString(inputBuffer);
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

        DeleteContactGroupPacket stringPairRequestPacket = (DeleteContactGroupPacket)message;

        // Empty strings stand in for nulls on the packet itself, so both fields encode as at least
        // a terminator byte.
        if(stringPairRequestPacket.getSessionKey() == null){stringPairRequestPacket.setSessionKey("");}
        if(stringPairRequestPacket.getValue() == null){stringPairRequestPacket.setValue("");}

        // The size counts UTF-8 bytes plus one terminator each, so an empty value contributes 1;
        // key "g" and value "7" make 4.
        size = size + stringPairRequestPacket.getSessionKey().getBytes("UTF-8").length + 1;
        size = size + stringPairRequestPacket.getValue().getBytes("UTF-8").length + 1;

        // The 8 bytes on top of the body leave room for writeHeader.
        ByteBuffer byteBuffer = ByteBuffer.allocate(size + 8);

        message.writeHeader(byteBuffer, size);

        byteBuffer.put(stringPairRequestPacket.getSessionKey().getBytes("UTF-8"));
        byteBuffer.put((byte)0);

        // The value follows the session key, matching the order in which the sizes were summed.
        byteBuffer.put(stringPairRequestPacket.getValue().getBytes("UTF-8"));
        byteBuffer.put((byte)0);

        return byteBuffer;
    }
}
