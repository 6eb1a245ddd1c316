/*
 * Abstract base whose chat calls each forward to the TCAClient singleton and return its boolean
 * result. Construction is allowed only after TCAController is initialized.
 */
package com.zalmemex.tblock.tca.controller;

import com.zalmemex.tblock.tca.TCAClient;

public abstract class TCAChatController {

    protected TCAChatController() {
        // Checked on every construction, so no subclass instance can exist before initialization.
        if (!TCAController.getInstance().isInitialized()) {
            throw new IllegalStateException("TCAController is not initialized.");
        }
    }

    public boolean acceptChat(String contentId, int orientationType, byte[] sdp, int sdpLength) {
        return TCAClient.getInstance().acceptChat(contentId, orientationType, sdp, sdpLength);
    }

    public boolean cancelInvitingChat(String userData, int userDataLength, byte[] sdp, int sdpLength) {
        return TCAClient.getInstance().cancelInvitingChat(userData, userDataLength, sdp, sdpLength);
    }

    /**
     * Passes fixed values for TCAClient's third and fourth arguments: false and "".
     */
    public boolean inviteChat(int bizNumericValue, String userData, byte[] sdp, int sdpLength) {
        return TCAClient.getInstance().inviteChat(bizNumericValue, userData, false, "", sdp, sdpLength);
    }

    public boolean leaveChat(String userData, int userDataLength, byte[] sdp, int sdpLength) {
        return TCAClient.getInstance().leaveChat(userData, userDataLength, sdp, sdpLength);
    }

    public boolean rejectChat(String contentId, int reason, int orientationType, byte[] sdp, int sdpLength) {
        return TCAClient.getInstance().rejectChat(contentId, reason, orientationType, sdp, sdpLength);
    }
}
