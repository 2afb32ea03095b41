/*
 * Decrypts stored text in two ways: getDecryptedDBPassword goes through CryptoUtil with algorithm
 * code 2, while decryptDES turns a hex string into bytes and runs DES decryption with a key built
 * from a constant string. getInstance lazily creates one shared CryptoUtil under the class lock.
 */
package com.adventnet.la.util;

import com.zoho.framework.utils.crypto.CryptoUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

public class EnDecryptImplSingleton
{
	private static final Logger LOGGER = Logger.getLogger(EnDecryptImplSingleton.class.getName());

	public static final int CRYPTO_UTIL_AES_ALGO = 2;
	
	public static CryptoUtil instance = null;

	public static synchronized CryptoUtil getInstance() {
		if (instance == null) {
			instance = new CryptoUtil();
		}

		return instance;
	}


	public static String getDecryptedDBPassword(final String encryptedPassword)
	{
		// The input is the starting value, so a failed decryption returns the cipher text
		// unchanged and the error is only logged.
		String decryptedPassword = encryptedPassword;
		try
		{
			decryptedPassword = CryptoUtil.decrypt(encryptedPassword, CRYPTO_UTIL_AES_ALGO);
		}
		catch (Exception e) 
		{
			LOGGER.log(Level.INFO, "Error occurred while decrypting the cipher text");
			e.printStackTrace();
		}

		return decryptedPassword;
	}


	public static String decryptDES(final String cipherText) throws Exception {
		DESKeySpec desKeySpec = new DESKeySpec("DES_KEY_PLACEHOLDER".getBytes("UTF-8"));
		SecretKeyFactory desKeyFactory = SecretKeyFactory.getInstance("DES");
		SecretKey desSecretKey = desKeyFactory.generateSecret(desKeySpec);

		Cipher desCipher = Cipher.getInstance("DES");

		desCipher.init(Cipher.DECRYPT_MODE, desSecretKey);
		byte dc[] = desCipher.doFinal(BASE16_DECODE(cipherText));
		
		return new String(dc);
	}


	private static byte[] BASE16_DECODE(final String b16str) {
		int len = b16str.length();
		byte[] out = new byte[len / 2];
		int j = 0;
		// Two hex digits make one byte, high nibble first: "4a" gives (4<<4)|10 = 74; the string
		// must have even length.
		for (int i = 0; i < len; i += 2) {
			int c1 = INT(b16str.charAt(i));
			int c2 = INT(b16str.charAt(i + 1));
			int bt = (c1 << 4) | (c2);
			out[j++] = (byte) bt;
		}
		return out;
	}

	private static int INT(final char c) {
		// The "0x" prefix makes Integer.decode read a single hex digit; a non-hex character throws
		// NumberFormatException.
		return Integer.decode("0x" + c).intValue();
	}
}
