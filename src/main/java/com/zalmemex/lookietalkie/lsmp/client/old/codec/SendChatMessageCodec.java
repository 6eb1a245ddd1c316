/*
 * Encodes and decodes chat-message packets. encode changes each of nine null string fields to "",
 * sums their UTF-8 lengths plus one terminator each, allocates eight more bytes, writes the header
 * with the body length, and then writes the nine strings in a fixed order. decode reads the header
 * and then either an error string pair or six strings. The first is discarded and the other five
 * are stored as contact fields. The fields written and the fields read are different sets.
 */
package com.zalmemex.lookietalkie.lsmp.client.old.codec;

import android.os.Handler;

import com.zalmemex.lookietalkie.lsmp.client.old.LSMPClientConst;
import com.zalmemex.lookietalkie.lsmp.client.EventDispatcher;
import com.zalmemex.lookietalkie.lsmp.client.old.packet.SendChatMessagePacket;
import com.zalmemex.lookietalkie.lsmp.client.old.packet.LsmpPacket;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;

public final class SendChatMessageCodec extends MessageCodec
{
   
   public SendChatMessageCodec(Handler handler)
   {
      super(handler);
   }
   
   @Override
   public void initType()
   {
      type = 55;
   }
   
   @Override
   public LsmpPacket decode(ByteBuffer data)
   {
      SendChatMessagePacket sendChatMessagePacket = new SendChatMessagePacket();
      sendChatMessagePacket.readHeader(data);
      
      // Only the TYPE_ERROR type is read as a string pair.
      if (LSMPClientConst.TYPE_ERROR == sendChatMessagePacket.getType())
      {
         sendChatMessagePacket.readStringPair(data);
      }
      else
      {
         EventDispatcher.readNullTerminatedString(data); // skip leading string
         // Mobile, home phone, work phone, fax and website come from consecutive strings, so their
         // order here must match the body.
         sendChatMessagePacket.setMobile(EventDispatcher.readNullTerminatedString(data));
         sendChatMessagePacket.setHomePhone(EventDispatcher.readNullTerminatedString(data));
         sendChatMessagePacket.setWorkPhone(EventDispatcher.readNullTerminatedString(data));
         sendChatMessagePacket.setFax(EventDispatcher.readNullTerminatedString(data));
         sendChatMessagePacket.setWebsite(EventDispatcher.readNullTerminatedString(data));
      }
      
      return sendChatMessagePacket;
   }
   
   @Override
   public ByteBuffer encode(LsmpPacket payload) throws UnsupportedEncodingException
   {
      SendChatMessagePacket sendChatMessagePacket = (SendChatMessagePacket) payload;
      
      // Each default below changes the caller's packet, so after encode all nine getters return
      // non-null strings.
      if (sendChatMessagePacket.getSessionKey() == null)
      {
         sendChatMessagePacket.setSessionKey("");
      }
      if (sendChatMessagePacket.getTitle() == null)
      {
         sendChatMessagePacket.setTitle("");
      }
      if (sendChatMessagePacket.getFirstName() == null)
      {
         sendChatMessagePacket.setFirstName("");
      }
      if (sendChatMessagePacket.getLastName() == null)
      {
         sendChatMessagePacket.setLastName("");
      }
      if (sendChatMessagePacket.getStreet() == null)
      {
         sendChatMessagePacket.setStreet("");
      }
      if (sendChatMessagePacket.getCity() == null)
      {
         sendChatMessagePacket.setCity("");
      }
      if (sendChatMessagePacket.getRegion() == null)
      {
         sendChatMessagePacket.setRegion("");
      }
      if (sendChatMessagePacket.getPostalCode() == null)
      {
         sendChatMessagePacket.setPostalCode("");
      }
      if (sendChatMessagePacket.getCountry() == null)
      {
         sendChatMessagePacket.setCountry("");
      }
      
      int payloadLen = 0;

      // Every field adds its UTF-8 byte count plus one terminator, so nine empty fields still give
      // a payloadLen of 9.
      payloadLen += sendChatMessagePacket.getSessionKey().getBytes("UTF-8").length + 1;
      payloadLen += sendChatMessagePacket.getTitle().getBytes("UTF-8").length + 1;
      payloadLen += sendChatMessagePacket.getFirstName().getBytes("UTF-8").length + 1;
      payloadLen += sendChatMessagePacket.getLastName().getBytes("UTF-8").length + 1;
      payloadLen += sendChatMessagePacket.getStreet().getBytes("UTF-8").length + 1;
      payloadLen += sendChatMessagePacket.getCity().getBytes("UTF-8").length + 1;
      payloadLen += sendChatMessagePacket.getRegion().getBytes("UTF-8").length + 1;
      payloadLen += sendChatMessagePacket.getPostalCode().getBytes("UTF-8").length + 1;
      // For example, key "s", title "Dr", first name "Ana" and six empty fields give 2 + 3 + 4 + 6
      // = 15.
      payloadLen += sendChatMessagePacket.getCountry().getBytes("UTF-8").length + 1;

      // In that example bufferLen is 23: 15 body bytes plus the 8 bytes left for the header.
      int bufferLen = payloadLen + 8;
      ByteBuffer data = ByteBuffer.allocate(bufferLen);
      // The header must go in before the body strings and is given payloadLen, not bufferLen.
      payload.writeHeader(data, payloadLen);
      
      // The write order follows the order used for the sum: key, title, first name, last name,
      // street, city, region, postal code, country.
      byte[] sessionBytes = sendChatMessagePacket.getSessionKey().getBytes("UTF-8");
      data.put(sessionBytes);
      data.put((byte) 0);
      
      byte[] titleBytes = sendChatMessagePacket.getTitle().getBytes("UTF-8");
      data.put(titleBytes);
      data.put((byte) 0);

      byte[] firstNameBytes = sendChatMessagePacket.getFirstName().getBytes("UTF-8");
      data.put(firstNameBytes);
      data.put((byte) 0);

      byte[] lastNameBytes = sendChatMessagePacket.getLastName().getBytes("UTF-8");
      data.put(lastNameBytes);
      data.put((byte) 0);
      
      byte[] streetBytes = sendChatMessagePacket.getStreet().getBytes("UTF-8");
      data.put(streetBytes);
      data.put((byte) 0);

      byte[] cityBytes = sendChatMessagePacket.getCity().getBytes("UTF-8");
      data.put(cityBytes);
      data.put((byte) 0);

      byte[] regionBytes = sendChatMessagePacket.getRegion().getBytes("UTF-8");
      data.put(regionBytes);
      data.put((byte) 0);

      byte[] postalCodeBytes = sendChatMessagePacket.getPostalCode().getBytes("UTF-8");
      data.put(postalCodeBytes);
      data.put((byte) 0);
      
      // The final terminator brings the written body to exactly payloadLen bytes, which fills the
      // buffer.
      byte[] countryBytes = sendChatMessagePacket.getCountry().getBytes("UTF-8");
      data.put(countryBytes);
      data.put((byte) 0);
      
      // The buffer is returned unflipped, with its position at its end.
      return data;
   }
   
   @Override
   public void dispatch(LsmpPacket dto)
   {
      // The message is posted under the command from the packet's header.
      postMessage(dto.getHeader().command, dto);
   }
}
