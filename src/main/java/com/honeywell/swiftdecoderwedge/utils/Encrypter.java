/*
 * Encrypts and decrypts strings with AES in CBC mode. The key comes from PBKDF2 over a resource
 * string, with a salt stored in the app's shared preferences. encrypt and decrypt derive the key
 * the same way and read the same stored salt and IV, creating and saving them on first use by
 * either method. Ciphertext therefore decrypts only while those two stored values are unchanged,
 * and ScannerConfig.clearPreferences removes both.
 */
package com.honeywell.swiftdecoderwedge.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;
import android.util.Log;

import com.honeywell.swiftdecoderwedge.R;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public final class Encrypter {


    /**
     * if no salt or IV exist, creates and stores new versions
     */
    public static String encrypt(String strToEncrypt, Context context) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        // Errors are logged and rethrown unchanged, so callers get the same checked exceptions
        // listed in the signature.
        try {
            byte[] saltBytes = getOrCreateSalt(context);
            final byte[] ivBytes = getOrCreateIv(context);

            String encryptionKey = context.getResources().getString(R.string.encrypterName);
            // Derives 256 bits over 1324 PBKDF2 iterations, which gives an AES-256 key.
            PBEKeySpec keySpec = new PBEKeySpec(encryptionKey.toCharArray(), saltBytes, 1324, 256);
            SecretKeyFactory skf = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
            byte[] keyBytes = skf.generateSecret(keySpec).getEncoded();
            final SecretKeySpec key = new SecretKeySpec(keyBytes, "AES");

            IvParameterSpec iv = new IvParameterSpec(ivBytes);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
            cipher.init(Cipher.ENCRYPT_MODE, key, iv);
            // Encodes with the default charset (UTF-8 on Android). PKCS7 pads to whole 16-byte
            // blocks, so a 5-byte string becomes 16 bytes and then 24 Base64 characters.
            byte[] encryptedBytes = cipher.doFinal(strToEncrypt.getBytes());
            return Base64.encodeToString(encryptedBytes, Base64.NO_WRAP);

        } catch (Exception e) {
            Log.e("Encrypter", e.getMessage());
            throw e;
        }
    }

    /**
     * Returns the 256-byte salt stored under its preference key, generating and saving random
     * bytes when none is stored.
     */
    private static byte[] getOrCreateSalt(Context context) {
        SharedPreferences settings = context.getSharedPreferences("Swift_Decoder_Wedge_Preferences", 0);

        String salt = settings.getString("xDj2FTyL8", null);

        byte[] mSalt;
        if (salt == null) {
            //generate new salt and store
            mSalt = new byte[256];
            SecureRandom random = new SecureRandom();
            random.nextBytes(mSalt);
            SharedPreferences.Editor editor = settings.edit();
            String encodedSalt = Base64.encodeToString(mSalt, Base64.NO_WRAP);
            editor.putString("xDj2FTyL8", encodedSalt);
            // apply() writes in the background, but the value is visible right away through the
            // same preferences, so a following decrypt sees it.
            editor.apply();
        } else {
            //    decode string to byte array
            mSalt = Base64.decode(salt, Base64.NO_WRAP);
        }
        return mSalt;
    }

    /**
     * Attempts decryption
     *
     * @return decrypted string or exception thrown if failed
     */
    public static String decrypt(String strToDecrypt, Context context) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        try {
            final byte[] saltBytes = getOrCreateSalt(context);
            final byte[] ivBytes = getOrCreateIv(context);

            String encryptionKey = context.getResources().getString(R.string.encrypterName);
            PBEKeySpec keySpec = new PBEKeySpec(encryptionKey.toCharArray(), saltBytes, 1324, 256);
            SecretKeyFactory skf = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
            byte[] keyBytes = skf.generateSecret(keySpec).getEncoded();
            final SecretKeySpec key = new SecretKeySpec(keyBytes, "AES");

            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
            cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(ivBytes));
            byte[] decodedValue = Base64.decode(strToDecrypt, Base64.NO_WRAP);
            byte[] decryptedVal = cipher.doFinal(decodedValue);
            // Decodes with the default charset, matching the encoding used in encrypt.
            return new String(decryptedVal);

        } catch (Exception e) {
            Log.e("Encrypter", e.getMessage());
            throw e;
        }
    }

    /**
     * Creates new IV & stores to preferences if none exists
     *
     * @param context context used to open the preferences
     * @return IV byte array
     */
    private static byte[] getOrCreateIv(Context context) {
        SharedPreferences settings = context.getSharedPreferences("Swift_Decoder_Wedge_Preferences", 0);

        String iv = settings.getString("ht5lmz8jk", null);
        byte[] mIv;
        // The IV is 16 bytes, one AES block, as CBC requires.
        if (iv == null) {
            //generate new IV and store
            mIv = new byte[16];
            SecureRandom random = new SecureRandom();
            random.nextBytes(mIv);
            SharedPreferences.Editor editor = settings.edit();
            String encodedIv = Base64.encodeToString(mIv, Base64.NO_WRAP);
            editor.putString("ht5lmz8jk", encodedIv);
            editor.apply();
        } else {
            //    decode string to byte array
            mIv = Base64.decode(iv, Base64.NO_WRAP);
        }
        return mIv;
    }

}
