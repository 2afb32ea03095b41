package com.adventnet.la.util;

import com.zoho.framework.utils.crypto.CryptoUtil;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Encrypted raw log files (.enc): one encrypted log per line, each encrypted as CryptoUtil does
 * in mode 2.
 */
public class EncryptionAPI {

    private static final Decryption DECRYPTION = new Decryption();

    /** Decrypts one log of an encrypted raw log file. */
    public static class Decryption {

        public String decryptLog(String encryptedLog) throws Exception {
            return CryptoUtil.decrypt(encryptedLog.trim(), 2);
        }
    }

    /** The next line of the file from its current position, or null at its end. */
    public static String getNextEncryptedLog(RandomAccessFile file) throws IOException {
        return file.readLine();
    }

    public static Decryption getDecryptionObj() {
        return DECRYPTION;
    }
}
