/*
 * Produces lowercase hex digests of strings or files with MessageDigest, using MD5 or SHA-1. Each
 * public method goes through compute or computeFile, which hash the input and pass the digest
 * bytes to toHexString, with an optional separator after each byte. A missing algorithm returns
 * null; for files, an I/O error or running out of memory also returns null.
 */
package com.dradetor.api.v3.library;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Md5Utils {

    public static final String MD5 = "MD5";
    public static final String SHA1 = "SHA-1";

    private static String toHexString(byte[] input, String separator) {
        if (input != null) {
            StringBuilder result = new StringBuilder();
            for (byte b : input) {
                // Masking with 0xff turns the signed byte into 0..255, so a byte of -1 prints as
                // ff rather than a sign-extended value.
                result.append(String.format("%02x", (b & 0xff)));
                // The separator is added after every byte, including the last, so ":" gives
                // "ab:cd:".
                if (separator != null) { // add separator char
                    result.append(separator);
                }
            }
            return result.toString();
        }
        return null;
    }

    public static String computeMD5(String source) {
        return compute(source, MD5, null);
    }

    private static String compute(String source, String mode, String separator) {
        try {
            MessageDigest digest = MessageDigest.getInstance(mode);
            // getBytes() uses the platform default charset, so non-ASCII text can give different
            // digests on platforms with different defaults.
            digest.update(source.getBytes());
            return toHexString(digest.digest(), separator);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static String computeFileMd5(String file, String sep) {
        return computeFile(file, MD5, sep);
    }

    public static String computeFileSha1(String file, String sep) {
        return computeFile(file, SHA1, sep);
    }

    public static String computeFile(String file, String mode, String separator) {
        try {
            final File f = new File(file);
            final FileInputStream in = new FileInputStream(f);
            try {
                MessageDigest digest = MessageDigest.getInstance(mode);
                // Each read takes at most 10 MB. If this allocation fails, the OutOfMemoryError is
                // caught below and the method returns null.
                byte[] buffer = new byte[10*1024*1024]; // 申请10M的缓冲区
                int len;
                while ((len = in.read(buffer)) > 0) {
                    digest.update(buffer, 0, len);
                }
                return toHexString(digest.digest(), separator);
            } catch (NoSuchAlgorithmException ex) {
            } catch (OutOfMemoryError ex) {
            } finally {
                // Runs on every exit, including the return inside the try. An IOException from
                // close falls to the outer catch and turns the result into null.
                in.close();
            }
        } catch (IOException e) {
        }
        return null;
    }
}
