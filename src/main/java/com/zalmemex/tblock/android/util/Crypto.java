package com.zalmemex.tblock.android.util;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * 3DES of media and messages when the SDP carries "secured:3des iv=<hex>". Each call transforms
 * the one block of blockSize (8) bytes at offset in place, chained to the SDP's IV (DESede/CBC
 * on a single block); longer data is handled by callers that step offset by 8. A block that does
 * not fit before the end of data is left as it is, so the length never changes.
 * Key: 24 bytes (K1K2K3); 16 bytes are used as K1K2K1 and 8 bytes as K1K1K1.
 */
public class Crypto {

	public Crypto() {
	}

	public byte[] encrypt(byte[] key, byte[] iv, byte[] data, int blockSize, int offset) {
		return transform(Cipher.ENCRYPT_MODE, key, iv, data, blockSize, offset);
	}

	public byte[] decrypt(byte[] key, byte[] iv, byte[] data, int blockSize, int offset) {
		return transform(Cipher.DECRYPT_MODE, key, iv, data, blockSize, offset);
	}

	private byte[] transform(int mode, byte[] key, byte[] iv, byte[] data, int blockSize, int offset) {
		if (data == null || offset < 0 || offset > data.length - blockSize) return data;
		try {
			Cipher cipher = Cipher.getInstance("DESede/CBC/NoPadding");
			cipher.init(mode, new SecretKeySpec(desEdeKey(key), "DESede"), new IvParameterSpec(iv, 0, blockSize));
			cipher.doFinal(data, offset, blockSize, data, offset);
			return data;
		} catch (Exception e) {
			throw new IllegalStateException("3des " + (mode == Cipher.ENCRYPT_MODE ? "encrypt" : "decrypt") + " failed", e);
		}
	}

	private static byte[] desEdeKey(byte[] key) {
		if (key.length >= 24) return key;
		byte[] k = new byte[24];
		for (int i = 0; i < 24; i++) {
			k[i] = key[i % key.length];
		}
		return k;
	}
}
