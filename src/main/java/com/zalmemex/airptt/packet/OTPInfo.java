/*
 * Holds an OTP URL and two OTP values as public strings, each null until assigned.
 */
package com.zalmemex.airptt.packet;

//--------------------------------------------------------------------------
// OTP 인증 정보
//--------------------------------------------------------------------------
public class OTPInfo 
{
	public String otpUrl;
	public String otp;
	public String otp2;
}
