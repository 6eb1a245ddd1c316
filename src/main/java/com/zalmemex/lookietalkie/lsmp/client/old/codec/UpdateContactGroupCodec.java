/*
 * Encodes and decodes the update-contact-group request for an UpdateContactGroupPacket. encode
 * replaces null fields with "", sums the UTF-8 byte lengths of the session key, first and second
 * fields plus one terminator each, and allocates that plus header room. It then writes the header
 * and the three strings with zero terminators in that order. decode reads the header, then either
 * an error string pair or one discarded body string. dispatch posts the packet by header command.
 */
package com.zalmemex.lookietalkie.lsmp.client.old.codec;

import android.os.Handler;

import com.zalmemex.lookietalkie.lsmp.client.EventDispatcher;
import com.zalmemex.lookietalkie.lsmp.client.old.LSMPClientConst;
import com.zalmemex.lookietalkie.lsmp.client.old.packet.LsmpPacket;
import com.zalmemex.lookietalkie.lsmp.client.old.packet.UpdateContactGroupPacket;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;

public final class UpdateContactGroupCodec extends MessageCodec
{

   public UpdateContactGroupCodec( Handler handler )
   {
      super( handler );
   }

   @Override
   public final LsmpPacket decode( ByteBuffer buffer )
   {
      UpdateContactGroupPacket record = new UpdateContactGroupPacket();
      record.readHeader( buffer );
      if( LSMPClientConst.TYPE_ERROR == record.getType() )
      {
         record.readStringPair( buffer );
      }
      else
      {
         // The body string of a non-error reply is not stored; reading it only advances the
         // buffer.
         EventDispatcher.readNullTerminatedString( buffer );
      }
      return record;
   }

   @Override
   public final ByteBuffer encode( LsmpPacket packet )
                          throws UnsupportedEncodingException
   {
      UpdateContactGroupPacket record = ( UpdateContactGroupPacket )packet;
      // Null fields are filled in on the caller's packet, not on a copy.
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

      // NUL-terminated UTF-8 strings follow the 8-byte header
      int length = ( 0 + record.getSessionKey().getBytes( "UTF-8" ).length ) + 1;
      length += record.getFirst().getBytes( "UTF-8" ).length + 1;
      length += record.getSecond().getBytes( "UTF-8" ).length + 1;
      // For session key "s", first "g1" and an empty second, the length is 2 + 3 + 1 = 6 and the
      // buffer 14 bytes.
      ByteBuffer buffer = ByteBuffer.allocate( length + 8 );
      packet.writeHeader( buffer, length );
      // The order here matches the length sum: session key, first, second.
      buffer.put( record.getSessionKey().getBytes( "UTF-8" ) );
      buffer.put( ( byte )0 );
      buffer.put( record.getFirst().getBytes( "UTF-8" ) );
      buffer.put( ( byte )0 );
      buffer.put( record.getSecond().getBytes( "UTF-8" ) );
      buffer.put( ( byte )0 );
      // The buffer comes back unflipped.
      return buffer;
   }

   @Override
   public final void initType()
   {
      this.type = 19;
   }

   @Override
   public final void dispatch( LsmpPacket packet )
   {
      postMessage( packet.getHeader().command, packet );
   }
}
