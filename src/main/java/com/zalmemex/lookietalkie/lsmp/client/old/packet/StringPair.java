package com.zalmemex.lookietalkie.lsmp.client.old.packet;

/**
 * StringPair
 */

public final class StringPair {

    /** Key */
    private String key;

    /** Value */
    private String value;

    /**
     * Get key
     *
     * @return key
     */
    public final String getKey() {
        // Key and value both start null; LsmpPacket.readStringPair fills them, overwriting any
        // earlier pair.
        return key;
    }

    /**
     * Set key
     *
     * @param pKey key
     */
    public final void setKey(final String pKey) {
        this.key = pKey;
    }

    /**
     * Get value
     *
     * @return value
     */
    public final String getValue() {
        return value;
    }

    /**
     * Set value
     *
     * @param pValue value
     */
    public final void setValue(final String pValue) {
        this.value = pValue;
    }

}
