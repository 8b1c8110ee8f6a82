/*
 * Derives an AES key from a password, salt and key size through password-based key derivation with
 * 1024 iterations. It then keeps two CBC ciphers with PKCS5 padding, both initialised on that key
 * and on one fixed IV. Only decryption is exposed, and it returns UTF-8 text.
 */
package com.evvera.common.utils.crypto;

import java.security.GeneralSecurityException;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class AesCipher {
    private static final byte[] iv = {
   		 0x20, 0x54, 0x11, (byte) 0xAF, 0x2A, 0x79, (byte) 0xC7, 0x62,
            0x7F, (byte) 0xE8, 0x14, (byte) 0xE0, 0x47, 0x45, (byte) 0xF2, 0x4E
   };

  private Cipher encryptCipher;
  private Cipher decryptCipher;

  public AesCipher(byte[] salt, String pwpart1, String pwpart2, int nBits) {
    try {
    	// The key size is formatted into the factory algorithm name with the US locale so the
    	// digits stay ASCII; an unsupported size makes the lookup throw, which surfaces as an
    	// unchecked "Invalid environment" exception.
    	SecretKeyFactory factory = SecretKeyFactory.getInstance(String.format(Locale.US, "PBEWITHSHAAND%dBITAES-CBC-BC", nBits));
    	PBEKeySpec keySpec = new PBEKeySpec((pwpart1 + pwpart2).toCharArray(), salt, 1024, nBits);
    	SecretKey secretKey = factory.generateSecret(keySpec);
    	// Only the derived raw key bytes are kept and rewrapped as a plain AES key so the standard
    	// AES cipher accepts them.
    	SecretKey secret = new SecretKeySpec(secretKey.getEncoded(), "AES");
      
      encryptCipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
      encryptCipher.init(Cipher.ENCRYPT_MODE, secret, new IvParameterSpec(iv));

      decryptCipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
      decryptCipher.init(Cipher.DECRYPT_MODE, secret, new IvParameterSpec(iv));
    } catch (GeneralSecurityException ex) { throw new RuntimeException("Invalid environment", ex); }
  }

  public static AesCipher create(int nBits)	{
		return new AesCipher(
			// salt placeholder
			new byte[20],
			"PASSWORD_PART1_PLACEHOLDER",
			"PASSWORD_PART2_PLACEHOLDER",
			nBits
		); 
	}


  /**
   * Synchronized because the single decrypt cipher is shared between callers; null input returns
   * null, and any failure, such as bad padding, is rethrown unchecked.
   */
  public synchronized String decrypt(byte[] str) {
    try {
      if (str == null) return null;

      return new String(decryptCipher.doFinal(str), "UTF-8");
    } catch (Throwable ex) {
      throw new RuntimeException(ex); 
    }
  }
}
