/*
 * Turns incoming messages of this codec's type into RingedEvent objects. The header is read first,
 * then either an error string pair or six body strings. The first body string is discarded, the
 * next two are stored through setters, and the last three are assigned straight to public fields.
 * dispatch posts the event keyed by its header command.
 */
package com.zalmemex.lookietalkie.lsmp.client.old.codec;

import android.os.Handler;

import com.zalmemex.lookietalkie.lsmp.client.old.LSMPClientConst;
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
      RingedEvent ringedEvent = new RingedEvent();
      ringedEvent.readHeader(data);
      
      // The branch depends on the type that readHeader stored just above.
      if (LSMPClientConst.TYPE_ERROR == ringedEvent.getType())
      {
         ringedEvent.readStringPair(data);
      }
      else
      {
         EventDispatcher.readNullTerminatedString(data); // skip leading string
         // Color, size, prefix, suffix and separator come from consecutive strings, so reordering
         // these lines would swap the fields.
         ringedEvent.setColor(EventDispatcher.readNullTerminatedString(data));
         ringedEvent.setSize(EventDispatcher.readNullTerminatedString(data));
         ringedEvent.prefix = EventDispatcher.readNullTerminatedString(data);
         ringedEvent.suffix = EventDispatcher.readNullTerminatedString(data);
         ringedEvent.separator = EventDispatcher.readNullTerminatedString(data);
      }
      
      return ringedEvent;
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
      // The key is the command from the header read during decode.
      postMessage(dto.getHeader().command, dto);
   }
}
