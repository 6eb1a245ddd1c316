/*
 * Passes the password to EncryptUtil.encryptMD5 and returns its result as is.
 */
package com.zalmemex.airptt.core;

import com.zalmemex.airptt.util.EncryptUtil;

public class PTTStaticFunction 
{
	public static String getEncryptPassword(String password)
	{
		return EncryptUtil.encryptMD5(password);
	}
}
