/*
 * Handles the connect exchange in both directions. encode writes a header followed by thirteen
 * zero-terminated UTF-8 fields taken from a ConnectPacket. decode reads the reply, copies six
 * strings into the packet, and then configures SocketClient with the session key, a list of
 * provision maps parsed from the first string, and its socket timeout. A decoded reply therefore
 * changes state that every other user of SocketClient sees.
 */
package com.zalmemex.lookietalkie.lsmp.client.old.codec;

import android.os.Handler;

import com.zalmemex.lookietalkie.lsmp.client.old.LSMPClientConst;
import com.zalmemex.lookietalkie.lsmp.client.EventDispatcher;
import com.zalmemex.lookietalkie.lsmp.client.old.SocketClient;
import com.zalmemex.lookietalkie.lsmp.client.old.XmlNode;
import com.zalmemex.lookietalkie.lsmp.client.old.packet.LsmpPacket;
import com.zalmemex.lookietalkie.lsmp.client.old.packet.ConnectPacket;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Codec for type 0x1 packets. Decoding one also sets up the SocketClient singleton (session key,
 * provision settings, socket timeout), so decode is not free of side effects.
 */
public final class ConnectCodec extends MessageCodec
{
    public ConnectCodec(Handler mainThreadHandler)
    {
        super(mainThreadHandler);
    }

    @Override
    public void initType()
    {
        this.type = 0x1;
    }

    @Override
    public LsmpPacket decode(ByteBuffer inputBuffer) throws Exception
    {
        ConnectPacket messagePacket = new ConnectPacket();
        messagePacket.readHeader(inputBuffer);

        // An error reply reads only its string pair, so none of the SocketClient setup below runs
        // on failure.
        if(LSMPClientConst.TYPE_ERROR == messagePacket.getType())
        {
            messagePacket.readStringPair(inputBuffer);
        }
        else
        {
            // Six zero-terminated strings follow in this order.
            String host = EventDispatcher.readNullTerminatedString(inputBuffer);
            String port = EventDispatcher.readNullTerminatedString(inputBuffer);
            String protocolVersion = EventDispatcher.readNullTerminatedString(inputBuffer);
            String sessionKey = EventDispatcher.readNullTerminatedString(inputBuffer);
            String keepAliveInterval = EventDispatcher.readNullTerminatedString(inputBuffer);
            String userName = EventDispatcher.readNullTerminatedString(inputBuffer);

            // Fields are assigned by position: the first string read, stored in host, is later
            // parsed as the provision XML.
            messagePacket.host = host;
            messagePacket.port = port;
            messagePacket.setFourteenth(protocolVersion);
            messagePacket.setSessionKey(sessionKey);
            messagePacket.keepAliveInterval = keepAliveInterval;
            messagePacket.setFifteenth(userName);

            // The session key is pushed into the client first, so it is already set if the XML
            // parsing below throws.
            SocketClient.getInstance().setSessionKey(messagePacket.getSessionKey());

            SocketClient.getInstance();
            SocketClient socketClient = SocketClient.getInstance();

            // Turn the provision list XML into one key/value map per entry.
            String provisionXml = messagePacket.host;
            // Each list element is a one-entry map rather than one combined map, so duplicate keys
            // across provision entries are all kept in order. For example, two provision nodes
            // with keys a and b give a list of {a=...} followed by {b=...}.
            List provisions = new ArrayList<>();
            // A null or empty string skips parsing, and loadSettings then receives an empty list.
            if(provisionXml != null && !provisionXml.equals(""))
            {
                // Each provision child needs key and value children, whose text becomes the map's
                // key and value.
                for(XmlNode provision : (List<XmlNode>) new XmlNode(provisionXml, "provisionList").getChildren("provision"))
                {
                    Map entry = new HashMap<>();
                    entry.put(provision.getChild("key").getText(), provision.getChild("value").getText());
                    provisions.add(entry);
                }
            }
            socketClient.loadSettings(provisions);

            // The timeout is set only after loadSettings has run on the new list.
            SocketClient.getInstance().setSocketSoTimeout();
        }

        return messagePacket;
    }

    @Override
    public void dispatch(LsmpPacket message)
    {
        postMessage(message.getHeader().command, message);
    }

