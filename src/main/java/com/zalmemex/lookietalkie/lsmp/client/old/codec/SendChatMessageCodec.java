package com.zalmemex.lookietalkie.lsmp.client.old.codec;

import android.os.Handler;

import com.zalmemex.lookietalkie.lsmp.client.EventDispatcher;
import com.zalmemex.lookietalkie.lsmp.client.old.packet.SendChatMessagePacket;
import com.zalmemex.lookietalkie.lsmp.client.old.packet.LsmpPacket;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;

/**
 * Type 55. Decoding reads five contact fields after the skipped string. Encoding writes nine
 * strings: the session key and eight address and name fields.
 */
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
      SendChatMessagePacket contactInfo = new SendChatMessagePacket();
      contactInfo.readHeader(data);
      
      // Header type -103 means the body is a string pair instead of the five fields.
      if (-103 == contactInfo.getType())
      {
         contactInfo.readStringPair(data);
      }
      else
      {
         EventDispatcher.readNullTerminatedString(data); // skip leading string
         contactInfo.setMobile(EventDispatcher.readNullTerminatedString(data));
         contactInfo.setHomePhone(EventDispatcher.readNullTerminatedString(data));
         contactInfo.setWorkPhone(EventDispatcher.readNullTerminatedString(data));
         contactInfo.setFax(EventDispatcher.readNullTerminatedString(data));
         contactInfo.setWebsite(EventDispatcher.readNullTerminatedString(data));
      }
      
      return contactInfo;
   }
   
   @Override
   public ByteBuffer encode(LsmpPacket payload) throws UnsupportedEncodingException
   {
      SendChatMessagePacket contactInfo = (SendChatMessagePacket) payload;
      
      // Each null field becomes "" on the packet, so every one of the nine slots still ends in a
      // zero byte. The receiver can then locate fields by position.
      if (contactInfo.getSessionKey() == null)
      {
         contactInfo.setSessionKey("");
      }
      if (contactInfo.getTitle() == null)
      {
         contactInfo.setTitle("");
      }
      if (contactInfo.getFirstName() == null)
      {
         contactInfo.setFirstName("");
      }
      if (contactInfo.getLastName() == null)
      {
         contactInfo.setLastName("");
      }
      if (contactInfo.getStreet() == null)
      {
         contactInfo.setStreet("");
      }
      if (contactInfo.getCity() == null)
      {
         contactInfo.setCity("");
      }
      if (contactInfo.getRegion() == null)
      {
         contactInfo.setRegion("");
      }
      if (contactInfo.getPostalCode() == null)
      {
         contactInfo.setPostalCode("");
      }
      if (contactInfo.getCountry() == null)
      {
         contactInfo.setCountry("");
      }
      
      int payloadLen = 0;

      // Nine fields add nine terminators. With all fields empty the payload is 9 bytes and the
      // buffer 17.
      payloadLen += contactInfo.getSessionKey().getBytes("UTF-8").length + 1;
      payloadLen += contactInfo.getTitle().getBytes("UTF-8").length + 1;
      payloadLen += contactInfo.getFirstName().getBytes("UTF-8").length + 1;
      payloadLen += contactInfo.getLastName().getBytes("UTF-8").length + 1;
      payloadLen += contactInfo.getStreet().getBytes("UTF-8").length + 1;
      payloadLen += contactInfo.getCity().getBytes("UTF-8").length + 1;
      payloadLen += contactInfo.getRegion().getBytes("UTF-8").length + 1;
      payloadLen += contactInfo.getPostalCode().getBytes("UTF-8").length + 1;
      payloadLen += contactInfo.getCountry().getBytes("UTF-8").length + 1;

      // The 8 extra bytes are reserved for what writeHeader puts before the payload.
      int bufferLen = payloadLen + 8;
      ByteBuffer data = ByteBuffer.allocate(bufferLen);
      payload.writeHeader(data, payloadLen);
      
      // Write order: session key, title, first name, last name, street, city, region, postal code,
      // country. Adding, removing or reordering a field must change the length sum above too.
      byte[] sessionBytes = contactInfo.getSessionKey().getBytes("UTF-8");
      data.put(sessionBytes);
      data.put((byte) 0);
      
      byte[] titleBytes = contactInfo.getTitle().getBytes("UTF-8");
      data.put(titleBytes);
      data.put((byte) 0);

      byte[] firstNameBytes = contactInfo.getFirstName().getBytes("UTF-8");
      data.put(firstNameBytes);
      data.put((byte) 0);

      byte[] lastNameBytes = contactInfo.getLastName().getBytes("UTF-8");
      data.put(lastNameBytes);
      data.put((byte) 0);
      
      byte[] streetBytes = contactInfo.getStreet().getBytes("UTF-8");
      data.put(streetBytes);
      data.put((byte) 0);

      byte[] cityBytes = contactInfo.getCity().getBytes("UTF-8");
      data.put(cityBytes);
      data.put((byte) 0);

      byte[] regionBytes = contactInfo.getRegion().getBytes("UTF-8");
      data.put(regionBytes);
      data.put((byte) 0);

      byte[] postalCodeBytes = contactInfo.getPostalCode().getBytes("UTF-8");
      data.put(postalCodeBytes);
      data.put((byte) 0);
      
      byte[] countryBytes = contactInfo.getCountry().getBytes("UTF-8");
      data.put(countryBytes);
      data.put((byte) 0);
      
      // Position is at the end, so flip before reading.
      return data;
   }
   
   @Override
   public void dispatch(LsmpPacket dto)
   {
      postMessage(dto.getHeader().command, dto);
   }
}
