/*
 * Handles AddContactGroupPacket bytes. encode writes a session key and the first field as
 * NUL-terminated UTF-8 after the header. decode keeps the second string of a success body as the
 * packet's second field, or reads an error string pair. dispatch posts the packet under its header
 * command.
 */
package com.zalmemex.lookietalkie.lsmp.client.old.codec;

import android.os.Handler;

import com.zalmemex.lookietalkie.lsmp.client.old.LSMPClientConst;
import com.zalmemex.lookietalkie.lsmp.client.EventDispatcher;
import com.zalmemex.lookietalkie.lsmp.client.old.packet.LsmpPacket;
import com.zalmemex.lookietalkie.lsmp.client.old.packet.AddContactGroupPacket;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;

public final class AddContactGroupCodec extends MessageCodec
{

    public AddContactGroupCodec(Handler mHandler)
    {
        super(mHandler);
    }
    
    @Override
    public final void initType()
    {
        // The value 18 goes into the base class's type field.
        type = 18;
    }

    @Override
    public final LsmpPacket decode(ByteBuffer buffer)
    {
        AddContactGroupPacket msg = new AddContactGroupPacket();
        msg.readHeader(buffer);
        // On success, the leading string is consumed only to reach the next one, which becomes
        // second.
        if(LSMPClientConst.TYPE_ERROR == msg.getType())
        {
            msg.readStringPair(buffer);
        } else
        {
            EventDispatcher.readNullTerminatedString(buffer);
            msg.setSecond(EventDispatcher.readNullTerminatedString(buffer));
        }
        return msg;
    }

    @Override
    public final ByteBuffer encode(LsmpPacket lsmpmessage) throws UnsupportedEncodingException
    {
        AddContactGroupPacket msg = (AddContactGroupPacket)lsmpmessage;
        int length = 0;
        // These defaults change the caller's packet, which is the same object written to below.
        if (msg.getSessionKey() == null) msg.setSessionKey("");
        if (msg.getFirst() == null) msg.setFirst("");
        // Key "ab" and first "grp" give 3 + 4 = 7 body bytes, so 15 are allocated.
        length += msg.getSessionKey().getBytes("UTF-8").length + 1;
        length += msg.getFirst().getBytes("UTF-8").length + 1;
        ByteBuffer buffer = ByteBuffer.allocate(length + 8);
        // writeHeader is called on the cast object, which is the same instance as lsmpmessage.
        msg.writeHeader(buffer, length);
        buffer.put(msg.getSessionKey().getBytes("UTF-8"));
        buffer.put((byte)0);
        buffer.put(msg.getFirst().getBytes("UTF-8"));
        buffer.put((byte)0);
        return buffer;
    }

    @Override
    public final void dispatch(LsmpPacket lsmpmessage)
    {
        postMessage(lsmpmessage.getHeader().command, lsmpmessage);
    }
}
