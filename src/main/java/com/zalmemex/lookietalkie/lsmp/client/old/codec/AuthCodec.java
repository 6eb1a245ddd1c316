/*
 * Encodes AuthPacket requests as a header followed by eight NUL-terminated UTF-8 strings, logging
 * the buffer when debug is on. decode reads the header and, unless the type is the error one,
 * skips a string and fills thirteen fields in wire order. Otherwise it reads an error string pair.
 * dispatch posts the result under its header command.
 */
package com.zalmemex.lookietalkie.lsmp.client.old.codec;

import android.os.Handler;

import com.zalmemex.lookietalkie.lsmp.client.EventDispatcher;
import com.zalmemex.lookietalkie.lsmp.client.old.LSMPClientConst;
import com.zalmemex.lookietalkie.lsmp.client.old.SocketClient;
import com.zalmemex.lookietalkie.lsmp.client.old.packet.LsmpPacket;
import com.zalmemex.lookietalkie.lsmp.client.old.packet.AuthPacket;
import com.zalmemex.lookietalkie.lsmp.client.old.util.LogWrapper;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;

public final class AuthCodec extends MessageCodec
{

   public AuthCodec( Handler handler )
   {
      super( handler );
   }

   @Override
   public final LsmpPacket decode( ByteBuffer buffer )
   {
      AuthPacket record = new AuthPacket();
      record.readHeader( buffer );
      // Unlike most codecs here, the success case is tested first; the error case falls through to
      // readStringPair.
      if( LSMPClientConst.TYPE_ERROR != record.getType() )
      {
         // The skipped string keeps the thirteen reads below aligned; every setter depends on the
         // string before it being consumed, so leaving out or reordering one read shifts all the
         // later fields.
         EventDispatcher.readNullTerminatedString( buffer );
         record.setSigma( EventDispatcher.readNullTerminatedString( buffer ) );
         record.setTau( EventDispatcher.readNullTerminatedString( buffer ) );
         record.setAlpha( EventDispatcher.readNullTerminatedString( buffer ) );
         record.setEpsilon( EventDispatcher.readNullTerminatedString( buffer ) );
         record.setTheta( EventDispatcher.readNullTerminatedString( buffer ) );
         record.setIota( EventDispatcher.readNullTerminatedString( buffer ) );
         record.setKappa( EventDispatcher.readNullTerminatedString( buffer ) );
         record.setLambda( EventDispatcher.readNullTerminatedString( buffer ) );
         record.setMu( EventDispatcher.readNullTerminatedString( buffer ) );
         record.setNu( EventDispatcher.readNullTerminatedString( buffer ) );
         record.setXi( EventDispatcher.readNullTerminatedString( buffer ) );
         record.setOmicron( EventDispatcher.readNullTerminatedString( buffer ) );
         record.setPi( EventDispatcher.readNullTerminatedString( buffer ) );
         // After the strings are read, every such decode sets SocketClient state 3 and calls
         // startKeepAliveThread, so decoding has side effects.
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
      AuthPacket record = ( AuthPacket )packet;
      // Eight fields are defaulted to empty strings on the caller's packet before any length is
      // measured, so getBytes never sees null.
      if( record.getSessionKey() == null )
      {
         record.setSessionKey( "" );
      }

      if( record.getBeta() == null )
      {
         record.setBeta( "" );
      }

      if( record.getGamma() == null )
      {
         record.setGamma( "" );
      }

      if( record.getRho() == null )
      {
         record.setRho( "" );
      }

      if( record.getSigmaAlt() == null )
      {
         record.setSigmaAlt( "" );
      }

      if( record.getTauAlt() == null )
      {
         record.setTauAlt( "" );
      }

      if( record.getUpsilon() == null )
      {
         record.setUpsilon( "" );
      }

      if( record.getDelta() == null )
      {
         record.setDelta( "" );
      }

      // NUL-terminated UTF-8 strings follow the 8-byte header
      int length = ( ( ( ( ( 0 + record.getSessionKey().getBytes( "UTF-8" ).length ) + 1 + record.getBeta().getBytes( "UTF-8" ).length ) + 1 + record.getGamma().getBytes( "UTF-8" ).length ) + 1 + record.getRho().getBytes( "UTF-8" ).length ) + 1 + record.getSigmaAlt().getBytes( "UTF-8" ).length ) + 1 + record.getTauAlt().getBytes( "UTF-8" ).length + 1;
      // This adds the last two fields to the sum: upsilon "ab" and delta "" add 3 + 1 = 4 more
      // bytes.
      length += record.getUpsilon().getBytes( "UTF-8" ).length + 1 + record.getDelta().getBytes( "UTF-8" ).length + 1;
      ByteBuffer buffer = ByteBuffer.allocate( length + 8 );
      // The header takes the first 8 of the allocated bytes; the strings are appended after it in
      // the same order the length was summed.
      packet.writeHeader( buffer, length );
      // Field order on the wire is session key, beta, gamma, rho, sigmaAlt, tauAlt, upsilon,
      // delta, each followed by one zero byte.
      buffer.put( record.getSessionKey().getBytes( "UTF-8" ) );
      buffer.put( ( byte )0 );
      buffer.put( record.getBeta().getBytes( "UTF-8" ) );
      buffer.put( ( byte )0 );
      buffer.put( record.getGamma().getBytes( "UTF-8" ) );
      buffer.put( ( byte )0 );
      buffer.put( record.getRho().getBytes( "UTF-8" ) );
      buffer.put( ( byte )0 );
      buffer.put( record.getSigmaAlt().getBytes( "UTF-8" ) );
      buffer.put( ( byte )0 );
      buffer.put( record.getTauAlt().getBytes( "UTF-8" ) );
      buffer.put( ( byte )0 );
      buffer.put( record.getUpsilon().getBytes( "UTF-8" ) );
      buffer.put( ( byte )0 );
      buffer.put( record.getDelta().getBytes( "UTF-8" ) );
      buffer.put( ( byte )0 );
      // The log shows only ByteBuffer.toString, that is position, limit and capacity, so no field
      // values appear in it.
      if( LogWrapper.isDebugEnabled() )
      {
         LogWrapper.debug( this.getClass().getSimpleName(), "buffer=" + buffer );
      }

      return buffer;
   }

   @Override
   public final void initType()
   {
      // The value 2 is stored in the base class's type field.
      this.type = 2;
   }

   @Override
   public final void dispatch( LsmpPacket packet )
   {
      postMessage( packet.getHeader().command, packet );
   }
}
