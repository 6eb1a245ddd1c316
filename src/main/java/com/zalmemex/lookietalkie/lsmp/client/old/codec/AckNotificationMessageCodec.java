/*
 * Builds and parses AckNotificationMessagePacket bytes. encode puts a session key and a value,
 * each as NUL-terminated UTF-8, after the header, with an optional debug log. decode reads the
 * header and then either an error string pair or one string that is discarded. dispatch posts the
 * packet to the handler under its header command.
 */
package com.zalmemex.lookietalkie.lsmp.client.old.codec;

import android.os.Handler;

import com.zalmemex.lookietalkie.lsmp.client.EventDispatcher;
import com.zalmemex.lookietalkie.lsmp.client.old.LSMPClientConst;
import com.zalmemex.lookietalkie.lsmp.client.old.packet.LsmpPacket;
import com.zalmemex.lookietalkie.lsmp.client.old.packet.AckNotificationMessagePacket;
import com.zalmemex.lookietalkie.lsmp.client.old.util.LogWrapper;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;

public final class AckNotificationMessageCodec extends MessageCodec
{

   public AckNotificationMessageCodec( Handler handler )
   {
      super( handler );
   }

   @Override
   public final LsmpPacket decode( ByteBuffer buffer )
   {
      AckNotificationMessagePacket record = new AckNotificationMessagePacket();
      record.readHeader( buffer );
      // A type other than the error one leaves nothing in the packet but its header; the single
      // body string is skipped.
      if( LSMPClientConst.TYPE_ERROR == record.getType() )
      {
         record.readStringPair( buffer );
      }
      else
      {
         EventDispatcher.readNullTerminatedString( buffer );
      }
      return record;
   }

   @Override
   public final ByteBuffer encode( LsmpPacket packet )
                          throws UnsupportedEncodingException
   {
      AckNotificationMessagePacket record = ( AckNotificationMessagePacket )packet;
      // Missing fields become empty strings on the passed packet itself.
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
      // With key "ab" and value "xyz" the body is 3 + 4 = 7 bytes, and 15 bytes are allocated.
      length += record.getValue().getBytes( "UTF-8" ).length + 1;
      ByteBuffer buffer = ByteBuffer.allocate( length + 8 );
      packet.writeHeader( buffer, length );
      buffer.put( record.getSessionKey().getBytes( "UTF-8" ) );
      buffer.put( ( byte )0 );
      buffer.put( record.getValue().getBytes( "UTF-8" ) );
      buffer.put( ( byte )0 );
      // The logged text is ByteBuffer.toString, which shows position, limit and capacity but not
      // the bytes.
      if( LogWrapper.isDebugEnabled() )
      {
         LogWrapper.debug( this.getClass().getSimpleName(), "buffer=" + buffer );
      }

      return buffer;
   }

   @Override
   public final void initType()
   {
      // This decimal 82 is the type value kept by the base class for this codec.
      this.type = 82;
   }

   @Override
   public final void dispatch( LsmpPacket packet )
   {
      postMessage( packet.getHeader().command, packet );
   }
}
