/*
 * Abstract base for codecs that convert between ByteBuffer bytes and LsmpPacket objects and report
 * results to an Android Handler as Messages.
 */
package com.zalmemex.lookietalkie.lsmp.client.old.codec;

import android.os.Handler;
import android.os.Message;

import com.zalmemex.lookietalkie.lsmp.client.old.packet.LsmpPacket;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;

public abstract class MessageCodec {
    protected byte type;
    private Handler handler;

    public MessageCodec(Handler handler){
        this.handler = handler;
        // Runs during construction, before subclass field initializers, so implementations must
        // set type without relying on their own fields.
        initType();
    }

    public abstract LsmpPacket decode(ByteBuffer buffer) throws Exception;

    public abstract ByteBuffer encode(LsmpPacket packet) throws UnsupportedEncodingException;

    // Sets the message type handled by this codec.
    public abstract void initType();

    /**
     * Takes a pooled Message and queues it on the handler's thread, with messageCode as what and
     * object as obj.
     */
    protected final void postMessage(int messageCode, Object object){
        Message GUIMessage = Message.obtain();
        GUIMessage.what = messageCode;
        GUIMessage.obj = object;
        this.handler.sendMessage(GUIMessage);
    }

    public final void setHandler(Handler handler) {
        this.handler = handler;
    }

    public final byte getType(){
        return this.type;
    }

    public abstract void dispatch(LsmpPacket packet);
}
