package com.zalmemex.lookietalkie.lsmp.client.old.packet;

import com.zalmemex.lookietalkie.lsmp.client.EventDispatcher;
import java.nio.ByteBuffer;

/**
 * User TLV
 */
public final class UserTlv {

    /** Type */
    private byte type;

    /** Length */
    private int length;

    /** Value */
    private byte[] value;

    /**
     * Get type
     *
     * @return return
     */
    public final byte getType() {
        return type;
    }

    /**
     * Set type
     *
     * @param pType type
     */
    public final void setType(final byte pType) {
        this.type = pType;
    }

    /**
     * Set value
     *
     * @param pValue value
     */
    public final void setValue(final byte[] pValue) {
        this.value = pValue;
    }

    /**
     * Set length
     *
     * @param pLength length
     */
    public final void setLength(final int pLength) {
        this.length = pLength;
    }

    /**
     * Get length
     *
     * @return return
     */
    public final int getLength() {
        return length;
    }

    /**
     * Get value
     *
     * @return value
     */
    public final byte[] getValue() {
        return value;
    }

    /**
     * To byte
     *
     * @return byte
     */
    public final byte[] toBytes() {
        // Wire form is 1 type byte, a 4-byte length, then the value: a 3-byte value gives 8 bytes.
        // value must be set first.
        final int byteCount = value.length + 5;
        final ByteBuffer pack = ByteBuffer.allocate(byteCount);
        pack.put(type);
        // Writes the stored length field, not value.length; the two must match for readUserTlv to
        // read the value back.
        pack.putInt(length);
        pack.put(value);
        return pack.array();
    }

    @Override
    public final String toString() {
        final StringBuilder b = new StringBuilder();
        b.append("[");
        b.append(type);
        b.append("-");
        b.append(length);
        b.append("-");
        b.append(EventDispatcher.decodeUtf8(value));
        b.append("]");
        return b.toString();
    }
}
