/*
 * Converts the type 3 expire-auth-key message between bytes and ExpireAuthKeyPacket, and posts
 * decoded packets to the Handler given at construction. On the way out, only the session key is
 * written after the header. On the way in, an error reply is read as a string pair. Any other
 * reply has one string consumed and dropped, so decode fills nothing beyond what readHeader sets.
 */
package com.zalmemex.lookietalkie.lsmp.client.old.codec;

import android.os.Handler;

import com.zalmemex.lookietalkie.lsmp.client.EventDispatcher;
import com.zalmemex.lookietalkie.lsmp.client.old.LSMPClientConst;
import com.zalmemex.lookietalkie.lsmp.client.old.packet.ExpireAuthKeyPacket;
import com.zalmemex.lookietalkie.lsmp.client.old.packet.LsmpPacket;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;

public final class ExpireAuthKeyCodec extends MessageCodec
{

   public ExpireAuthKeyCodec( Handler handler )
   {
      super( handler );
   }

   @Override
   public final LsmpPacket decode( ByteBuffer buffer )
   {
      ExpireAuthKeyPacket record = new ExpireAuthKeyPacket();
      record.readHeader( buffer );
      // The type comes from readHeader, so the header must be read before this check can choose
      // the body layout.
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
      ExpireAuthKeyPacket record = ( ExpireAuthKeyPacket )packet;
      if( record.getSessionKey() == null )
      {
         // A null key is replaced on the caller's own packet, so encoding changes it. The key then
         // goes out as a lone zero byte.
         record.setSessionKey( "" );
      }

      // NUL-terminated UTF-8 string follows the 8-byte header
      int length = 0 + record.getSessionKey().getBytes( "UTF-8" ).length + 1;
      ByteBuffer buffer = ByteBuffer.allocate( length + 8 );
      packet.writeHeader( buffer, length );
      buffer.put( record.getSessionKey().getBytes( "UTF-8" ) );
      buffer.put( ( byte )0 );
      return buffer;
   }

   @Override
   public final void initType()
   {
      this.type = 3;
   }

   @Override
   public final void dispatch( LsmpPacket packet )
   {
      // The header's command, not the codec, becomes the message code the Handler receives.
      postMessage( packet.getHeader().command, packet );
   }
}
