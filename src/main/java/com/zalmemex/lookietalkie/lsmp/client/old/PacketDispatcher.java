package com.zalmemex.lookietalkie.lsmp.client.old;

import android.os.Handler;

import com.zalmemex.lookietalkie.lsmp.client.EventDispatcher;
import com.zalmemex.lookietalkie.lsmp.client.old.codec.AckCodec;
import com.zalmemex.lookietalkie.lsmp.client.old.codec.ByteTripleMessageCodec;
import com.zalmemex.lookietalkie.lsmp.client.old.codec.ContactAddressCodec;
import com.zalmemex.lookietalkie.lsmp.client.old.codec.EightFieldCodec;
import com.zalmemex.lookietalkie.lsmp.client.old.codec.EightStringCodec2;
import com.zalmemex.lookietalkie.lsmp.client.old.codec.EmptyBodyCodec63;
import com.zalmemex.lookietalkie.lsmp.client.old.codec.EmptyCodec;
import com.zalmemex.lookietalkie.lsmp.client.old.codec.FiveFieldCodec;
import com.zalmemex.lookietalkie.lsmp.client.old.codec.FiveStringCodec113;
import com.zalmemex.lookietalkie.lsmp.client.old.codec.FiveStringCodec23;
import com.zalmemex.lookietalkie.lsmp.client.old.codec.FourStringCodec;
import com.zalmemex.lookietalkie.lsmp.client.old.codec.FourStringCodec69;
import com.zalmemex.lookietalkie.lsmp.client.old.codec.FourStringMessageCodec;
import com.zalmemex.lookietalkie.lsmp.client.old.codec.FourStringTypedCodec;
import com.zalmemex.lookietalkie.lsmp.client.old.codec.HandshakeCodec;
import com.zalmemex.lookietalkie.lsmp.client.old.codec.HeaderOnlyCodec;
import com.zalmemex.lookietalkie.lsmp.client.old.codec.IntCodec;
import com.zalmemex.lookietalkie.lsmp.client.old.codec.IntPairCodec;
import com.zalmemex.lookietalkie.lsmp.client.old.codec.IntStringCodec;
import com.zalmemex.lookietalkie.lsmp.client.old.codec.LabelCodec;
import com.zalmemex.lookietalkie.lsmp.client.old.codec.LabeledTextCodec;
import com.zalmemex.lookietalkie.lsmp.client.old.codec.MessageCodec;
import com.zalmemex.lookietalkie.lsmp.client.old.codec.NineFieldCodec;
import com.zalmemex.lookietalkie.lsmp.client.old.codec.NoticeDetailCodec;
import com.zalmemex.lookietalkie.lsmp.client.old.codec.OneIntCodec;
import com.zalmemex.lookietalkie.lsmp.client.old.codec.OneStringCodec3;
import com.zalmemex.lookietalkie.lsmp.client.old.codec.ProvisionListMessageCodec;
import com.zalmemex.lookietalkie.lsmp.client.old.codec.SessionCodec;
import com.zalmemex.lookietalkie.lsmp.client.old.codec.SevenFieldCodec;
import com.zalmemex.lookietalkie.lsmp.client.old.codec.SevenStringCodec;
import com.zalmemex.lookietalkie.lsmp.client.old.codec.SingleIntCodec;
import com.zalmemex.lookietalkie.lsmp.client.old.codec.SingleIntMessageCodec;
import com.zalmemex.lookietalkie.lsmp.client.old.codec.SingleStringMessageCodec;
import com.zalmemex.lookietalkie.lsmp.client.old.codec.SingleTextCodec;
import com.zalmemex.lookietalkie.lsmp.client.old.codec.SixFieldCodec;
import com.zalmemex.lookietalkie.lsmp.client.old.codec.SixFieldMessageCodec;
import com.zalmemex.lookietalkie.lsmp.client.old.codec.StringCodec;
import com.zalmemex.lookietalkie.lsmp.client.old.codec.StringPairMessageCodec;
import com.zalmemex.lookietalkie.lsmp.client.old.codec.StringPairNoticeMessageCodec;
import com.zalmemex.lookietalkie.lsmp.client.old.codec.StringPairReplyMessageCodec;
import com.zalmemex.lookietalkie.lsmp.client.old.codec.TextIdCodec;
import com.zalmemex.lookietalkie.lsmp.client.old.codec.TextIdPairCodec;
import com.zalmemex.lookietalkie.lsmp.client.old.codec.TextIntCodec;
import com.zalmemex.lookietalkie.lsmp.client.old.codec.TextPairCodec;
import com.zalmemex.lookietalkie.lsmp.client.old.codec.TextPairIdCodec;
import com.zalmemex.lookietalkie.lsmp.client.old.codec.ThreeIntCodec;
import com.zalmemex.lookietalkie.lsmp.client.old.codec.ThreeStringCodec;
import com.zalmemex.lookietalkie.lsmp.client.old.codec.ThreeStringCodec19;
import com.zalmemex.lookietalkie.lsmp.client.old.codec.ThreeStringCodec5;
import com.zalmemex.lookietalkie.lsmp.client.old.codec.TitledTextCodec;
import com.zalmemex.lookietalkie.lsmp.client.old.codec.TokenCodec;
import com.zalmemex.lookietalkie.lsmp.client.old.codec.TripleStringCodec;
import com.zalmemex.lookietalkie.lsmp.client.old.codec.TripleStringHeaderCodec;
import com.zalmemex.lookietalkie.lsmp.client.old.codec.TripleStringIntCodec;
import com.zalmemex.lookietalkie.lsmp.client.old.codec.TripleStringMessageCodec;
import com.zalmemex.lookietalkie.lsmp.client.old.codec.TripleStringNoticeMessageCodec;
import com.zalmemex.lookietalkie.lsmp.client.old.codec.TwoIntCodec;
import com.zalmemex.lookietalkie.lsmp.client.old.codec.TwoStringCodec;
import com.zalmemex.lookietalkie.lsmp.client.old.codec.TwoStringCodec71;
import com.zalmemex.lookietalkie.lsmp.client.old.codec.TwoStringLoggingCodec82;
import com.zalmemex.lookietalkie.lsmp.client.old.packet.LsmpPacket;
import com.zalmemex.lookietalkie.lsmp.client.old.util.HexUtil;
import com.zalmemex.lookietalkie.lsmp.client.old.util.LogWrapper;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 *         parse LsmpPacket data
 */
