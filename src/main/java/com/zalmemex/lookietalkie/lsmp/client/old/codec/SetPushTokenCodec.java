/*
 * Encodes and decodes the set-push-token request for a SetPushTokenPacket. encode writes a header
 * and then the session key and the value as NUL-terminated UTF-8 strings. decode reads the header,
 * then either an error string pair or one body string that it drops. dispatch posts the decoded
 * packet under its header command.
 */
package com.zalmemex.lookietalkie.lsmp.client.old.codec;

import android.os.Handler;

import com.zalmemex.lookietalkie.lsmp.client.old.LSMPClientConst;
import com.zalmemex.lookietalkie.lsmp.client.EventDispatcher;
import com.zalmemex.lookietalkie.lsmp.client.old.packet.LsmpPacket;
import com.zalmemex.lookietalkie.lsmp.client.old.packet.SetPushTokenPacket;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;

public final class SetPushTokenCodec extends MessageCodec
{
   
   public SetPushTokenCodec(Handler handler)
   {
      super(handler);
   }
   
   @Override
   public void initType()
   {
      type = 32;
   }
   
   @Override
   public LsmpPacket decode(ByteBuffer data)
   {
      SetPushTokenPacket setPushTokenPacket = new SetPushTokenPacket();
      setPushTokenPacket.readHeader(data);
      
      if (LSMPClientConst.TYPE_ERROR == setPushTokenPacket.getType())
      {
         setPushTokenPacket.readStringPair(data);
      }
      else
      {
         // On a non-error reply nothing from the body is stored; the read only moves the buffer
         // past one string.
         EventDispatcher.readNullTerminatedString(data); // skip leading string
      }
      
      return setPushTokenPacket;
   }
   
   @Override
   public ByteBuffer encode(LsmpPacket payload) throws UnsupportedEncodingException
   {
      SetPushTokenPacket setPushTokenPacket = (SetPushTokenPacket) payload;
      
      // A null session key or value is replaced with "" on the packet itself before measuring, so
      // the caller sees the change.
      if (setPushTokenPacket.getSessionKey() == null)
      {
         setPushTokenPacket.setSessionKey("");
      }
      if (setPushTokenPacket.getValue() == null)
      {
         setPushTokenPacket.setValue("");
      }
      
      int payloadLen = 0;

      // The payload is byte count plus terminator for each string: session key "k1" and value
      // "tok" give 3 + 4 = 7 bytes in a 15-byte buffer.
      payloadLen += setPushTokenPacket.getSessionKey().getBytes("UTF-8").length + 1;
      payloadLen += setPushTokenPacket.getValue().getBytes("UTF-8").length + 1;

      int bufferLen = payloadLen + 8;
      ByteBuffer data = ByteBuffer.allocate(bufferLen);
      payload.writeHeader(data, payloadLen);
      
      byte[] sessionBytes = setPushTokenPacket.getSessionKey().getBytes("UTF-8");
      data.put(sessionBytes);
      data.put((byte) 0);
      
      byte[] valueBytes = setPushTokenPacket.getValue().getBytes("UTF-8");
      data.put(valueBytes);
      data.put((byte) 0);
      
      // Not flipped before return; the position sits after the last zero byte.
      return data;
   }
   
   @Override
   public void dispatch(LsmpPacket dto)
   {
      postMessage(dto.getHeader().command, dto);
   }
}
