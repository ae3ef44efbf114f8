/*
 * The key is derived once per instance and serves both directions. The 32-byte SHA-256 digest
 * makes it an AES-256 key, and the same secret resource always yields the same key.
 */
package com.britevan.oni.Encryption;

import android.util.Base64;

import com.britevan.oni.R;
import com.britevan.oni.app.TiaPerpheralApp;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts and decrypts the socket payloads: AES/CBC/PKCS5 with a key made by SHA-256 from the
 * shared secret (R.string.socket_secret); a random IV goes before the cipher text, all in Base64.
 */
public class AESCrypt {
    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
    private final SecretKeySpec key;

    public AESCrypt() throws Exception {
        String secret = TiaPerpheralApp.getAppContext().getString(R.string.socket_secret);
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(secret.getBytes(StandardCharsets.UTF_8));
        key = new SecretKeySpec(digest, "AES");
    }

    public String encrypt(String plainText) throws Exception {
        byte[] iv = new byte[16];
        // A fresh IV on each call makes the same text encrypt differently every time. For example,
        // "hi" pads to one 16-byte block; with the 16-byte IV that makes 32 bytes, or 44 Base64
        // characters.
        new SecureRandom().nextBytes(iv);
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));
        byte[] encrypted = cipher.doFinal(plainText.getBytes(StandardCharsets.UTF_8));
        byte[] out = new byte[iv.length + encrypted.length];
        System.arraycopy(iv, 0, out, 0, iv.length);
        System.arraycopy(encrypted, 0, out, iv.length, encrypted.length);
        return Base64.encodeToString(out, Base64.NO_WRAP);
    }

    public String decrypt(String cipherText) throws Exception {
        // Expects encrypt's layout: the first 16 decoded bytes are the IV and the rest is cipher
        // text. Exceptions from Base64 decoding or from doFinal propagate to the caller.
        byte[] data = Base64.decode(cipherText, Base64.NO_WRAP);
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(Arrays.copyOfRange(data, 0, 16)));
        return new String(cipher.doFinal(data, 16, data.length - 16), StandardCharsets.UTF_8);
    }
}