public final class PacketDispatcher
{
    /**
     * Also handed to every codec, both in its constructor and again through setHandler.
     */
    private Handler               handler;
    /**
     * Searched in insertion order by packetize and depacketize, so the first codec whose type
     * matches a command byte is the one tried first.
     */
    private List<MessageCodec>    handlers;


    /**
     * Registers one codec per command byte. Order matters only if two codecs report the same type:
     * depacketize uses just the first, and packetize moves to a later one only after an encode
     * failure.
     */
    public PacketDispatcher(Handler handler)
    {
        this.handler = handler;
        this.handlers = new ArrayList<MessageCodec>();

        this.handlers.add(new SessionCodec(handler));
        handlers.add(new HandshakeCodec(handler));
        this.handlers.add(new OneStringCodec3(handler));
        this.handlers.add(new EightStringCodec2(handler));
        this.handlers.add(new ThreeStringCodec5(handler));
        this.handlers.add(new TripleStringMessageCodec(handler));
        this.handlers.add(new ProvisionListMessageCodec(handler));
        this.handlers.add(new StringPairMessageCodec(handler));
        this.handlers.add(new StringPairReplyMessageCodec(handler));
        this.handlers.add(new StringPairNoticeMessageCodec(handler));
        this.handlers.add(new SingleStringMessageCodec(handler));
        this.handlers.add(new SingleIntMessageCodec(handler));
        this.handlers.add(new StringCodec(handler));
        this.handlers.add(new ThreeStringCodec(handler));
        this.handlers.add(new TextIntCodec(handler));
        this.handlers.add(new NoticeDetailCodec(handler));
        this.handlers.add(new TitledTextCodec(handler));
        this.handlers.add(new ContactAddressCodec(handler));
        this.handlers.add(new TripleStringIntCodec(handler));
        this.handlers.add(new FourStringCodec(handler));
        this.handlers.add(new AckCodec(handler));
        this.handlers.add(new FourStringTypedCodec(handler));
        this.handlers.add(new SingleTextCodec(handler));
        this.handlers.add(new TextIdCodec(handler));
        this.handlers.add(new NineFieldCodec(handler));
        this.handlers.add(new FiveFieldCodec(handler));
        this.handlers.add(new ThreeStringCodec19(handler));
        this.handlers.add(new FiveStringCodec23(handler));
        this.handlers.add(new TokenCodec(handler));
        this.handlers.add(new SixFieldCodec(handler));
        this.handlers.add(new EightFieldCodec(handler));
        this.handlers.add(new SevenFieldCodec(handler));
        this.handlers.add(new SixFieldMessageCodec(handler));
        this.handlers.add(new SingleIntCodec(handler));
        this.handlers.add(new OneIntCodec(handler));
        this.handlers.add(new HeaderOnlyCodec(handler));
        this.handlers.add(new FiveStringCodec113(handler));
        this.handlers.add(new EmptyBodyCodec63(handler));
        this.handlers.add(new LabeledTextCodec(handler));
        this.handlers.add(new TextIdPairCodec(handler));
        this.handlers.add(new TripleStringHeaderCodec(handler));
        this.handlers.add(new TwoIntCodec(handler));
        this.handlers.add(new TextPairCodec(handler));
        this.handlers.add(new TextPairIdCodec(handler));
        this.handlers.add(new ByteTripleMessageCodec(handler));
        this.handlers.add(new IntCodec(handler));
        this.handlers.add(new IntPairCodec(handler));
        this.handlers.add(new SevenStringCodec(handler));
        this.handlers.add(new TwoStringLoggingCodec82(handler));
        this.handlers.add(new LabelCodec(handler));
        this.handlers.add(new TripleStringNoticeMessageCodec(handler));
        this.handlers.add(new TwoStringCodec(handler));
        this.handlers.add(new TripleStringCodec(handler));
        this.handlers.add(new ThreeIntCodec(handler));
        this.handlers.add(new TwoStringCodec71(handler));
        this.handlers.add(new FourStringCodec69(handler));
        this.handlers.add(new IntStringCodec(handler));
        this.handlers.add(new EmptyCodec(handler));
        this.handlers.add(new FourStringMessageCodec(handler));

        // Passes the constructor's handler to every codec once more, after all of them are
        // registered.
        setHandler(this.handler);
    }

