/*
 * Converts the type 17 contact-group-list message between bytes and GetContactGroupListPacket, and
 * posts decoded packets to the Handler keyed by header command. A request holds only the session
 * key, NUL-terminated after an 8-byte header. A normal reply keeps its second string as query. An
 * error reply is parsed by readStringPair. Decode depends on readHeader running first, since the
 * type it yields picks the body layout.
 */
package com.zalmemex.lookietalkie.lsmp.client.old.codec;

import android.os.Handler;

import com.zalmemex.lookietalkie.lsmp.client.old.LSMPClientConst;
import com.zalmemex.lookietalkie.lsmp.client.EventDispatcher;
import com.zalmemex.lookietalkie.lsmp.client.old.packet.GetContactGroupListPacket;
import com.zalmemex.lookietalkie.lsmp.client.old.packet.LsmpPacket;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;

public final class GetContactGroupListCodec extends MessageCodec
{
   
   public GetContactGroupListCodec(Handler handler)
   {
      super(handler);
   }
   
   @Override
   public void initType()
   {
      type = 17;
   }
   
   @Override
   public LsmpPacket decode(ByteBuffer data)
   {
      GetContactGroupListPacket getContactGroupListPacket = new GetContactGroupListPacket();
      getContactGroupListPacket.readHeader(data);
      
      // The type from readHeader decides whether the body is an error pair or the normal
      // two-string reply.
      if (LSMPClientConst.TYPE_ERROR == getContactGroupListPacket.getType())
      {
         getContactGroupListPacket.readStringPair(data);
      }
      else
      {
         EventDispatcher.readNullTerminatedString(data); // skip leading string
         // Only the second string is kept, so readers of query get this value and never the
         // skipped one.
         getContactGroupListPacket.query = EventDispatcher.readNullTerminatedString(data);
      }
      
      return getContactGroupListPacket;
   }
   
   @Override
   public ByteBuffer encode(LsmpPacket payload) throws UnsupportedEncodingException
   {
      GetContactGroupListPacket getContactGroupListPacket = (GetContactGroupListPacket) payload;
      
      // Replacing null with "" changes the caller's packet and sends a body of just one zero byte.
      if (getContactGroupListPacket.getSessionKey() == null)
      {
         getContactGroupListPacket.setSessionKey("");
      }
      
      int payloadLen = 0;

      // The byte count is taken from UTF-8, so a key "ab" gives 3, but "añ" gives 4 because ñ
      // takes 2 bytes.
      payloadLen += getContactGroupListPacket.getSessionKey().getBytes("UTF-8").length + 1;

      // The 8 extra bytes leave room for the header that writeHeader puts ahead of the payload.
      int bufferLen = payloadLen + 8;
      ByteBuffer data = ByteBuffer.allocate(bufferLen);
      payload.writeHeader(data, payloadLen);
      
      byte[] sessionBytes = getContactGroupListPacket.getSessionKey().getBytes("UTF-8");
      data.put(sessionBytes);
      data.put((byte) 0);
      
      return data;
   }
   
   @Override
   public void dispatch(LsmpPacket dto)
   {
      // The header command becomes the Handler message code, which is how receivers route this
      // packet.
      postMessage(dto.getHeader().command, dto);
   }
}
