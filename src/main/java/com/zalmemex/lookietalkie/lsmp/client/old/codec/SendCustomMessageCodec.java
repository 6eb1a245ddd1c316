/*
 * Encodes and decodes the send-custom-message exchange, converting a SendCustomMessagePacket to a
 * header followed by three NUL-terminated UTF-8 strings and back. encode measures the session key,
 * server name and server host in UTF-8 bytes and sizes the buffer from that total. It then lets
 * the packet write its header and appends each string with a zero byte, in the same order it
 * measured them. decode reads the header and then branches on getType(): an error reply is read as
 * a string pair, and any other reply skips one string and stores the next as the server port.
 * dispatch posts a decoded packet keyed by its header command.
 */
package com.zalmemex.lookietalkie.lsmp.client.old.codec;

import android.os.Handler;

import com.zalmemex.lookietalkie.lsmp.client.old.LSMPClientConst;
import com.zalmemex.lookietalkie.lsmp.client.EventDispatcher;
import com.zalmemex.lookietalkie.lsmp.client.old.packet.LsmpPacket;
import com.zalmemex.lookietalkie.lsmp.client.old.packet.SendCustomMessagePacket;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;

public final class SendCustomMessageCodec extends MessageCodec
{
   
   public SendCustomMessageCodec(Handler handler)
   {
      super(handler);
   }
   
   @Override
   public void initType()
   {
      type = -12;
   }
   
   @Override
   public LsmpPacket decode(ByteBuffer data)
   {
      SendCustomMessagePacket sendCustomMessagePacket = new SendCustomMessagePacket();
      // readHeader runs before the branch so that the body reads that follow start after the
      // header.
      sendCustomMessagePacket.readHeader(data);
      
      if (LSMPClientConst.TYPE_ERROR == sendCustomMessagePacket.getType())
      {
         sendCustomMessagePacket.readStringPair(data);
      }
      else
      {
         EventDispatcher.readNullTerminatedString(data); // skip leading string
         sendCustomMessagePacket.setServerPort(EventDispatcher.readNullTerminatedString(data));
      }
      
      return sendCustomMessagePacket;
   }
   
   @Override
   public ByteBuffer encode(LsmpPacket payload) throws UnsupportedEncodingException
   {
      SendCustomMessagePacket sendCustomMessagePacket = (SendCustomMessagePacket) payload;
      
      // Null fields are replaced with "" on the caller's own packet, so after encode the packet
      // holds no nulls; an empty string still costs one terminator byte.
      if (sendCustomMessagePacket.getSessionKey() == null)
      {
         sendCustomMessagePacket.setSessionKey("");
      }
      if (sendCustomMessagePacket.getServerName() == null)
      {
         sendCustomMessagePacket.setServerName("");
      }
      if (sendCustomMessagePacket.getServerHost() == null)
      {
         sendCustomMessagePacket.setServerHost("");
      }
      
      int payloadLen = 0;

      // Lengths count UTF-8 bytes, not characters, plus one terminator each: session key "ab",
      // server name "é" (2 bytes) and an empty host give 3 + 3 + 1 = 7.
      payloadLen += sendCustomMessagePacket.getSessionKey().getBytes("UTF-8").length + 1;
      payloadLen += sendCustomMessagePacket.getServerName().getBytes("UTF-8").length + 1;
      payloadLen += sendCustomMessagePacket.getServerHost().getBytes("UTF-8").length + 1;

      // The 8 extra bytes make room for what writeHeader writes, which is told only the payload
      // length; for the example above the buffer is 15 bytes.
      int bufferLen = payloadLen + 8;
      ByteBuffer data = ByteBuffer.allocate(bufferLen);
      payload.writeHeader(data, payloadLen);
      
      // Strings are put in the same order and encoding used when measuring, so the puts fill
      // exactly the space that was counted.
      byte[] sessionBytes = sendCustomMessagePacket.getSessionKey().getBytes("UTF-8");
      data.put(sessionBytes);
      data.put((byte) 0);
      
      byte[] serverNameBytes = sendCustomMessagePacket.getServerName().getBytes("UTF-8");
      data.put(serverNameBytes);
      data.put((byte) 0);

      byte[] serverHostBytes = sendCustomMessagePacket.getServerHost().getBytes("UTF-8");
      data.put(serverHostBytes);
      data.put((byte) 0);
      
      // Returned without flip or rewind, so its position is where the last put left it.
      return data;
   }
   
   @Override
   public void dispatch(LsmpPacket packet)
   {
      postMessage(packet.getHeader().command, packet);
   }
}
