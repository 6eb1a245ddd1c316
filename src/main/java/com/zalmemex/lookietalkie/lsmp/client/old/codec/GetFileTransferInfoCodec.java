/*
 * Converts the type 114 file-transfer-info message between bytes and GetFileTransferInfoPacket,
 * and posts decoded packets to the Handler by header command. Encode writes seven NUL-terminated
 * UTF-8 strings after the header, in the order session key, sixth, fifth, first, second, third,
 * fourth. That wire order differs from the getter numbering. A normal reply holds five strings,
 * and decode reads all of them but stores none, so only header data and any error pair reach the
 * packet.
 */
package com.zalmemex.lookietalkie.lsmp.client.old.codec;

import android.os.Handler;

import com.zalmemex.lookietalkie.lsmp.client.old.LSMPClientConst;
import com.zalmemex.lookietalkie.lsmp.client.EventDispatcher;
import com.zalmemex.lookietalkie.lsmp.client.old.packet.LsmpPacket;
import com.zalmemex.lookietalkie.lsmp.client.old.packet.GetFileTransferInfoPacket;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;

public final class GetFileTransferInfoCodec extends MessageCodec
{

    public GetFileTransferInfoCodec(Handler mHandler)
    {
        super(mHandler);
    }
    
    @Override
    public final void initType()
    {
        type = 114;
    }

    @Override
    public final LsmpPacket decode(ByteBuffer buffer)
    {
        GetFileTransferInfoPacket lsmpMessage = new GetFileTransferInfoPacket();
        lsmpMessage.readHeader(buffer);
        // The type from readHeader decides whether an error pair or the five-string body follows.
        if(LSMPClientConst.TYPE_ERROR == lsmpMessage.getType())
            lsmpMessage.readStringPair(buffer);
        else
        {
            // All five strings are consumed only to move through the body; none is stored on the
            // packet.
            EventDispatcher.readNullTerminatedString(buffer);
            EventDispatcher.readNullTerminatedString(buffer);
            EventDispatcher.readNullTerminatedString(buffer);
            EventDispatcher.readNullTerminatedString(buffer);
            EventDispatcher.readNullTerminatedString(buffer);
        }
        return lsmpMessage;
    }

    @Override
    public final ByteBuffer encode(LsmpPacket lsmpmessage) throws UnsupportedEncodingException
    {
        GetFileTransferInfoPacket msg = (GetFileTransferInfoPacket)lsmpmessage;
        int length = 0;
        // Each null field becomes "" on the caller's packet, so all seven getters return non-null
        // after encode.
        if (msg.getSessionKey() == null) msg.setSessionKey("");
        if (msg.getSixth() == null) msg.setSixth("");
        if (msg.getFifth() == null) msg.setFifth("");
        if (msg.getFirst() == null) msg.setFirst("");
        if (msg.getSecond() == null) msg.setSecond("");
        if (msg.getThird() == null) msg.setThird("");
        if (msg.getFourth() == null) msg.setFourth("");
        // The sum follows the write order below. Seven empty strings would still give 7 bytes of
        // terminators, and so a 15-byte buffer.
        length += msg.getSessionKey().getBytes("UTF-8").length + 1;
        length += msg.getSixth().getBytes("UTF-8").length + 1;
        length += msg.getFifth().getBytes("UTF-8").length + 1;
        length += msg.getFirst().getBytes("UTF-8").length + 1;
        length += msg.getSecond().getBytes("UTF-8").length + 1;
        length += msg.getThird().getBytes("UTF-8").length + 1;
        length += msg.getFourth().getBytes("UTF-8").length + 1;
        // Capacity is exact: the header's 8 bytes plus the summed payload, so any extra put would
        // overflow.
        ByteBuffer buffer = ByteBuffer.allocate(length + 8);
        msg.writeHeader(buffer, length);
        buffer.put(msg.getSessionKey().getBytes("UTF-8"));
        buffer.put((byte)0);
        // sixth and fifth go out ahead of first through fourth; a peer reads fields by position,
        // so this order must be kept.
        buffer.put(msg.getSixth().getBytes("UTF-8"));
        buffer.put((byte)0);
        buffer.put(msg.getFifth().getBytes("UTF-8"));
        buffer.put((byte)0);
        buffer.put(msg.getFirst().getBytes("UTF-8"));
        buffer.put((byte)0);
        buffer.put(msg.getSecond().getBytes("UTF-8"));
        buffer.put((byte)0);
        buffer.put(msg.getThird().getBytes("UTF-8"));
        buffer.put((byte)0);
        buffer.put(msg.getFourth().getBytes("UTF-8"));
        buffer.put((byte)0);
        return buffer;
    }

    @Override
    public final void dispatch(LsmpPacket lsmpmessage)
    {
        // Passes the packet on under its header command, as the other codecs here do.
        postMessage(lsmpmessage.getHeader().command, lsmpmessage);
    }
}
