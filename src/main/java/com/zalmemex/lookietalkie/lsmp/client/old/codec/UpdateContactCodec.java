/*
 * Encodes and decodes the update-contact request for an UpdateContactPacket. encode fills null
 * fields with "" and computes the payload as the UTF-8 byte lengths of five strings plus one
 * terminator each. It allocates that plus header room and writes the session key, then the second,
 * third, first and fourth fields, in that order. decode reads the header, then either an error
 * string pair or a single body string that is discarded. dispatch posts the result by header
 * command.
 */
package com.zalmemex.lookietalkie.lsmp.client.old.codec;

import android.os.Handler;

import com.zalmemex.lookietalkie.lsmp.client.EventDispatcher;
import com.zalmemex.lookietalkie.lsmp.client.old.LSMPClientConst;
import com.zalmemex.lookietalkie.lsmp.client.old.packet.LsmpPacket;
import com.zalmemex.lookietalkie.lsmp.client.old.packet.UpdateContactPacket;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;

public final class UpdateContactCodec extends MessageCodec
{

   public UpdateContactCodec( Handler handler )
   {
      super( handler );
   }

   @Override
   public final LsmpPacket decode( ByteBuffer buffer )
   {
      UpdateContactPacket record = new UpdateContactPacket();
      record.readHeader( buffer );
      if( LSMPClientConst.TYPE_ERROR == record.getType() )
      {
         record.readStringPair( buffer );
      }
      else
      {
         // Non-error replies carry one body string, which is read only to advance the buffer.
         EventDispatcher.readNullTerminatedString( buffer );
      }
      return record;
   }

   @Override
   public final ByteBuffer encode( LsmpPacket packet )
                          throws UnsupportedEncodingException
   {
      UpdateContactPacket record = ( UpdateContactPacket )packet;
      // Nulls are replaced on the caller's packet, so the packet itself is changed by encoding.
      if( record.getSessionKey() == null )
      {
         record.setSessionKey( "" );
      }

      if( record.getSecond() == null )
      {
         record.setSecond( "" );
      }

      if( record.getThird() == null )
      {
         record.setThird( "" );
      }

      if( record.getFirst() == null )
      {
         record.setFirst( "" );
      }

      if( record.getFourth() == null )
      {
         record.setFourth( "" );
      }

      // NUL-terminated UTF-8 strings follow the 8-byte header
      int length = ( ( ( ( 0 + record.getSessionKey().getBytes( "UTF-8" ).length ) + 1 + record.getSecond().getBytes( "UTF-8" ).length ) + 1 + record.getThird().getBytes( "UTF-8" ).length ) + 1 + record.getFirst().getBytes( "UTF-8" ).length ) + 1 + record.getFourth().getBytes( "UTF-8" ).length + 1;
      // With every field empty the sum is 5 and the buffer 13 bytes; a field holding "ä" adds 2
      // bytes, not 1, because UTF-8 bytes are counted.
      ByteBuffer buffer = ByteBuffer.allocate( length + 8 );
      packet.writeHeader( buffer, length );
      // The wire order is session key, second, third, first, fourth rather than numeric order, the
      // same order used in the length sum above.
      buffer.put( record.getSessionKey().getBytes( "UTF-8" ) );
      buffer.put( ( byte )0 );
      buffer.put( record.getSecond().getBytes( "UTF-8" ) );
      buffer.put( ( byte )0 );
      buffer.put( record.getThird().getBytes( "UTF-8" ) );
      buffer.put( ( byte )0 );
      buffer.put( record.getFirst().getBytes( "UTF-8" ) );
      buffer.put( ( byte )0 );
      buffer.put( record.getFourth().getBytes( "UTF-8" ) );
      buffer.put( ( byte )0 );
      // Returned without flip, so the position is at the end of the written data.
      return buffer;
   }

   @Override
   public final void initType()
   {
      this.type = 23;
   }

   @Override
   public final void dispatch( LsmpPacket packet )
   {
      postMessage( packet.getHeader().command, packet );
   }
}