    /**
     * Hands the handler to every codec.
     */
    private void setHandler(Handler handler)
    {
        for (MessageCodec decoder : handlers)
        {
            decoder.setHandler(handler);
        }
    }

    /**
     * Finds the codec whose type equals the header command, encodes the packet, then appends the
     * user TLV. msg and its header must be non-null, because the command is read before the loop.
     */
    public final ByteBuffer packetize(LsmpPacket msg)
    {
        ByteBuffer sendBuffer = null;

        ByteBuffer userTlvSendBuffer = null;
        byte type = msg.getHeader().command;
        boolean found = false;
        MessageCodec handler = null;
        // An encode exception does not end the search, so a later codec with the same type still
        // gets a try.
        Iterator<MessageCodec> it = handlers.iterator();
        while (it.hasNext())
        {
            handler = it.next();
            if (handler.getType() == type)
            {
                try
                {
                    sendBuffer = handler.encode(msg);
                    LogWrapper.debug(this.getClass().getName(), "request buffer userTLV sendBuffer=" + sendBuffer);

                    // found is set only after both the encode and the append return without
                    // throwing.
                    userTlvSendBuffer = msg.appendUserTlv(sendBuffer);
                    found = true;

                    break;
                }
                catch (Exception e)
                {
                    // Error 900201 carries the command byte and the packet, then the loop
                    // continues.
                    LogWrapper.error(this.getClass().getName(), "packetize Exception", e);

                    int cmd = -1;
                    if(msg != null && msg.getHeader() != null)
                    {
                        cmd = msg.getHeader().command;
                    }
                    EventDispatcher.postToHandler(900201, cmd, msg);
                }
            }
        }

        // Also reached when every matching codec threw. In that case 900401 is posted after one
        // 900201 for each failure.
        if (!found)
        {
            // The command is logged as hex; for example, command '3' logs as 33.
            LogWrapper.error(this.getClass().getName(), "notfound command=" + HexUtil.toHexString(new byte[]{type}), null);
            EventDispatcher.postToHandler(900401, type, msg);
        }

        // prefer the buffer with the user TLV appended
        if(null != userTlvSendBuffer)
        {
            return userTlvSendBuffer;
        }
        return sendBuffer;
    }

    /**
     * Decodes one inbound packet and dispatches it. Byte 0 of the buffer selects the codec. An
     * empty buffer makes get() throw BufferUnderflowException, which is not caught here.
     */
    public final void depacketize(ByteBuffer buffers)
    {
        boolean found = false;
        int foundIndex = 0;
        MessageCodec decoder = null;

        buffers.position(0);
        byte type = buffers.get();
        Iterator<MessageCodec> it = handlers.iterator();
        while (it.hasNext())
        {
            decoder = it.next();
            if (decoder.getType() == type)
            {
                found = true;
                // The position is rewound so that decode reads the header itself, including the
                // type byte just peeked.
                buffers.position(0);
                LsmpPacket lsmpPacket = null;
                try
                {
                    lsmpPacket = decoder.decode(buffers);
                    // The user TLV is read from wherever decode left the position, so decode must
                    // consume exactly the body.
                    lsmpPacket.readUserTlv(buffers);
                    // Dispatch happens only if both decode and the TLV read succeed.
                    decoder.dispatch(lsmpPacket);
                }
                catch (Exception e)
                {
                    LogWrapper.error(decoder.getClass().getName(), "dePacketize Exception", e);

                    int cmd = -1;
                    if(lsmpPacket != null && lsmpPacket.getHeader() != null)
                    {
                        cmd = lsmpPacket.getHeader().command;
                    }

                    // Posts 900301 with command -1 when decode threw before it returned a packet.
                    EventDispatcher.postToHandler(900301, cmd, lsmpPacket);
                }

                // Only the first matching codec is tried, even if it failed. This differs from
                // packetize, which keeps searching.
                break;
            }
            foundIndex++;
        }
        if (!found)
        {
            // foundIndex equals the number of registered codecs here, because every one was
            // checked.
            LogWrapper.debug(this.getClass().getSimpleName(), "-----no match handler1(" + foundIndex + ")------");
        }
    }
}
