/*
 * Encodes and decodes the notification-message exchange for a SendNotificationMessagePacket.
 * encode turns the session key and four string fields, first through fourth, into NUL-terminated
 * UTF-8 bytes after a header. It computes the payload length up front, so the buffer is allocated
 * once at its exact size. decode reads the header and then either reads an error reply as a string
 * pair or skips one string and stores the next with setFifth. encode never writes the fifth field.
 * dispatch posts a decoded packet under its header command.
 */
package com.zalmemex.lookietalkie.lsmp.client.old.codec;

import android.os.Handler;

import com.zalmemex.lookietalkie.lsmp.client.old.LSMPClientConst;
import com.zalmemex.lookietalkie.lsmp.client.EventDispatcher;
import com.zalmemex.lookietalkie.lsmp.client.old.packet.LsmpPacket;
import com.zalmemex.lookietalkie.lsmp.client.old.packet.SendNotificationMessagePacket;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;

public final class SendNotificationMessageCodec extends MessageCodec
{
   
   public SendNotificationMessageCodec(Handler handler)
   {
      super(handler);
   }
   
   @Override
   public void initType()
   {
      type = 81;
   }
   
   @Override
   public LsmpPacket decode(ByteBuffer data)
   {
      SendNotificationMessagePacket sendNotificationMessagePacket = new SendNotificationMessagePacket();
      sendNotificationMessagePacket.readHeader(data);
      
      if (LSMPClientConst.TYPE_ERROR == sendNotificationMessagePacket.getType())
      {
         sendNotificationMessagePacket.readStringPair(data);
      }
      else
      {
         EventDispatcher.readNullTerminatedString(data); // skip leading string
         // Only the second body string is kept, as the fifth field; the first is read and dropped.
         sendNotificationMessagePacket.setFifth(EventDispatcher.readNullTerminatedString(data));
      }
      
      return sendNotificationMessagePacket;
   }
   
   @Override
   public ByteBuffer encode(LsmpPacket payload) throws UnsupportedEncodingException
   {
      SendNotificationMessagePacket sendNotificationMessagePacket = (SendNotificationMessagePacket) payload;
      
      // Each null field becomes "" on the passed packet, so the caller's object is changed, and
      // each field still yields one terminator byte.
      if (sendNotificationMessagePacket.getSessionKey() == null)
      {
         sendNotificationMessagePacket.setSessionKey("");
      }
      if (sendNotificationMessagePacket.getFirst() == null)
      {
         sendNotificationMessagePacket.setFirst("");
      }
      if (sendNotificationMessagePacket.getSecond() == null)
      {
         sendNotificationMessagePacket.setSecond("");
      }
      if (sendNotificationMessagePacket.getThird() == null)
      {
         sendNotificationMessagePacket.setThird("");
      }
      if (sendNotificationMessagePacket.getFourth() == null)
      {
         sendNotificationMessagePacket.setFourth("");
      }
      
      int payloadLen = 0;

      // The payload is the sum of the UTF-8 byte lengths plus one terminator per field: with all
      // five fields empty, the payload is 5 bytes and the buffer is 13.
      payloadLen += sendNotificationMessagePacket.getSessionKey().getBytes("UTF-8").length + 1;
      payloadLen += sendNotificationMessagePacket.getFirst().getBytes("UTF-8").length + 1;
      payloadLen += sendNotificationMessagePacket.getSecond().getBytes("UTF-8").length + 1;
      payloadLen += sendNotificationMessagePacket.getThird().getBytes("UTF-8").length + 1;
      payloadLen += sendNotificationMessagePacket.getFourth().getBytes("UTF-8").length + 1;

      int bufferLen = payloadLen + 8;
      ByteBuffer data = ByteBuffer.allocate(bufferLen);
      // writeHeader receives only the payload length; the 8 bytes added above give it room ahead
      // of the strings.
      payload.writeHeader(data, payloadLen);
      
      // The put order here (session key, first, second, third, fourth) matches the order summed
      // above, so every counted byte is written.
      byte[] sessionBytes = sendNotificationMessagePacket.getSessionKey().getBytes("UTF-8");
      data.put(sessionBytes);
      data.put((byte) 0);
      
      byte[] firstBytes = sendNotificationMessagePacket.getFirst().getBytes("UTF-8");
      data.put(firstBytes);
      data.put((byte) 0);

      byte[] secondBytes = sendNotificationMessagePacket.getSecond().getBytes("UTF-8");
      data.put(secondBytes);
      data.put((byte) 0);

      byte[] thirdBytes = sendNotificationMessagePacket.getThird().getBytes("UTF-8");
      data.put(thirdBytes);
      data.put((byte) 0);
      
      byte[] fourthBytes = sendNotificationMessagePacket.getFourth().getBytes("UTF-8");
      data.put(fourthBytes);
      data.put((byte) 0);
      
      // The buffer is returned unflipped, with its position after the last terminator.
      return data;
   }
   
   @Override
   public void dispatch(LsmpPacket dto)
   {
      postMessage(dto.getHeader().command, dto);
   }
}
