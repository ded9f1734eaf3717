package com.bravonex.app.video;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.security.MessageDigest;

/**
 * Static helpers for file MD5 hashes and for reading and writing text files
 * through the encode/decode hooks of this class.
 */
public class FileCryptoUtils {

    /**
     * Lowercase hex digits, so the MD5 string is 32 lowercase characters.
     */
    private final static char HEX_DIGITS[] = "0123456789abcdef".toCharArray();

    /**
     * Gets the Md5 from a file.
     *
     * @param filePath Path of the file of which we want to get the MD5.
     * @return The MD5 digest in hex, or null if the path is null or there was a problem.
     */
    public static String getFileMd5(String filePath) {
        // Any read or digest failure also yields null instead of an exception.
        if (filePath == null) {
            return null;
        }
        // Create MD5 Hash
        FileInputStream fis = null;
        String ret = null;
        byte[] buffer = new byte[4096];
        int bytesRead = 0;
        try {
            fis = new FileInputStream(filePath);
            MessageDigest digest = MessageDigest.getInstance("MD5");
            while ((bytesRead = fis.read(buffer)) != -1) {
                digest.update(buffer, 0, bytesRead);
            }
            // get byte represent.
            byte[] digestResult = digest.digest();
            StringBuilder encodeStr = new StringBuilder(32);
            for (byte result : digestResult) {
                // Masking after the shift keeps a negative byte from indexing out of range; 0xAB
                // gives "ab".
                encodeStr.append(HEX_DIGITS[(result >> 4) & 0x0f]);
                encodeStr.append(HEX_DIGITS[result & 0x0f]);
            }
            ret = encodeStr.toString();
        } catch (Exception e) {
            ret = null;
        } finally {
            try {
                if (fis != null) {
                    fis.close();
                }
            } catch (Exception e) {
            }
        }
        return ret;
    }

    /**
     * Reads a file and passes its content through {@link #decryptText}.
     *
     * @param filePath Path of the file to be read
     * @return The decoded content of the file, or null if the path is null, the file doesn't exist or reading fails.
     */
    public static String readEncryptedFile(String filePath) {
        // A missing file returns null without trying to open it.
        if (filePath == null) {
            return null;
        }
        File file = new File(filePath);
        if (!file.exists()) {
            return null;
        }
        BufferedReader br = null;
        StringBuilder result = new StringBuilder();
        try {
            br = new BufferedReader(new FileReader(file));
            String line;
            while ((line = br.readLine()) != null) {
                // Every line gets "\n", including the last, so a file without a trailing newline
                // reads back with one added.
                result.append(line + "\n");
            }
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            try {
                if (br != null) {
                    br.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // An empty file decodes to null, not an empty string.
        return decryptText(result.toString(), algorithm, key);
    }

    /**
     * Writes content passed through {@link #encryptText} into a file. If the file already exists, it is deleted and created again.
     *
     * @param filePath      Path of the file to write.
     * @param plainTextData Plain content to be written.
     * @return true if the content was written, false if there was a problem in the process, or if filePath is null.
     */
    public static boolean writeEncryptedFile(String filePath, String plainTextData) {
        // An existing file is deleted first, so a failed write leaves no old content behind.
        if (filePath == null) {
            return false;
        }
        File file = new File(filePath);
        if (file.exists()) {
            file.delete();
        }
        BufferedWriter bw = null;
        boolean success = true;
        try {
            file.createNewFile();
            bw = new BufferedWriter(new FileWriter(filePath));
            // Null or empty content makes encryptText return null, and writing null throws, so the
            // method returns false.
            bw.write(encryptText(plainTextData, algorithm, key));
        } catch (IOException | NullPointerException e) {
            success = false;
            e.printStackTrace();
        } finally {
            if (bw != null) {
                try {
                    bw.flush();
                    bw.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return success;
    }

    private static final String algorithm = "DES";
    private static final String key = "PLACEHOLDER_KEY";

    /**
     * Passes the text through {@link #decryptText} with the default algorithm and key.
     *
     * @param encodeText Encoded text
     * @return The text, or null if it is null or empty.
     */
    public static String decodeText(String encodeText) {
        return decryptText(encodeText, algorithm, key);
    }

    /**
     * Returns the text unchanged; algorithm and key are not applied.
     *
     * @param encodeText Encoded text
     * @param algorithm  Algorithm name
     * @param key        Key
     * @return The text, or null if it is null or empty.
     */
    public static String decryptText(String encodeText, String algorithm, String key) {
        // Empty input is mapped to null, matching encryptText.
        if (encodeText == null || encodeText.length() == 0) {
            return null;
        }
        // Both branches return the text unchanged; algorithm and key have no effect on the result.
        if (key != null && key.length() == 0) {
            return encodeText;
        }
        return encodeText;
    }

    /**
     * Returns the text unchanged; algorithm and key are not applied.
     *
     * @param encrypt   Plain text
     * @param algorithm Algorithm name
     * @param key       Key
     * @return The text, or null if it is null or empty.
     */
    public static String encryptText(String encrypt, String algorithm, String key) {
        if (encrypt == null || encrypt.length() == 0) {
            return null;
        }
        if (key != null && key.length() == 0) {
            return encrypt;
        }
        return encrypt;
    }
}
