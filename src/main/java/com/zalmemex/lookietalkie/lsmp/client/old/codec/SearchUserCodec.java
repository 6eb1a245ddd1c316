/*
 * Encodes search-user requests and decodes their replies. encode changes a null session key,
 * username or password to "", writes a header with the body length, then writes the three values
 * as zero-terminated UTF-8 strings. decode reads the header and then either an error string pair
 * or two strings, keeping the second in userAgent. dispatch forwards a packet by its header
 * command.
 */
package com.zalmemex.lookietalkie.lsmp.client.old.codec;

import android.os.Handler;

import com.zalmemex.lookietalkie.lsmp.client.old.LSMPClientConst;
import com.zalmemex.lookietalkie.lsmp.client.EventDispatcher;
import com.zalmemex.lookietalkie.lsmp.client.old.packet.SearchUserPacket;
import com.zalmemex.lookietalkie.lsmp.client.old.packet.LsmpPacket;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;

public final class SearchUserCodec extends MessageCodec
{
   
   public SearchUserCodec(Handler handler)
   {
      super(handler);
   }
   
   @Override
   public void initType()
   {
      type = 25;
   }
   
   @Override
   public LsmpPacket decode(ByteBuffer data)
   {
      SearchUserPacket searchUserPacket = new SearchUserPacket();
      searchUserPacket.readHeader(data);
      
      // The body is read as a string pair only when the type from readHeader equals TYPE_ERROR.
      if (LSMPClientConst.TYPE_ERROR == searchUserPacket.getType())
      {
         searchUserPacket.readStringPair(data);
      }
      else
      {
         EventDispatcher.readNullTerminatedString(data); // skip leading string
         searchUserPacket.userAgent = EventDispatcher.readNullTerminatedString(data);
      }
      
      return searchUserPacket;
   }
   
   @Override
   public ByteBuffer encode(LsmpPacket payload) throws UnsupportedEncodingException
   {
      SearchUserPacket searchUserPacket = (SearchUserPacket) payload;
      
      // The defaults are stored on the caller's packet, so later reads of these fields return ""
      // rather than null.
      if (searchUserPacket.getSessionKey() == null)
      {
         searchUserPacket.setSessionKey("");
      }
      if (searchUserPacket.getUsername() == null)
      {
         searchUserPacket.setUsername("");
      }
      if (searchUserPacket.getPassword() == null)
      {
         searchUserPacket.setPassword("");
      }
      
      int payloadLen = 0;

      // For example, key "ab", username "bo" and password "" give 3 + 3 + 1 = 7, and bufferLen
      // becomes 15.
      payloadLen += searchUserPacket.getSessionKey().getBytes("UTF-8").length + 1;
      payloadLen += searchUserPacket.getUsername().getBytes("UTF-8").length + 1;
      payloadLen += searchUserPacket.getPassword().getBytes("UTF-8").length + 1;

      int bufferLen = payloadLen + 8;
      ByteBuffer data = ByteBuffer.allocate(bufferLen);
      // The header receives payloadLen, the body size, and not bufferLen.
      payload.writeHeader(data, payloadLen);
      
      // Each field is encoded again from the same string, so its length matches what was summed
      // above.
      byte[] sessionBytes = searchUserPacket.getSessionKey().getBytes("UTF-8");
      data.put(sessionBytes);
      data.put((byte) 0);
      
      byte[] usernameBytes = searchUserPacket.getUsername().getBytes("UTF-8");
      data.put(usernameBytes);
      data.put((byte) 0);

      byte[] passwordBytes = searchUserPacket.getPassword().getBytes("UTF-8");
      data.put(passwordBytes);
      data.put((byte) 0);
      
      // The buffer is returned with its position at its end; it is not flipped.
      return data;
   }
   
   @Override
   public void dispatch(LsmpPacket dto)
   {
      postMessage(dto.getHeader().command, dto);
   }
}
