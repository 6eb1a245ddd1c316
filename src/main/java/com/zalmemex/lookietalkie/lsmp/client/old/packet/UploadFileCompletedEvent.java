/*
 * An LsmpPacket with no fields of its own, built with bytes -63 and 3 passed to initHeader.
 */
package com.zalmemex.lookietalkie.lsmp.client.old.packet;

public final class UploadFileCompletedEvent extends LsmpPacket {

    public UploadFileCompletedEvent() {
        super();

        initHeader((byte) -63, (byte) 3);
    }
}
