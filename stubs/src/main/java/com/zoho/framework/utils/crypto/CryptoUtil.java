// Stand-in for the framework's crypto utility (com.zoho.framework.utils.crypto.CryptoUtil): reversible AES-GCM encryption (mode 2) for stored passwords.
package com.zoho.framework.utils.crypto;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class CryptoUtil {

    private static final String KEY_TEXT = "log-server-stored-secrets";
    private static final int IV_LENGTH = 12;

    /** Declares no checked exception: ChangeDBServer calls it outside any try. */
    public static String encrypt(String plainText, int mode) {
        checkMode(mode);
        byte[] iv = new byte[IV_LENGTH];
        new SecureRandom().nextBytes(iv);
        try {
            Cipher cipher = cipher(Cipher.ENCRYPT_MODE, iv);
            byte[] encrypted = cipher.doFinal(plainText.getBytes(StandardCharsets.UTF_8));
            return Base64.getEncoder().encodeToString(ByteBuffer.allocate(iv.length + encrypted.length).put(iv).put(encrypted).array());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Throws when the text was not made by encrypt. */
    public static String decrypt(String cipherText, int mode) throws Exception {
        checkMode(mode);
        byte[] data = Base64.getDecoder().decode(cipherText);
        if (data.length <= IV_LENGTH) {
            throw new IllegalArgumentException("Not an encrypted value");
        }
        Cipher cipher = cipher(Cipher.DECRYPT_MODE, Arrays.copyOf(data, IV_LENGTH));
        return new String(cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH), StandardCharsets.UTF_8);
    }

    public String encrypt(String plainText) throws Exception {
        return encrypt(plainText, 2);
    }

    public String decrypt(String cipherText) throws Exception {
        return decrypt(cipherText, 2);
    }

    private static void checkMode(int mode) {
        if (mode != 2) {
            throw new IllegalArgumentException("Unsupported mode " + mode);
        }
    }

    private static Cipher cipher(int opMode, byte[] iv) throws Exception {
        byte[] key = MessageDigest.getInstance("SHA-256").digest(KEY_TEXT.getBytes(StandardCharsets.UTF_8));
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(opMode, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
        return cipher;
    }

    /** For the scripts under bin: prints the decrypted (decrypt) or encrypted (encrypt) text. */
    public static void main(String[] args) throws Exception {
        System.out.println("decrypt".equals(args[0]) ? decrypt(args[1], 2) : encrypt(args[1], 2));
    }
}
