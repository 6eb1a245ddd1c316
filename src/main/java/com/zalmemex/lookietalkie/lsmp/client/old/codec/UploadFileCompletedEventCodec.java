/*
 * Decodes the upload-file-completed event into an UploadFileCompletedEvent, reading the header and
 * then either an error string pair or eight body strings that are not kept. encode builds no bytes
 * and returns null. dispatch posts the decoded packet under its header command.
 */
package com.zalmemex.lookietalkie.lsmp.client.old.codec;

import android.os.Handler;

import com.zalmemex.lookietalkie.lsmp.client.EventDispatcher;
import com.zalmemex.lookietalkie.lsmp.client.old.LSMPClientConst;
import com.zalmemex.lookietalkie.lsmp.client.old.packet.UploadFileCompletedEvent;
import com.zalmemex.lookietalkie.lsmp.client.old.packet.LsmpPacket;

import java.nio.ByteBuffer;

public final class UploadFileCompletedEventCodec extends MessageCodec
{

   public UploadFileCompletedEventCodec( Handler handler )
   {
      super( handler );
   }

   @Override
   public final LsmpPacket decode( ByteBuffer buffer )
   {
      UploadFileCompletedEvent record = new UploadFileCompletedEvent();
      // readHeader runs first so the string reads below begin after the header.
      record.readHeader( buffer );
      if( LSMPClientConst.TYPE_ERROR == record.getType() )
      {
         record.readStringPair( buffer );
      }
      else
      {
         // the body strings are read and discarded
         EventDispatcher.readNullTerminatedString( buffer );
         // Eight reads move the buffer past eight strings; changing the count changes where the
         // buffer position ends.
         EventDispatcher.readNullTerminatedString( buffer );
         EventDispatcher.readNullTerminatedString( buffer );
         EventDispatcher.readNullTerminatedString( buffer );
         EventDispatcher.readNullTerminatedString( buffer );
         EventDispatcher.readNullTerminatedString( buffer );
         EventDispatcher.readNullTerminatedString( buffer );
         EventDispatcher.readNullTerminatedString( buffer );
      }
      return record;
   }

   @Override
   public final ByteBuffer encode( LsmpPacket packet )
   {
      // No encoding is done here; callers receive null rather than a buffer.
      return null;
   }

   @Override
   public final void initType()
   {
      this.type = -63;
   }

   @Override
   public final void dispatch( LsmpPacket packet )
   {
      postMessage( packet.getHeader().command, packet );
   }
}
