package com.zalmemex.lookietalkie.lsmp.client.old.codec;

import android.os.Handler;

import com.zalmemex.lookietalkie.lsmp.client.EventDispatcher;
import com.zalmemex.lookietalkie.lsmp.client.old.packet.ChatInviteAcceptedEvent;
import com.zalmemex.lookietalkie.lsmp.client.old.packet.LsmpPacket;

import java.nio.ByteBuffer;

/**
 * Type -125. Decoding reads ten strings after the skipped one into a ChatInviteAcceptedEvent. Encoding
 * never yields a buffer.
 */
public final class ChatInviteAcceptedEventCodec extends MessageCodec
{
   
   public ChatInviteAcceptedEventCodec(Handler handler)
   {
      super(handler);
   }
   
   @Override
   public void initType()
   {
      type = -125;
   }
   
   @Override
   public LsmpPacket decode(ByteBuffer data)
   {
      ChatInviteAcceptedEvent contactInfo = new ChatInviteAcceptedEvent();
      contactInfo.readHeader(data);
      
      // Header type -103 means the body is a string pair, and no location fields are set.
      if (-103 == contactInfo.getType())
      {
         contactInfo.readStringPair(data);
      }
      else
      {
         // The order is fixed: latitude, longitude, three separator strings, then altitude, speed,
         // heading, accuracy and timestamp. Each read consumes one zero-terminated string.
         EventDispatcher.readNullTerminatedString(data); // skip leading string
         contactInfo.setLatitude(EventDispatcher.readNullTerminatedString(data));
         contactInfo.setLongitude(EventDispatcher.readNullTerminatedString(data));
         contactInfo.prefix = EventDispatcher.readNullTerminatedString(data);
         contactInfo.suffix = EventDispatcher.readNullTerminatedString(data);
         contactInfo.separator = EventDispatcher.readNullTerminatedString(data);
         contactInfo.setAltitude(EventDispatcher.readNullTerminatedString(data));
         contactInfo.setSpeed(EventDispatcher.readNullTerminatedString(data));
         contactInfo.setHeading(EventDispatcher.readNullTerminatedString(data));
         contactInfo.setAccuracy(EventDispatcher.readNullTerminatedString(data));
         contactInfo.setTimestamp(EventDispatcher.readNullTerminatedString(data));
      }
      
      return contactInfo;
   }
   
   @Override
   public ByteBuffer encode(LsmpPacket payload)
   {
      // noop
      return null;
   }
   
   @Override
   public void dispatch(LsmpPacket dto)
   {
      postMessage(dto.getHeader().command, dto);
   }
}
