package com.zalmemex.airptt.packet;

import java.io.Serializable;

public class AuthPacket implements Serializable
{
    public String otp_url;  // authtype = otp, passcode authtype 에서 사용
    public String token;
    public String crt;   // user certification authtype에서 사용

    /**
     * All three fields start as empty strings, not null.
     */
    public AuthPacket()
    {
        this.otp_url = "";
        this.token = "";
        this.crt = "";
    }
}
