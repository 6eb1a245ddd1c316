/*
 * Converts the type 21 contact-list message between bytes and GetContactListPacket, and posts
 * decoded packets to the Handler by header command. The request body is only the session key. A
 * normal reply holds three strings: the first is dropped, the second becomes path and the third
 * becomes the nickname. Error replies are read through readStringPair. The type read by readHeader
 * must be known before the body is parsed, which fixes the call order in decode.
 */
package com.zalmemex.lookietalkie.lsmp.client.old.codec;

import android.os.Handler;

import com.zalmemex.lookietalkie.lsmp.client.old.LSMPClientConst;
import com.zalmemex.lookietalkie.lsmp.client.EventDispatcher;
import com.zalmemex.lookietalkie.lsmp.client.old.packet.LsmpPacket;
import com.zalmemex.lookietalkie.lsmp.client.old.packet.GetContactListPacket;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;

public final class GetContactListCodec extends MessageCodec
{
   
   public GetContactListCodec(Handler handler)
   {
      super(handler);
   }
   
   @Override
   public void initType()
   {
      type = 21;
   }
   
   @Override
   public LsmpPacket decode(ByteBuffer data)
   {
      GetContactListPacket getContactListPacket = new GetContactListPacket();
      getContactListPacket.readHeader(data);
      
      // An error reply has a different layout, so it must not be read as path and nickname.
      if (LSMPClientConst.TYPE_ERROR == getContactListPacket.getType())
      {
         getContactListPacket.readStringPair(data);
      }
      else
      {
         EventDispatcher.readNullTerminatedString(data); // skip leading string
         // Strings are read in wire order, so path must be read before the nickname; swapping the
         // lines would swap the values.
         getContactListPacket.path = EventDispatcher.readNullTerminatedString(data);
         getContactListPacket.setNickname(EventDispatcher.readNullTerminatedString(data));
      }
      
      return getContactListPacket;
   }
   
   @Override
   public ByteBuffer encode(LsmpPacket payload) throws UnsupportedEncodingException
   {
      GetContactListPacket getContactListPacket = (GetContactListPacket) payload;
      
      // Null is swapped for "" on the caller's own packet, so encode has a side effect.
      if (getContactListPacket.getSessionKey() == null)
      {
         getContactListPacket.setSessionKey("");
      }
      
      int payloadLen = 0;

      // Key "user" gives 4 + 1 = 5 bytes of payload, so 13 are allocated.
      payloadLen += getContactListPacket.getSessionKey().getBytes("UTF-8").length + 1;

      int bufferLen = payloadLen + 8;
      ByteBuffer data = ByteBuffer.allocate(bufferLen);
      payload.writeHeader(data, payloadLen);
      
      // The same string is encoded again, so the bytes written match the count taken above.
      byte[] sessionBytes = getContactListPacket.getSessionKey().getBytes("UTF-8");
      data.put(sessionBytes);
      data.put((byte) 0);
      
      return data;
   }
   
   @Override
   public void dispatch(LsmpPacket packet)
   {
      // Routes the packet to the Handler using its header command as the message code.
      postMessage(packet.getHeader().command, packet);
   }
}
