package com.mibelor.jni;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * The packet cipher: DES, ECB, no padding.
 */
public class JniCall {

	/**
	 * @param mode 1 encrypts, 0 decrypts
	 */
	public byte[] encrypt(byte[] data, int len, byte[] key, int mode) {
		try {
			Cipher cipher = Cipher.getInstance("DES/ECB/NoPadding");
			cipher.init(mode == 1 ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, new SecretKeySpec(key, "DES"));
			return cipher.doFinal(data, 0, len);
		} catch (Exception e) {
			throw new IllegalArgumentException(e);
		}
	}
}
