package com.zalmemex.lookietalkie.lsmp.client.old.codec;

import android.os.Handler;

import com.zalmemex.lookietalkie.lsmp.client.EventDispatcher;
import com.zalmemex.lookietalkie.lsmp.client.old.packet.RingedEvent;
import com.zalmemex.lookietalkie.lsmp.client.old.packet.LsmpPacket;

import java.nio.ByteBuffer;

/**
 * Decodes type -126 messages into a RingedEvent. Encoding this type never yields a buffer.
 */
public final class RingedEventCodec extends MessageCodec
{
   
   public RingedEventCodec(Handler handler)
   {
      super(handler);
   }
   
   @Override
   public void initType()
   {
      type = -126;
   }
   
   @Override
   public LsmpPacket decode(ByteBuffer data)
   {
      RingedEvent contactInfo = new RingedEvent();
      contactInfo.readHeader(data);
      
      // With header type -103 the body is one string pair. Otherwise six null-terminated strings
      // follow, and the first is dropped.
      if (-103 == contactInfo.getType())
      {
         contactInfo.readStringPair(data);
      }
      else
      {
         EventDispatcher.readNullTerminatedString(data); // skip leading string
         contactInfo.setColor(EventDispatcher.readNullTerminatedString(data));
         contactInfo.setSize(EventDispatcher.readNullTerminatedString(data));
         contactInfo.prefix = EventDispatcher.readNullTerminatedString(data);
         contactInfo.suffix = EventDispatcher.readNullTerminatedString(data);
         contactInfo.separator = EventDispatcher.readNullTerminatedString(data);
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
