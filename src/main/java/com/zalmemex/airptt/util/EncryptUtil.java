/*
 * Hashes a string with MD5 or SHA-512 and returns the digest as lowercase hex, two characters per
 * byte: 32 or 128 characters. The input is encoded with the platform default charset. Any
 * exception, including a null input, is printed and yields an empty string.
 */
package com.zalmemex.airptt.util;

import java.security.MessageDigest;

public class EncryptUtil {
	public static String encryptMD5(String str){
        String encryptStr = "";
        try{
            MessageDigest algorithm = MessageDigest.getInstance("MD5");
            byte[] messageDigest = algorithm.digest(str.getBytes());
            
            for(int i=0; i<messageDigest.length; i++){
                // Masking turns a signed byte such as -5 into 251, giving "fb". A small value like
                // 10 gives "a" and is padded to "0a", keeping every byte two digits wide.
                int val = messageDigest[i] & 0xff;
                String hex = Integer.toHexString(val);
                if(hex.length() < 2){
                	hex = "0"+hex;
                }
                encryptStr += hex;
            }
        } catch(Exception e){
            e.printStackTrace();
        }
        
        return encryptStr;
    }
	
	public static String encryptSHA512(String str){
        String encryptStr = "";
        try{
            MessageDigest algorithm = MessageDigest.getInstance("SHA-512");
            byte[] messageDigest = algorithm.digest(str.getBytes());
            
            for(int i=0; i<messageDigest.length; i++){
                int val = messageDigest[i] & 0xff;
                String hex = Integer.toHexString(val);
                if(hex.length() < 2){
                	hex = "0"+hex;
                }
                encryptStr += hex;
            }
        } catch(Exception e){
            e.printStackTrace();
        }
        
        return encryptStr;
    }
}
