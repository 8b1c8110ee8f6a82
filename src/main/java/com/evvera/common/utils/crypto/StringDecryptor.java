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

	public static synchronized String decrypt(byte[] b) {
		initCipher();
		try {
			return cipher.decrypt(b);
		} catch (RuntimeException e) {
			// a failed decryption leaves its chaining state in the cipher: the next one starts afresh
			cipher = null;
			throw e;
		}
	}
}
