package com.evvera.common.utils.crypto;

public class StringDecryptor {

	private static AesCipher cipher;
	
	/**
	 * Creates the shared 128-bit cipher on first use; later calls reuse it.
	 */
	private static void initCipher()	{
		if (cipher != null)
			return;

		cipher = AesCipher.create(128);
	}

	public static String decrypt(byte[] b) {
		initCipher();
		return cipher.decrypt(b);
	}
}
