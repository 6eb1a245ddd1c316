/*
 * Encodes and decodes the client-to-server custom message packet. encode gives "" to a null
 * session key, device id or device name, totals their UTF-8 lengths plus one terminator each,
 * allocates eight bytes more, writes the header with the body length, and then appends the three
 * zero-terminated strings. decode reads the header and then either an error string pair or three
 * strings, storing the second as the model and the third as the OS version.
 */
package com.zalmemex.lookietalkie.lsmp.client.old.codec;

import android.os.Handler;

import com.zalmemex.lookietalkie.lsmp.client.old.LSMPClientConst;
import com.zalmemex.lookietalkie.lsmp.client.EventDispatcher;
import com.zalmemex.lookietalkie.lsmp.client.old.packet.SendC2SCustomMessagePacket;
import com.zalmemex.lookietalkie.lsmp.client.old.packet.LsmpPacket;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;

public final class SendC2SCustomMessageCodec extends MessageCodec
{
   
   public SendC2SCustomMessageCodec(Handler handler)
   {
      super(handler);
   }
   
   @Override
   public void initType()
   {
      type = -14;
   }
   
   @Override
   public LsmpPacket decode(ByteBuffer data)
   {
      SendC2SCustomMessagePacket sendC2SCustomMessagePacket = new SendC2SCustomMessagePacket();
      sendC2SCustomMessagePacket.readHeader(data);
      
      // Error replies take the string-pair path and skip the body fields.
      if (LSMPClientConst.TYPE_ERROR == sendC2SCustomMessagePacket.getType())
      {
         sendC2SCustomMessagePacket.readStringPair(data);
      }
      else
      {
         EventDispatcher.readNullTerminatedString(data); // skip leading string
         // Model and OS version are read in this order from consecutive strings, after the skipped
         // leading one.
         sendC2SCustomMessagePacket.setModel(EventDispatcher.readNullTerminatedString(data));
         sendC2SCustomMessagePacket.setOsVersion(EventDispatcher.readNullTerminatedString(data));
      }
      
      return sendC2SCustomMessagePacket;
   }
   
   @Override
   public ByteBuffer encode(LsmpPacket payload) throws UnsupportedEncodingException
   {
      SendC2SCustomMessagePacket sendC2SCustomMessagePacket = (SendC2SCustomMessagePacket) payload;
      
      // The "" defaults are written back into the caller's packet.
      if (sendC2SCustomMessagePacket.getSessionKey() == null)
      {
         sendC2SCustomMessagePacket.setSessionKey("");
      }
      if (sendC2SCustomMessagePacket.getDeviceId() == null)
      {
         sendC2SCustomMessagePacket.setDeviceId("");
      }
      if (sendC2SCustomMessagePacket.getDeviceName() == null)
      {
         sendC2SCustomMessagePacket.setDeviceName("");
      }
      
      int payloadLen = 0;

      // For example, key "k", device id "d1" and device name "" give 2 + 3 + 1 = 6, so bufferLen
      // is 14.
      payloadLen += sendC2SCustomMessagePacket.getSessionKey().getBytes("UTF-8").length + 1;
      payloadLen += sendC2SCustomMessagePacket.getDeviceId().getBytes("UTF-8").length + 1;
      payloadLen += sendC2SCustomMessagePacket.getDeviceName().getBytes("UTF-8").length + 1;

      int bufferLen = payloadLen + 8;
      ByteBuffer data = ByteBuffer.allocate(bufferLen);
      // The header is written before the body, with payloadLen as its length argument.
      payload.writeHeader(data, payloadLen);
      
      // The strings go out in the order key, device id, device name, each followed by a zero byte,
      // filling exactly payloadLen bytes.
      byte[] sessionBytes = sendC2SCustomMessagePacket.getSessionKey().getBytes("UTF-8");
      data.put(sessionBytes);
      data.put((byte) 0);
      
      byte[] deviceIdBytes = sendC2SCustomMessagePacket.getDeviceId().getBytes("UTF-8");
      data.put(deviceIdBytes);
      data.put((byte) 0);

      byte[] deviceNameBytes = sendC2SCustomMessagePacket.getDeviceName().getBytes("UTF-8");
      data.put(deviceNameBytes);
      data.put((byte) 0);
      
      // The buffer is not flipped; its position is at its capacity.
      return data;
   }
   
   @Override
   public void dispatch(LsmpPacket dto)
   {
      // The packet is forwarded keyed by the command read in its header.
      postMessage(dto.getHeader().command, dto);
   }
}
