/*
 * Holds an error code and message as public strings, both null until assigned.
 */
package com.zalmemex.airptt.packet;

//--------------------------------------------------------------------------
// Error 정보
//--------------------------------------------------------------------------
public class ErrorInfo
{
	public String code;
	public String message;
}