    /**
     * The cast below means any packet that is not a ConnectPacket fails with ClassCastException.
     */
    @Override
    public ByteBuffer encode(LsmpPacket message) throws UnsupportedEncodingException
    {
        int size = 0;

        ConnectPacket loginRequestPacket = (ConnectPacket)message;

        // Null fields are replaced with empty strings in place, so the caller's packet is changed
        // and each such field encodes as a lone zero byte.
        if(loginRequestPacket.getSessionKey() == null) {loginRequestPacket.setSessionKey("");}
        if(loginRequestPacket.getSecond() == null) {loginRequestPacket.setSecond("");}
        if(loginRequestPacket.getThird() == null) {loginRequestPacket.setThird("");}
        if(loginRequestPacket.getFourth() == null) {loginRequestPacket.setFourth("");}
        if(loginRequestPacket.getFifth() == null) {loginRequestPacket.setFifth("");}
        if(loginRequestPacket.getSixth() == null) {loginRequestPacket.setSixth("");}
        if(loginRequestPacket.getSeventh() == null) {loginRequestPacket.setSeventh("");}
        if(loginRequestPacket.getEighth() == null) {loginRequestPacket.setEighth("");}
        if(loginRequestPacket.getNinth() == null) {loginRequestPacket.setNinth("");}
        if(loginRequestPacket.getTenth() == null) {loginRequestPacket.setTenth("");}
        if(loginRequestPacket.getEleventh() == null) {loginRequestPacket.setEleventh("");}
        if(loginRequestPacket.getTwelfth() == null) {loginRequestPacket.setTwelfth("");}
        if(loginRequestPacket.getThirteenth() == null) {loginRequestPacket.setThirteenth("");}
        
        // The body length counts UTF-8 bytes plus one terminator per field, so byte count matters
        // rather than character count; for example "é" adds 3, which is two bytes and a zero.
        size = size + loginRequestPacket.getFirst().getBytes("UTF-8").length + 1;
        size = size + loginRequestPacket.getSecond().getBytes("UTF-8").length + 1;
        size = size + loginRequestPacket.getThird().getBytes("UTF-8").length + 1;
        size = size + loginRequestPacket.getFourth().getBytes("UTF-8").length + 1;
        size = size + loginRequestPacket.getFifth().getBytes("UTF-8").length + 1;
        size = size + loginRequestPacket.getSixth().getBytes("UTF-8").length + 1;
        size = size + loginRequestPacket.getSeventh().getBytes("UTF-8").length + 1;
        size = size + loginRequestPacket.getEighth().getBytes("UTF-8").length + 1;
        size = size + loginRequestPacket.getNinth().getBytes("UTF-8").length + 1;
        size = size + loginRequestPacket.getTenth().getBytes("UTF-8").length + 1;
        size = size + loginRequestPacket.getEleventh().getBytes("UTF-8").length + 1;
        size = size + loginRequestPacket.getTwelfth().getBytes("UTF-8").length + 1;
        size = size + loginRequestPacket.getThirteenth().getBytes("UTF-8").length + 1;

        // The 8 bytes beyond the body size leave room for writeHeader, which is given only the
        // body size.
        ByteBuffer byteBuffer = ByteBuffer.allocate(size + 8);

        // The header goes in before any field, and the thirteen strings follow it in the same
        // order in which they were sized.
        message.writeHeader(byteBuffer, size);

        byteBuffer.put(loginRequestPacket.getFirst().getBytes("UTF-8"));
        byteBuffer.put((byte)0);
        
        byteBuffer.put(loginRequestPacket.getSecond().getBytes("UTF-8"));
        byteBuffer.put((byte)0);
        
        byteBuffer.put(loginRequestPacket.getThird().getBytes("UTF-8"));
        byteBuffer.put((byte)0);
        
        byteBuffer.put(loginRequestPacket.getFourth().getBytes("UTF-8"));
        byteBuffer.put((byte)0);
        
        byteBuffer.put(loginRequestPacket.getFifth().getBytes("UTF-8"));
        byteBuffer.put((byte)0);
        
        byteBuffer.put(loginRequestPacket.getSixth().getBytes("UTF-8"));
        byteBuffer.put((byte)0);
        
        byteBuffer.put(loginRequestPacket.getSeventh().getBytes("UTF-8"));
        byteBuffer.put((byte)0);
        
        byteBuffer.put(loginRequestPacket.getEighth().getBytes("UTF-8"));
        byteBuffer.put((byte)0);
        
        byteBuffer.put(loginRequestPacket.getNinth().getBytes("UTF-8"));
        byteBuffer.put((byte)0);
        
        byteBuffer.put(loginRequestPacket.getTenth().getBytes("UTF-8"));
        byteBuffer.put((byte)0);
        
        byteBuffer.put(loginRequestPacket.getEleventh().getBytes("UTF-8"));
        byteBuffer.put((byte)0);
        
        byteBuffer.put(loginRequestPacket.getTwelfth().getBytes("UTF-8"));
        byteBuffer.put((byte)0);
        
        byteBuffer.put(loginRequestPacket.getThirteenth().getBytes("UTF-8"));
        byteBuffer.put((byte)0);

        // The buffer is returned without a flip, so its position sits after the last terminator.
        return byteBuffer;
    }
}
