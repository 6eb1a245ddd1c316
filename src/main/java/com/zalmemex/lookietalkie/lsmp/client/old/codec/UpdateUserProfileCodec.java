/*
 * Encodes and decodes the update-user-profile request for an UpdateUserProfilePacket. encode fills
 * null fields with "", measures the session key and value in UTF-8 bytes plus a terminator each,
 * then writes the header and both strings. decode reads the header, then an error string pair or
 * one body string it drops. dispatch posts the packet under its header command.
 */
package com.zalmemex.lookietalkie.lsmp.client.old.codec;

import android.os.Handler;

import com.zalmemex.lookietalkie.lsmp.client.EventDispatcher;
import com.zalmemex.lookietalkie.lsmp.client.old.LSMPClientConst;
import com.zalmemex.lookietalkie.lsmp.client.old.packet.LsmpPacket;
import com.zalmemex.lookietalkie.lsmp.client.old.packet.UpdateUserProfilePacket;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;

public final class UpdateUserProfileCodec extends MessageCodec
{

   public UpdateUserProfileCodec( Handler handler )
   {
      super( handler );
   }

   @Override
   public final LsmpPacket decode( ByteBuffer buffer )
   {
      UpdateUserProfilePacket record = new UpdateUserProfilePacket();
      record.readHeader( buffer );
      if( LSMPClientConst.TYPE_ERROR == record.getType() )
      {
         record.readStringPair( buffer );
      }
      else
      {
         // A non-error body string is read only to move past it.
         EventDispatcher.readNullTerminatedString( buffer );
      }
      return record;
   }

   @Override
   public final ByteBuffer encode( LsmpPacket packet )
                          throws UnsupportedEncodingException
   {
      UpdateUserProfilePacket record = ( UpdateUserProfilePacket )packet;
      // Nulls are replaced on the caller's packet itself before measuring.
      if( record.getSessionKey() == null )
      {
         record.setSessionKey( "" );
      }

      if( record.getValue() == null )
      {
         record.setValue( "" );
      }

      // NUL-terminated UTF-8 strings follow the 8-byte header
      int length = ( 0 + record.getSessionKey().getBytes( "UTF-8" ).length ) + 1;
      // Session key "ab" and an empty value give 3 + 1 = 4 bytes of payload and an 12-byte buffer.
      length += record.getValue().getBytes( "UTF-8" ).length + 1;
      ByteBuffer buffer = ByteBuffer.allocate( length + 8 );
      // The strings follow in the same order they were measured, filling the counted space.
      packet.writeHeader( buffer, length );
      buffer.put( record.getSessionKey().getBytes( "UTF-8" ) );
      buffer.put( ( byte )0 );
      buffer.put( record.getValue().getBytes( "UTF-8" ) );
      buffer.put( ( byte )0 );
      // Not flipped before return.
      return buffer;
   }

   @Override
   public final void initType()
   {
      this.type = 71;
   }

   @Override
   public final void dispatch( LsmpPacket packet )
   {
      postMessage( packet.getHeader().command, packet );
   }
}
