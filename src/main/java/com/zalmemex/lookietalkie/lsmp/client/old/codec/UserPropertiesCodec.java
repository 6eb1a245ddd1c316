/*
 * Encodes and decodes the user-properties request for a UserPropertiesPacket. encode fills null
 * fields with "" and measures the session key and the first, second and third fields in UTF-8
 * bytes plus one terminator each. It then writes the header and those four strings in that order.
 * decode reads the header, then either an error string pair or, on success, skips one string and
 * stores the next as the fourth field, which encode never sends. dispatch posts the packet under
 * its header command.
 */
package com.zalmemex.lookietalkie.lsmp.client.old.codec;

import android.os.Handler;

import com.zalmemex.lookietalkie.lsmp.client.EventDispatcher;
import com.zalmemex.lookietalkie.lsmp.client.old.LSMPClientConst;
import com.zalmemex.lookietalkie.lsmp.client.old.packet.LsmpPacket;
import com.zalmemex.lookietalkie.lsmp.client.old.packet.UserPropertiesPacket;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;

public final class UserPropertiesCodec extends MessageCodec
{

   public UserPropertiesCodec( Handler handler )
   {
      super( handler );
   }

   @Override
   public final LsmpPacket decode( ByteBuffer buffer )
   {
      UserPropertiesPacket record = new UserPropertiesPacket();
      record.readHeader( buffer );
      if( LSMPClientConst.TYPE_ERROR == record.getType() )
      {
         record.readStringPair( buffer );
      }
      else
      {
         EventDispatcher.readNullTerminatedString( buffer );
         // The first body string is dropped and the second becomes the fourth field.
         record.setFourth( EventDispatcher.readNullTerminatedString( buffer ) );
      }
      return record;
   }

   @Override
   public final ByteBuffer encode( LsmpPacket packet )
                          throws UnsupportedEncodingException
   {
      UserPropertiesPacket record = ( UserPropertiesPacket )packet;
      // Nulls are replaced on the caller's packet itself.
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

      // NUL-terminated UTF-8 strings follow the 8-byte header
      int length = ( ( ( 0 + record.getSessionKey().getBytes( "UTF-8" ).length ) + 1 + record.getFirst().getBytes( "UTF-8" ).length ) + 1 + record.getSecond().getBytes( "UTF-8" ).length ) + 1 + record.getThird().getBytes( "UTF-8" ).length + 1;
      // For session key "k", first "x" and empty second and third, the length is 2 + 2 + 1 + 1 = 6
      // and the buffer 14 bytes.
      ByteBuffer buffer = ByteBuffer.allocate( length + 8 );
      packet.writeHeader( buffer, length );
      // Strings go out in the order they were summed: session key, first, second, third.
      buffer.put( record.getSessionKey().getBytes( "UTF-8" ) );
      buffer.put( ( byte )0 );
      buffer.put( record.getFirst().getBytes( "UTF-8" ) );
      buffer.put( ( byte )0 );
      buffer.put( record.getSecond().getBytes( "UTF-8" ) );
      buffer.put( ( byte )0 );
      buffer.put( record.getThird().getBytes( "UTF-8" ) );
      buffer.put( ( byte )0 );
      // The buffer is returned without flip.
      return buffer;
   }

   @Override
   public final void initType()
   {
      this.type = 69;
   }

   @Override
   public final void dispatch( LsmpPacket packet )
   {
      postMessage( packet.getHeader().command, packet );
   }
}
