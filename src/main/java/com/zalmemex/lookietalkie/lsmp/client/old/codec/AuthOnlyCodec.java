/*
 * Serializes AuthOnlyPacket objects as a header followed by three NUL-terminated UTF-8 strings:
 * session key, first and second. decode reads the header and, for a type other than the error one,
 * skips a string and keeps the next two as third and fourth. Otherwise it reads an error string
 * pair. Buffers are logged at debug level, and packets are posted under their header command.
 */
package com.zalmemex.lookietalkie.lsmp.client.old.codec;

import android.os.Handler;

import com.zalmemex.lookietalkie.lsmp.client.EventDispatcher;
import com.zalmemex.lookietalkie.lsmp.client.old.LSMPClientConst;
import com.zalmemex.lookietalkie.lsmp.client.old.SocketClient;
import com.zalmemex.lookietalkie.lsmp.client.old.packet.LsmpPacket;
import com.zalmemex.lookietalkie.lsmp.client.old.packet.AuthOnlyPacket;
import com.zalmemex.lookietalkie.lsmp.client.old.util.LogWrapper;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;

public final class AuthOnlyCodec extends MessageCodec
{

   public AuthOnlyCodec( Handler handler )
   {
      super( handler );
   }

   @Override
   public final LsmpPacket decode( ByteBuffer buffer )
   {
      AuthOnlyPacket record = new AuthOnlyPacket();
      record.readHeader( buffer );
      // The non-error branch comes first; the error case is handled in the else.
      if( LSMPClientConst.TYPE_ERROR != record.getType() )
      {
         // Skipping this string puts the next two reads on the third and fourth fields; without it
         // both would be shifted by one.
         EventDispatcher.readNullTerminatedString( buffer );
         record.setThird( EventDispatcher.readNullTerminatedString( buffer ) );
         record.setFourth( EventDispatcher.readNullTerminatedString( buffer ) );
         // After the strings are read, every non -103 decode also sets SocketClient state 3 and
         // calls startKeepAliveThread, so decoding is not free of side effects.
         SocketClient.getInstance().setState( 3 );
         SocketClient.getInstance().startKeepAliveThread();
      }
      else
      {
         record.readStringPair( buffer );
      }
      return record;
   }

   @Override
   public final ByteBuffer encode( LsmpPacket packet )
                          throws UnsupportedEncodingException
   {
      AuthOnlyPacket record = ( AuthOnlyPacket )packet;
      // Null fields become empty strings on the passed packet, so the caller sees them changed
      // after encoding.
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
      int length = ( ( 0 + record.getSessionKey().getBytes( "UTF-8" ).length ) + 1 + record.getFirst().getBytes( "UTF-8" ).length ) + 1 + record.getSecond().getBytes( "UTF-8" ).length + 1;
      ByteBuffer buffer = ByteBuffer.allocate( length + 8 );
      // The length passed is the body alone; the extra 8 allocated bytes are for the header
      // written here.
      packet.writeHeader( buffer, length );
      buffer.put( record.getSessionKey().getBytes( "UTF-8" ) );
      buffer.put( ( byte )0 );
      buffer.put( record.getFirst().getBytes( "UTF-8" ) );
      buffer.put( ( byte )0 );
      buffer.put( record.getSecond().getBytes( "UTF-8" ) );
      buffer.put( ( byte )0 );
      // Only the buffer's toString, meaning position, limit and capacity, is logged.
      if( LogWrapper.isDebugEnabled() )
      {
         LogWrapper.debug( this.getClass().getSimpleName(), "buffer=" + buffer );
      }

      return buffer;
   }

   @Override
   public final void initType()
   {
      // The value 5 goes into the base class's type field.
      this.type = 5;
   }

   @Override
   public final void dispatch( LsmpPacket packet )
   {
      postMessage( packet.getHeader().command, packet );
   }
}
