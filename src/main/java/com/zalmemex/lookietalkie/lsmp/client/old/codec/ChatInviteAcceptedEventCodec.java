/*
 * Decodes location-style event packets of type -125 and posts them to the handler under their
 * header command. decode reads the header and then either an error string pair or a fixed sequence
 * of strings whose order sets which field gets which value.
 */
package com.zalmemex.lookietalkie.lsmp.client.old.codec;

import android.os.Handler;

import com.zalmemex.lookietalkie.lsmp.client.old.LSMPClientConst;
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
      // The value -125 goes into the base class's type field.
      type = -125;
   }
   
   @Override
   public LsmpPacket decode(ByteBuffer data)
   {
      ChatInviteAcceptedEvent chatInviteAcceptedEvent = new ChatInviteAcceptedEvent();
      chatInviteAcceptedEvent.readHeader(data);
      
      // On the error path none of the ten fields are set.
      if (LSMPClientConst.TYPE_ERROR == chatInviteAcceptedEvent.getType())
      {
         chatInviteAcceptedEvent.readStringPair(data);
      }
      else
      {
         EventDispatcher.readNullTerminatedString(data); // skip leading string
         // Each read starts after the previous NUL, so the setters and direct field writes must
         // follow the wire order exactly; inserting or dropping one shifts every later value.
         chatInviteAcceptedEvent.setLatitude(EventDispatcher.readNullTerminatedString(data));
         chatInviteAcceptedEvent.setLongitude(EventDispatcher.readNullTerminatedString(data));
         // prefix, suffix and separator are assigned as fields directly instead of through
         // setters, in the same position in the read sequence.
         chatInviteAcceptedEvent.prefix = EventDispatcher.readNullTerminatedString(data);
         chatInviteAcceptedEvent.suffix = EventDispatcher.readNullTerminatedString(data);
         chatInviteAcceptedEvent.separator = EventDispatcher.readNullTerminatedString(data);
         chatInviteAcceptedEvent.setAltitude(EventDispatcher.readNullTerminatedString(data));
         chatInviteAcceptedEvent.setSpeed(EventDispatcher.readNullTerminatedString(data));
         chatInviteAcceptedEvent.setHeading(EventDispatcher.readNullTerminatedString(data));
         chatInviteAcceptedEvent.setAccuracy(EventDispatcher.readNullTerminatedString(data));
         chatInviteAcceptedEvent.setTimestamp(EventDispatcher.readNullTerminatedString(data));
      }
      
      return chatInviteAcceptedEvent;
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
      // The packet is posted whatever its type, error packets included.
      postMessage(dto.getHeader().command, dto);
   }
}
