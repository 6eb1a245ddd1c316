/*
 * Encodes and decodes the upload-file-complete request for an UploadFileCompletePacket. encode
 * replaces null fields with "" and sums the UTF-8 byte lengths of the session key and the first
 * through fourth fields, plus one terminator each. It allocates that plus header room, then writes
 * the header and the five strings in that order. decode reads the header, then either an error
 * string pair or one body string that is discarded. dispatch posts a decoded packet by header
 * command.
 */
package com.zalmemex.lookietalkie.lsmp.client.old.codec;

import android.os.Handler;

import com.zalmemex.lookietalkie.lsmp.client.EventDispatcher;
import com.zalmemex.lookietalkie.lsmp.client.old.LSMPClientConst;
import com.zalmemex.lookietalkie.lsmp.client.old.packet.LsmpPacket;
import com.zalmemex.lookietalkie.lsmp.client.old.packet.UploadFileCompletePacket;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;

public final class UploadFileCompleteCodec extends MessageCodec
{

   public UploadFileCompleteCodec( Handler handler )
   {
      super( handler );
   }

   @Override
   public final LsmpPacket decode( ByteBuffer buffer )
   {
      UploadFileCompletePacket record = new UploadFileCompletePacket();
      record.readHeader( buffer );
      if( LSMPClientConst.TYPE_ERROR == record.getType() )
      {
         record.readStringPair( buffer );
      }
      else
      {
         // The single body string of a non-error reply is consumed but not kept.
         EventDispatcher.readNullTerminatedString( buffer );
      }
      return record;
   }

   @Override
   public final ByteBuffer encode( LsmpPacket packet )
                          throws UnsupportedEncodingException
   {
      UploadFileCompletePacket record = ( UploadFileCompletePacket )packet;
      // Null fields are set to "" on the caller's packet, so encoding changes the object passed
      // in.
      if( record.getSessionKey() == null )
      {
         record.setSessionKey( "" );
      }

      if( record.getFirst() == null )
      {
         record.setFirst( "" );
      }

      if( record.getSecond() == null )
      {
         record.setSecond( "" );
      }

      if( record.getThird() == null )
      {
         record.setThird( "" );
      }

      if( record.getFourth() == null )
      {
         record.setFourth( "" );
      }

      // NUL-terminated UTF-8 strings follow the 8-byte header
      int length = ( ( ( ( 0 + record.getSessionKey().getBytes( "UTF-8" ).length ) + 1 + record.getFirst().getBytes( "UTF-8" ).length ) + 1 + record.getSecond().getBytes( "UTF-8" ).length ) + 1 + record.getThird().getBytes( "UTF-8" ).length ) + 1 + record.getFourth().getBytes( "UTF-8" ).length + 1;
      // All five fields empty gives a length of 5 and a 13-byte buffer; "id7" as first adds 3 more
      // bytes.
      ByteBuffer buffer = ByteBuffer.allocate( length + 8 );
      packet.writeHeader( buffer, length );
      // Write order is session key, first, second, third, fourth, the same order summed above.
      buffer.put( record.getSessionKey().getBytes( "UTF-8" ) );
      buffer.put( ( byte )0 );
      buffer.put( record.getFirst().getBytes( "UTF-8" ) );
      buffer.put( ( byte )0 );
      buffer.put( record.getSecond().getBytes( "UTF-8" ) );
      buffer.put( ( byte )0 );
      buffer.put( record.getThird().getBytes( "UTF-8" ) );
      buffer.put( ( byte )0 );
      buffer.put( record.getFourth().getBytes( "UTF-8" ) );
      buffer.put( ( byte )0 );
      // Returned unflipped, positioned after the final terminator.
      return buffer;
   }

   @Override
   public final void initType()
   {
      this.type = 113;
   }

   @Override
   public final void dispatch( LsmpPacket packet )
   {
      postMessage( packet.getHeader().command, packet );
   }
}
