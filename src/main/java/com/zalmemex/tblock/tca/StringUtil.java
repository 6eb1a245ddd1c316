package com.zalmemex.tblock.tca;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

public class StringUtil {


	/**
	 * @brief ByteToInt<br>
	 * @details convert byte to int<br>
	 *
	 * @fn public static int ByteToInt(byte buffer)
	 * @param buffer byte value
	 * @return int value
	 */
	public static int ByteToInt(byte buffer) {
		// The byte is sign-extended, so (byte)0xFF gives -1, not 255.
		return (int)buffer;
	}

	/**
	 * @brief ByteToString<br>
	 * @details convert byte to String<br>
	 *
	 * @fn public static String ByteToString(byte[] buffer, int start, int len, String defCharset)
	 * @param buffer byte array value
	 * @param start start position
	 * @param len length
	 * @param defCharset default Charset
	 * @return String value
	 */
	public static String ByteToString(byte[] buffer, int start, int len, String defCharset) {
		String strBuffer = "";
		try {
			// An unsupported charset name yields "" instead of an exception. A bad start or len
			// still throws.
			strBuffer = new String(buffer, start, len, defCharset);
		} catch (UnsupportedEncodingException e) {}
		
		return strBuffer;
	}

	/**
	 * @brief ByteToString<br>
	 * @details convert byte to String<br>
	 *
	 * @fn public static String ByteToString(byte[] buffer, int start, int len, String fromCharset, String toCharset)
	 * @param buffer byte array value
	 * @param start start position
	 * @param len length
	 * @param fromCharset from Charset
	 * @param toCharset to bye Charset
	 * @return String value
	 */
	public static String ByteToString(byte[] buffer, int start, int len, String fromCharset, String toCharset ) 
	{
		String strBuffer   = "";

		try {
			// An unsupported charset name yields "" instead of an exception.
			strBuffer = new String( buffer, start, len, fromCharset );
		} catch (UnsupportedEncodingException e) {}

		return strBuffer;
	}

	/**
	 * @brief ByteToString<br>
	 * @details convert byte array to String
	 *
	 * @fn public static String ByteToString(byte[] buffer, String defCharset)
	 * @param buffer byte array value
	 * @param defCharset default Charset
	 * @return String value
	 */
	public static String ByteToString(byte[] buffer, String defCharset) 
	{
		String strBuffer = "";
		try {
			strBuffer = new String(buffer, defCharset);
		} catch (UnsupportedEncodingException e) {}
		
		return strBuffer;
	}

	/**
	 * @brief GetChannelOnAirTime<br>
	 * @details Get Channel OnAir Time<br>
	 *
	 * @fn public static String GetChannelOnAirTime()
	 * @return time value (HHmm)
	 */
	public static String GetChannelOnAirTime () 
	{
		// Uses local time in the default zone, zero-padded, so 9:05 gives "0905".
		StringBuffer sybuBuff = new StringBuffer();
		DecimalFormat dfFormmater   = new DecimalFormat("00");
		Calendar      calDateTime   = null;
		int           iHour         = 0;
		int           iMin          = 0;

		calDateTime = Calendar.getInstance();
		iHour       = calDateTime.get(Calendar.HOUR_OF_DAY);
		iMin        = calDateTime.get(Calendar.MINUTE);

		return sybuBuff.append(dfFormmater.format(iHour)).append(dfFormmater.format(iMin)).toString();
	}

