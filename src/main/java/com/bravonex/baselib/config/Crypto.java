package com.bravonex.baselib.config;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.util.Base64;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Request signing for the app's server and the app's signing-certificate fingerprint.
 * The keys are derived from the package name and the signing certificate, so a re-signed app
 * signs with other keys and its requests don't verify.
 */
public class Crypto {

    /** Base64 of the SHA-1 of the app's first signing certificate ("" when it has none). */
    public static String getAppSignature(Context context) {
        byte[] cert = getCertificate(context);
        return cert == null ? "" : Base64.encodeToString(digest("SHA-1", cert), Base64.NO_WRAP);
    }

    /** The signing certificate's SHA-1 fingerprint in upper-case hex ("" when it has none). */
    public static String getSignature(Context context) {
        byte[] cert = getCertificate(context);
        return cert == null ? "" : hex(digest("SHA-1", cert)).toUpperCase(java.util.Locale.US);
    }

    /** The key the API requests are signed with. */
    public static String getKey(Context context) {
        return deriveKey(context, "api");
    }

    /** The key the billing server's requests are signed with. */
    public static String getSignKey(Context context) {
        return deriveKey(context, "iab");
    }

    /** HMAC-SHA256 of data (its UTF-8 bytes) under key, as 64 hex characters. */
    public static String sign(String data, String key) throws GeneralSecurityException {
        return sign(data, key, StandardCharsets.UTF_8);
    }

    /** HMAC-SHA256 of data (its bytes in charset) under key, as 64 hex characters. */
    public static String sign(String data, String key, Charset charset) throws GeneralSecurityException {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        return hex(mac.doFinal(data.getBytes(charset)));
    }

    /**
     * AES (ECB, PKCS5 padding) of data's UTF-8 bytes under the first 16 bytes of SHA-256(key), as
     * hex: the same input always gives the same text, so the server can rebuild and compare it.
     */
    public static String encrypt(String data, String key) throws GeneralSecurityException {
        byte[] aesKey = new byte[16];
        System.arraycopy(digest("SHA-256", key.getBytes(StandardCharsets.UTF_8)), 0, aesKey, 0, 16);
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(aesKey, "AES"));
        return hex(cipher.doFinal(data.getBytes(StandardCharsets.UTF_8)));
    }

    private static String deriveKey(Context context, String use) {
        String packageName = context == null ? "" : context.getPackageName();
        return hex(digest("SHA-256", (use + ":" + packageName + ":" + getAppSignature(context))
                .getBytes(StandardCharsets.UTF_8)));
    }

    @SuppressWarnings("deprecation")
    private static byte[] getCertificate(Context context) {
        if (context == null) {
            return null;
        }
        try {
            PackageInfo info = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            Signature[] signatures = info.signatures;
            return signatures == null || signatures.length == 0 ? null : signatures[0].toByteArray();
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    private static byte[] digest(String algorithm, byte[] input) {
        try {
            return MessageDigest.getInstance(algorithm).digest(input);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder out = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            out.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
        }
        return out.toString();
    }
}
