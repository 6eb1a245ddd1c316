package com.zalmemex.lookietalkie.lsmp.client.old.codec;

import android.os.Handler;

import com.zalmemex.lookietalkie.lsmp.client.EventDispatcher;
import com.zalmemex.lookietalkie.lsmp.client.old.packet.LsmpPacket;
import com.zalmemex.lookietalkie.lsmp.client.old.packet.SendNotificationMessagePacket;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;

/**
 * Type 81. Decoding fills only the fifth string. Encoding writes the session key and the first
 * four, so the fifth is never sent.
 */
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
      SendNotificationMessagePacket contactInfo = new SendNotificationMessagePacket();
      contactInfo.readHeader(data);
      
      // Header type -103 means the body is a string pair instead of the fifth field.
      if (-103 == contactInfo.getType())
      {
         contactInfo.readStringPair(data);
      }
      else
      {
         EventDispatcher.readNullTerminatedString(data); // skip leading string
         contactInfo.setFifth(EventDispatcher.readNullTerminatedString(data));
      }
      
      return contactInfo;
   }
   
   @Override
   public ByteBuffer encode(LsmpPacket payload) throws UnsupportedEncodingException
   {
      SendNotificationMessagePacket contactInfo = (SendNotificationMessagePacket) payload;
      
      // Nulls become "" on the packet, so all five slots keep their terminators.
      if (contactInfo.getSessionKey() == null)
      {
         contactInfo.setSessionKey("");
      }
      if (contactInfo.getFirst() == null)
      {
         contactInfo.setFirst("");
      }
      if (contactInfo.getSecond() == null)
      {
         contactInfo.setSecond("");
      }
      if (contactInfo.getThird() == null)
      {
         contactInfo.setThird("");
      }
      if (contactInfo.getFourth() == null)
      {
         contactInfo.setFourth("");
      }
      
      int payloadLen = 0;

      // Five fields add five terminators. For example, "k", "a", "", "" and "bc" give 2 + 2 + 1 +
      // 1 + 3 = 9, so the buffer is 17.
      payloadLen += contactInfo.getSessionKey().getBytes("UTF-8").length + 1;
      payloadLen += contactInfo.getFirst().getBytes("UTF-8").length + 1;
      payloadLen += contactInfo.getSecond().getBytes("UTF-8").length + 1;
      payloadLen += contactInfo.getThird().getBytes("UTF-8").length + 1;
      payloadLen += contactInfo.getFourth().getBytes("UTF-8").length + 1;

      int bufferLen = payloadLen + 8;
      ByteBuffer data = ByteBuffer.allocate(bufferLen);
      payload.writeHeader(data, payloadLen);
      
      // Writes must follow the same field order as the length sum: session key, first, second,
      // third, fourth.
      byte[] sessionBytes = contactInfo.getSessionKey().getBytes("UTF-8");
      data.put(sessionBytes);
      data.put((byte) 0);
      
      byte[] firstBytes = contactInfo.getFirst().getBytes("UTF-8");
      data.put(firstBytes);
      data.put((byte) 0);

      byte[] secondBytes = contactInfo.getSecond().getBytes("UTF-8");
      data.put(secondBytes);
      data.put((byte) 0);

      byte[] thirdBytes = contactInfo.getThird().getBytes("UTF-8");
      data.put(thirdBytes);
      data.put((byte) 0);
      
      byte[] fourthBytes = contactInfo.getFourth().getBytes("UTF-8");
      data.put(fourthBytes);
      data.put((byte) 0);
      
      // Returned unflipped, with its position at the end.
      return data;
   }
   
   @Override
   public void dispatch(LsmpPacket dto)
   {
      postMessage(dto.getHeader().command, dto);
   }
}