	/**
	 * @brief GetCurrDateTime<br>
	 * @details Get Current Date Time.<br>
	 *
	 * @fn public static String GetCurrDateTime()
	 * @return time value (yyyyMMdd HH:mm:ss)
	 */
	public static String GetCurrDateTime()
	{
		StringBuffer sybuBuff    = new StringBuffer();
		DecimalFormat dfFormmater   = new DecimalFormat("00");

		Calendar      calDateTime   = null;
		int           iYear         = 0;
		int           iMonth        = 0;
		int           iDay          = 0;
		int           iHour         = 0;
		int           iMin          = 0;
		int           iSec          = 0;

		calDateTime = Calendar.getInstance();
		iYear       = calDateTime.get(Calendar.YEAR);
		// Calendar.MONTH is zero-based, so March (2) becomes "03". The year is appended without
		// padding.
		iMonth      = calDateTime.get(Calendar.MONTH) + 1;
		iDay        = calDateTime.get(Calendar.DAY_OF_MONTH);
		iHour       = calDateTime.get(Calendar.HOUR_OF_DAY);
		iMin        = calDateTime.get(Calendar.MINUTE);
		iSec        = calDateTime.get(Calendar.SECOND);

		return sybuBuff.append(iYear)
				.append(dfFormmater.format(iMonth))
				.append(dfFormmater.format(iDay))
				.append(" ")
				.append(dfFormmater.format(iHour))
				.append(":")
				.append(dfFormmater.format(iMin))
				.append(":")
				.append(dfFormmater.format(iSec))
				.toString();
	}

	/**
	 * @brief StringToByte<br>
	 * @details convert String to byte array
	 *
	 * @fn public static byte[] StringToByte( String str, String defCharset )
	 * @param str String value
	 * @param defCharset default Charset
	 * @return byte array value
	 */
	public static byte[] StringToByte( String str, String defCharset )
	{
		byte[] btByte=null;

		try {
			btByte = str.getBytes( defCharset );
		} catch (UnsupportedEncodingException e) {
			// An unsupported charset falls back to the platform default. A null str still throws
			// NullPointerException.
			btByte = str.getBytes();
		}

		return btByte;
	}

	/* ------------------------------------------------------------------------------- */
	public static String customData(byte[] data) {
		String result = "";
		// A null array gives "" rather than throwing.
		if(data != null)
			result = ByteToString(data, "UTF-8");
		return result;
	}


	/**
	 * @brief decodeBase64<br>
	 * @details decode base64  by UTF-8
	 *
	 * @fn public static String decodeBase64(String data)
	 * @param data parameter to decode (base64)
	 * @return result : String(decode data)
	 */

	public static String decodeBase64(String data) {
		String result = "";
		try {
			// Any failure, including malformed Base64 or null input, is printed, and the method
			// returns "".
			result = new String(Base64.decode(data.getBytes("UTF-8"), Base64.DEFAULT), "UTF-8");
		} catch ( Exception e ) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * @brief encryptMd5<br>
	 * @details change String to byte and encrypt data by MD5
	 *
	 * @fn public static String encryptMd5(String data)
	 * @param data parameter to change (String)
	 * @return result : String(encrypt data)
	 */

	public static String encryptMd5(String data) {
		String result = "";
		String c = "";
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			// The input is encoded with the platform default charset, so the same text can hash
			// differently where defaults differ.
			byte[] bytes = md.digest(data.getBytes());

			for (int i=0; i<bytes.length; i++) {
				// Masking with 0xff stops sign extension, and a leading zero pads single digits.
				// Each byte therefore becomes two hex chars: 32 chars in all for MD5.
				c = "" + Integer.toHexString(bytes[i] & 0x000000ff);
				if (2 > c.length()) {
					c = "0" + c;
				}
				result += c;
			}
		} catch ( Exception e ) {
			// A failure such as null data leaves the result as "".
			e.printStackTrace();
		}

		return result;
	}

	/**
	 * @brief encryptSHA512<br>
	 * @details change String to byte and encrypt data by SHA-512
	 *
	 * @fn public static String encryptSHA512( String data )
	 * @param data parameter to change (String)
	 * @return result : String(encrypt data)
	 */

