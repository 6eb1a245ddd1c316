/*
 * Translates between LsmpPacket objects and their byte form by choosing a codec whose type matches
 * the packet's command byte. The constructor builds a fixed list of codecs, each given the same
 * Android Handler. packetize scans that list to encode an outgoing packet and append its user TLV.
 * depacketize reads the leading byte of an incoming buffer, decodes it with the matching codec,
 * reads the user TLV and has that codec dispatch the result. Encode and decode failures, and
 * outgoing commands with no codec, are reported through EventDispatcher.postToHandler instead of
 * being thrown to the caller.
 */
package com.zalmemex.lookietalkie.lsmp.client.old;

import android.os.Handler;

import com.zalmemex.lookietalkie.lsmp.client.EventDispatcher;
import com.zalmemex.lookietalkie.lsmp.client.old.codec.RingedEventCodec;
import com.zalmemex.lookietalkie.lsmp.client.old.codec.C2SCustomMessageEventCodec;
import com.zalmemex.lookietalkie.lsmp.client.old.codec.InviteChatCodec;
import com.zalmemex.lookietalkie.lsmp.client.old.codec.ChatMessageReceivedEventCodec;
import com.zalmemex.lookietalkie.lsmp.client.old.codec.AuthCodec;
import com.zalmemex.lookietalkie.lsmp.client.old.codec.UploadFileCompletedEventCodec;
import com.zalmemex.lookietalkie.lsmp.client.old.codec.KeepAliveEventCodec;
import com.zalmemex.lookietalkie.lsmp.client.old.codec.SendNotificationMessageCodec;
import com.zalmemex.lookietalkie.lsmp.client.old.codec.UploadFileCompleteCodec;
import com.zalmemex.lookietalkie.lsmp.client.old.codec.UpdateContactCodec;
import com.zalmemex.lookietalkie.lsmp.client.old.codec.RejectChatCodec;
import com.zalmemex.lookietalkie.lsmp.client.old.codec.UserPropertiesCodec;
import com.zalmemex.lookietalkie.lsmp.client.old.codec.CustomStringDataCodec;
import com.zalmemex.lookietalkie.lsmp.client.old.codec.RingCodec;
import com.zalmemex.lookietalkie.lsmp.client.old.codec.ChatInviteAcceptedEventCodec;
import com.zalmemex.lookietalkie.lsmp.client.old.codec.MemberOnlineEventCodec;
import com.zalmemex.lookietalkie.lsmp.client.old.codec.CustomMessageEventCodec;
import com.zalmemex.lookietalkie.lsmp.client.old.codec.PresenceEventCodec;
import com.zalmemex.lookietalkie.lsmp.client.old.codec.UserProfileUpdatedEventCodec;
import com.zalmemex.lookietalkie.lsmp.client.old.codec.InviteAddCodec;
import com.zalmemex.lookietalkie.lsmp.client.old.codec.SearchUserCodec;
import com.zalmemex.lookietalkie.lsmp.client.old.codec.MessageCodec;
import com.zalmemex.lookietalkie.lsmp.client.old.codec.SendChatMessageCodec;
import com.zalmemex.lookietalkie.lsmp.client.old.codec.AddContactCodec;
import com.zalmemex.lookietalkie.lsmp.client.old.codec.ChatRemovedEventCodec;
import com.zalmemex.lookietalkie.lsmp.client.old.codec.ExpireAuthKeyCodec;
import com.zalmemex.lookietalkie.lsmp.client.old.codec.ConnectCodec;
import com.zalmemex.lookietalkie.lsmp.client.old.codec.AcceptChatCodec;
import com.zalmemex.lookietalkie.lsmp.client.old.codec.ChatLeftEventCodec;
import com.zalmemex.lookietalkie.lsmp.client.old.codec.GetFileTransferInfoCodec;
import com.zalmemex.lookietalkie.lsmp.client.old.codec.NotificationMessageEventCodec;
import com.zalmemex.lookietalkie.lsmp.client.old.codec.DisconnectedEventCodec;
import com.zalmemex.lookietalkie.lsmp.client.old.codec.DisconnectCodec;
import com.zalmemex.lookietalkie.lsmp.client.old.codec.GetContactGroupListCodec;
import com.zalmemex.lookietalkie.lsmp.client.old.codec.ChatInviteRejectedEventCodec;
import com.zalmemex.lookietalkie.lsmp.client.old.codec.ChatInviteCancelledEventCodec;
import com.zalmemex.lookietalkie.lsmp.client.old.codec.GetChatRoomListCodec;
import com.zalmemex.lookietalkie.lsmp.client.old.codec.UpdatePresenceCodec;
import com.zalmemex.lookietalkie.lsmp.client.old.codec.DeleteContactCodec;
import com.zalmemex.lookietalkie.lsmp.client.old.codec.DeleteContactGroupCodec;
import com.zalmemex.lookietalkie.lsmp.client.old.codec.GetContactListCodec;
import com.zalmemex.lookietalkie.lsmp.client.old.codec.SetPushTokenCodec;
import com.zalmemex.lookietalkie.lsmp.client.old.codec.AddContactGroupCodec;
import com.zalmemex.lookietalkie.lsmp.client.old.codec.SendC2SCustomMessageCodec;
import com.zalmemex.lookietalkie.lsmp.client.old.codec.SendCustomMessageCodec;
import com.zalmemex.lookietalkie.lsmp.client.old.codec.MessageReadCompletedEventCodec;
import com.zalmemex.lookietalkie.lsmp.client.old.codec.GetChatMemberListCodec;
import com.zalmemex.lookietalkie.lsmp.client.old.codec.UpdateContactGroupCodec;
import com.zalmemex.lookietalkie.lsmp.client.old.codec.AuthOnlyCodec;
import com.zalmemex.lookietalkie.lsmp.client.old.codec.ChatInvitedEventCodec;
import com.zalmemex.lookietalkie.lsmp.client.old.codec.KeepAliveCodec;
import com.zalmemex.lookietalkie.lsmp.client.old.codec.MessageReadCompleteCodec;
import com.zalmemex.lookietalkie.lsmp.client.old.codec.AckChatMessageReceivedCodec;
import com.zalmemex.lookietalkie.lsmp.client.old.codec.LeaveChatCodec;
import com.zalmemex.lookietalkie.lsmp.client.old.codec.CancelInvitingChatCodec;
import com.zalmemex.lookietalkie.lsmp.client.old.codec.EnterChatRoomCodec;
import com.zalmemex.lookietalkie.lsmp.client.old.codec.ChatMessageAckEventCodec;
import com.zalmemex.lookietalkie.lsmp.client.old.codec.GetUserProfileCodec;
import com.zalmemex.lookietalkie.lsmp.client.old.codec.UpdateUserProfileCodec;
import com.zalmemex.lookietalkie.lsmp.client.old.codec.AckNotificationMessageCodec;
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
     * Android Handler that every codec receives, both through its constructor and again through
     * setHandler.
     */
    private Handler               handler;
    /**
     * Codecs in registration order; both lookups scan from the front, so when two codecs report
     * the same type the earlier one is tried first.
     */
    private List<MessageCodec>    handlers;


    public PacketDispatcher(Handler handler)
    {
        this.handler = handler;
        this.handlers = new ArrayList<MessageCodec>();

        // Insertion order here is the lookup order used by packetize and depacketize.
        this.handlers.add(new AcceptChatCodec(handler));
        handlers.add(new ChatInviteAcceptedEventCodec(handler));
        this.handlers.add(new ExpireAuthKeyCodec(handler));
        this.handlers.add(new AuthCodec(handler));
        this.handlers.add(new AuthOnlyCodec(handler));
        this.handlers.add(new CancelInvitingChatCodec(handler));
        this.handlers.add(new ConnectCodec(handler));
        this.handlers.add(new UpdatePresenceCodec(handler));
        this.handlers.add(new DeleteContactGroupCodec(handler));
        this.handlers.add(new DeleteContactCodec(handler));
        this.handlers.add(new DisconnectCodec(handler));
        this.handlers.add(new DisconnectedEventCodec(handler));
        this.handlers.add(new GetChatRoomListCodec(handler));
        this.handlers.add(new GetChatMemberListCodec(handler));
        this.handlers.add(new AddContactGroupCodec(handler));
        this.handlers.add(new AddContactCodec(handler));
        this.handlers.add(new ChatInvitedEventCodec(handler));
        this.handlers.add(new InviteChatCodec(handler));
        this.handlers.add(new LeaveChatCodec(handler));
        this.handlers.add(new RejectChatCodec(handler));
        this.handlers.add(new RingedEventCodec(handler));
        this.handlers.add(new RingCodec(handler));
        this.handlers.add(new GetContactGroupListCodec(handler));
        this.handlers.add(new GetContactListCodec(handler));
        this.handlers.add(new SendChatMessageCodec(handler));
        this.handlers.add(new SendNotificationMessageCodec(handler));
        this.handlers.add(new UpdateContactGroupCodec(handler));
        this.handlers.add(new UpdateContactCodec(handler));
        this.handlers.add(new KeepAliveCodec(handler));
        this.handlers.add(new ChatInviteRejectedEventCodec(handler));
        this.handlers.add(new ChatMessageReceivedEventCodec(handler));
        this.handlers.add(new ChatLeftEventCodec(handler));
        this.handlers.add(new ChatInviteCancelledEventCodec(handler));
        this.handlers.add(new NotificationMessageEventCodec(handler));
        this.handlers.add(new ChatRemovedEventCodec(handler));
        this.handlers.add(new MemberOnlineEventCodec(handler));
        this.handlers.add(new UploadFileCompleteCodec(handler));
        this.handlers.add(new UploadFileCompletedEventCodec(handler));
        this.handlers.add(new SearchUserCodec(handler));
        this.handlers.add(new SetPushTokenCodec(handler));
        this.handlers.add(new AckChatMessageReceivedCodec(handler));
        this.handlers.add(new ChatMessageAckEventCodec(handler));
        this.handlers.add(new SendC2SCustomMessageCodec(handler));
        this.handlers.add(new SendCustomMessageCodec(handler));
        this.handlers.add(new C2SCustomMessageEventCodec(handler));
        this.handlers.add(new CustomMessageEventCodec(handler));
        this.handlers.add(new PresenceEventCodec(handler));
        this.handlers.add(new GetFileTransferInfoCodec(handler));
        this.handlers.add(new AckNotificationMessageCodec(handler));
        this.handlers.add(new InviteAddCodec(handler));
        this.handlers.add(new EnterChatRoomCodec(handler));
        this.handlers.add(new GetUserProfileCodec(handler));
        this.handlers.add(new MessageReadCompleteCodec(handler));
        this.handlers.add(new MessageReadCompletedEventCodec(handler));
        this.handlers.add(new UpdateUserProfileCodec(handler));
        this.handlers.add(new UserPropertiesCodec(handler));
        this.handlers.add(new UserProfileUpdatedEventCodec(handler));
        this.handlers.add(new KeepAliveEventCodec(handler));
        this.handlers.add(new CustomStringDataCodec(handler));

        // Runs only after every codec has been added, so each one also receives the handler
        // through its own setHandler.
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
     * Returns the encoded bytes for msg, or null when no codec matches its command byte or no
     * matching codec's encode returns. msg and its header must be non-null, because the command is
     * read before the loop and before any null check.
     */
    public final ByteBuffer packetize(LsmpPacket msg)
    {
        ByteBuffer sendBuffer = null;

        ByteBuffer userTlvSendBuffer = null;
        byte type = msg.getHeader().command;
        boolean found = false;
        MessageCodec handler = null;
        Iterator<MessageCodec> it = handlers.iterator();
        // The loop stops at the first codec that both encodes and appends the user TLV without
        // throwing; a codec that throws posts 900201 and the scan goes on, so a later codec with
        // the same type may still succeed.
        while (it.hasNext())
        {
            handler = it.next();
            if (handler.getType() == type)
            {
                try
                {
                    sendBuffer = handler.encode(msg);
                    LogWrapper.debug(this.getClass().getName(), "request buffer userTLV sendBuffer=" + sendBuffer);

                    // found is set only after this call returns, so an exception from
                    // appendUserTlv counts as a failure of this codec, just like a failed encode.
                    userTlvSendBuffer = msg.appendUserTlv(sendBuffer);
                    found = true;

                    break;
                }
                catch (Exception e)
                {
                    LogWrapper.error(this.getClass().getName(), "packetize Exception", e);

                    int cmd = -1;
                    if(msg != null && msg.getHeader() != null)
                    {
                        cmd = msg.getHeader().command;
                    }
                    // cmd falls back to -1 when msg or its header is null.
                    EventDispatcher.postToHandler(900201, cmd, msg);
                }
            }
        }

        // Reached both when no codec has this type and when every matching codec threw. Example:
        // if the only codec of a type throws, the caller gets 900201, then 900401, and a null
        // return.
        if (!found)
        {
            LogWrapper.error(this.getClass().getName(), "notfound command=" + HexUtil.toHexString(new byte[]{type}), null);
            EventDispatcher.postToHandler(900401, type, msg);
        }

        // prefer the buffer with the user TLV appended
        if(null != userTlvSendBuffer)
        {
            return userTlvSendBuffer;
        }
        // Used when appendUserTlv did not give a buffer. sendBuffer may still hold the encoding
        // from a codec whose appendUserTlv call threw, and it is null if no encode returned.
        return sendBuffer;
    }

    /**
     * Decodes one packet from buffers, whose first byte is the command type, and hands it to the
     * matching codec's dispatch; nothing is returned and the buffer's position is moved.
     */
    public final void depacketize(ByteBuffer buffers)
    {
        boolean found = false;
        // Counts the codecs checked before a match; on a miss it equals the number of registered
        // codecs, which the debug log shows.
        int foundIndex = 0;
        MessageCodec decoder = null;

        // Rewinds so the first byte read is the command type, wherever the caller left the
        // position.
        buffers.position(0);
        byte type = buffers.get();
        Iterator<MessageCodec> it = handlers.iterator();
        while (it.hasNext())
        {
            decoder = it.next();
            if (decoder.getType() == type)
            {
                found = true;
                // Rewinds again so the codec decodes the whole packet, including the type byte
                // read above; readUserTlv then continues from wherever decode left the position.
                buffers.position(0);
                LsmpPacket lsmpPacket = null;
                try
                {
                    lsmpPacket = decoder.decode(buffers);
                    lsmpPacket.readUserTlv(buffers);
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

                    // lsmpPacket is still null when decode itself threw, so cmd stays -1 and null
                    // is posted as the packet; once decode has returned, failures in readUserTlv
                    // or dispatch post the real command.
                    EventDispatcher.postToHandler(900301, cmd, lsmpPacket);
                }

                // Stops after the first codec of this type even if it failed, unlike packetize,
                // which keeps scanning.
                break;
            }
            foundIndex++;
        }
        // An unmatched incoming type is only logged at debug level; no event is posted.
        if (!found)
        {
            LogWrapper.debug(this.getClass().getSimpleName(), "-----no match handler1(" + foundIndex + ")------");
        }
    }
}
