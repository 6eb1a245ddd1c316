/*
 * Converts the invite-chat message between bytes and InviteChatPacket, and posts decoded packets
 * to the Handler by header command. The codec type is set from a char literal. The request and
 * reply use different fields. Encode writes session key, zip, state, street and city as
 * NUL-terminated UTF-8 strings. A normal reply has three strings: the first is dropped, then
 * country and phone are stored. Error replies are read by readStringPair after readHeader sets the
 * type.
 */
package com.zalmemex.lookietalkie.lsmp.client.old.codec;

import android.os.Handler;

import com.zalmemex.lookietalkie.lsmp.client.old.LSMPClientConst;
import com.zalmemex.lookietalkie.lsmp.client.EventDispatcher;
import com.zalmemex.lookietalkie.lsmp.client.old.packet.InviteChatPacket;
import com.zalmemex.lookietalkie.lsmp.client.old.packet.LsmpPacket;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;

public final class InviteChatCodec extends com.zalmemex.lookietalkie.lsmp.client.old.codec.MessageCodec
{
    public InviteChatCodec(Handler handler)
    {
        super(handler);
    }

    @Override
    public final LsmpPacket decode(ByteBuffer buffers)
    {
        InviteChatPacket packet = new InviteChatPacket();

        packet.readHeader(buffers);
        // Error replies have their own layout, so country and phone are read only for non-error
        // types.
        if (LSMPClientConst.TYPE_ERROR == packet.getType())
        {
            packet.readStringPair(buffers);
        }
        else
        {
            EventDispatcher.readNullTerminatedString(buffers);
            // Country and phone are set in wire order; swapping these calls would swap the values.
            packet.setCountry(EventDispatcher.readNullTerminatedString(buffers));
            packet.setPhone(EventDispatcher.readNullTerminatedString(buffers));
        }
        return packet;
    }

    @Override
    public final ByteBuffer encode(LsmpPacket packet) throws UnsupportedEncodingException {
        InviteChatPacket contactAddressPacket = (InviteChatPacket) packet;
        int msgLen = 0;
        // Nulls become "" on the caller's packet, so any of the five fields is non-null after
        // encode.
        if (contactAddressPacket.getSessionKey() == null)
        	contactAddressPacket.setSessionKey("");

        if (contactAddressPacket.getZip() == null)
        	contactAddressPacket.setZip("");

        if (contactAddressPacket.getState() == null)
        	contactAddressPacket.setState("");

        if (contactAddressPacket.getStreet() == null)
        	contactAddressPacket.setStreet("");

        if (contactAddressPacket.getCity() == null)
        	contactAddressPacket.setCity("");

        // Five fields each add UTF-8 bytes plus a terminator. For example, all empty gives 5, so
        // 13 bytes are allocated; a zip of "12345" raises that to 18.
        msgLen = msgLen + contactAddressPacket.getSessionKey().getBytes("UTF-8").length + 1;
        msgLen = msgLen + contactAddressPacket.getZip().getBytes("UTF-8").length + 1;
        msgLen = msgLen + contactAddressPacket.getState().getBytes("UTF-8").length + 1;
        msgLen = msgLen + contactAddressPacket.getStreet().getBytes("UTF-8").length + 1;
        msgLen = msgLen + contactAddressPacket.getCity().getBytes("UTF-8").length + 1;

        // Capacity is exactly header plus payload, so the puts below must match the summed fields
        // one for one.
        ByteBuffer buffers = ByteBuffer.allocate(8 + msgLen);
        packet.writeHeader(buffers, msgLen);
        // The order is session key, zip, state, street, city, the same order as the length sum.
        buffers.put(contactAddressPacket.getSessionKey().getBytes("UTF-8"));
        buffers.put((byte)0);
        buffers.put(contactAddressPacket.getZip().getBytes("UTF-8"));
        buffers.put((byte)0);
        buffers.put(contactAddressPacket.getState().getBytes("UTF-8"));
        buffers.put((byte)0);
        buffers.put(contactAddressPacket.getStreet().getBytes("UTF-8"));
        buffers.put((byte)0);
        buffers.put(contactAddressPacket.getCity().getBytes("UTF-8"));
        buffers.put((byte)0);

        return buffers;
    }

    @Override
    public final void initType()
    {
        // The char literal stores its code, 49.
        type = '1';
    }

    @Override
    public final void dispatch(LsmpPacket msg)
    {
        postMessage(msg.getHeader().command, msg);
    }

}