	public static String encryptSHA512( String data )
	{
		String result = "";
		String c = "";

		try {
			MessageDigest md = MessageDigest.getInstance("SHA-512");
			byte[] bytes = md.digest(data.getBytes());

			for (int i=0; i<bytes.length; i++) {
				// This gives the same two chars per byte as MD5: 128 hex chars in all for SHA-512.
				c = "" + Integer.toHexString(bytes[i] & 0x000000ff);
				if (2 > c.length()) {
					c = "0" + c;
				}
				result += c;
			}
		} catch ( Exception e ) {
			e.printStackTrace();
		}

		return result;
	}

	/**
	 * @brief getCurCMTDate<br>
	 * @details get Current CMT Date (yyyy-MM-dd HH:mm:ss)
	 *
	 * @fn public static String getCurCMTDate()
	 * @return result : String(date)
	 */

	public static String getCurCMTDate(){
		TimeZone tz = TimeZone.getDefault();
		SimpleDateFormat sdf = new SimpleDateFormat( "yyyy-MM-dd HH:mm:ss" );
		Date date = new Date();

		Calendar cal = Calendar.getInstance();
		cal.setTime( date );
		// Removes the default zone's raw offset to give UTC wall time. For a zone at UTC+9, 18:00
		// local prints as 09:00. Any daylight-saving shift is not applied.
		cal.add( Calendar.MILLISECOND, - tz.getRawOffset() );

		return sdf.format(cal.getTime());
	}

	/**
	 * @brief getGMTDate<br>
	 * @details get GMT date
	 *
	 * @fn public static String getGMTDate( String date )
	 * @param date Date String
	 * @return result : String(date)
	 */

	public static String getGMTDate( String date )
	{
		return getGMTDate( date, "yyyy-MM-dd HH:mm:ss" );
	}

	/**
	 * @brief getGMTDate<br>
	 * @details get GMT date
	 *
	 * @fn public static String getGMTDate( String date, String dateFormat )
	 * @param date Date String
	 * @param dateFormat Date format
	 * @return result : String(date)
	 */

	public static String getGMTDate( String date, String dateFormat )
	{
		TimeZone                tz  = TimeZone.getDefault();
		SimpleDateFormat        sdf = new SimpleDateFormat( dateFormat );
		SimpleDateFormat        sdf2 = new SimpleDateFormat( dateFormat );
		Date curDate = new Date();
		String gmtDate = "";

		try
		{
			curDate = sdf.parse( date );

			Calendar cal = Calendar.getInstance();
			cal.setTime( curDate );
			// Adds the raw offset, the opposite direction to getCurCMTDate. At UTC+9, an input of
			// 00:00:00 comes out as 09:00:00. Unparseable input returns "".
			cal.add( Calendar.MILLISECOND, tz.getRawOffset() );

			gmtDate =sdf2.format(cal.getTime());
		} catch (ParseException e) {
			e.printStackTrace();
		}

		return gmtDate;
	}

	/**
	 * @brief queryStrToHashMap<br>
	 * @details convert variable=value&variable1=value1 to map <variable> <value>
	 *
	 * @fn public static Map<String, String> queryStrToHashMap( String query )
	 * @param query Query String
	 * @return Map<String, String> from Query String
	 */
	public static Map<String, String> queryStrToHashMap( String query )
	{
		// "a=1&b" gives {a=1, b=""}. "a=1=2" has three parts, so a maps to "". A later duplicate
		// key overwrites an earlier one. No URL decoding is done, and a null query throws.
		String[]                queryArr = query.split( "&" );
		String[]                arrValArr = null;
		Map<String, String>     resMap  = new HashMap<String, String>();

		for( String value : queryArr )
		{
			arrValArr = value.split( "=" );

			// split never returns null, but it drops trailing empty strings. A bare "=" therefore
			// yields an empty array and is skipped, while an empty query stores "" mapped to "".
			if( ( arrValArr != null ) && ( 0 < arrValArr.length ) )
			{
				if( 2 == arrValArr.length )
				{
					resMap.put( arrValArr[0], arrValArr[1] );
				}
				else
				{
					resMap.put( arrValArr[0], "" );
				}
			}
		}

		return resMap;
	}
}
