package com.elmevo.crypto;

import android.annotation.SuppressLint;

import com.elmevo.config.EncryptedKeyStore;

import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * <h1>AesCrypto</h1>
 * <p/>
 * The AesCrypto class is to read and write
 * the data which secured using AES algorithm.
 */
public class AesCrypto {

    private static AesCrypto instance;
    private static String tag = "AesCrypto";

    public static AesCrypto getInstance() {

        if (instance == null)
            instance = new AesCrypto();
        return instance;
    }

    /**
     * This method performs AES encryption over the given data.
     *
     * @param data is the raw data.
     * @return the corresponding cipher data.
     */
    public byte[] encrypt(byte[] data) {
        byte[] encryptedData = null;
        try {

            encryptedData = AesCrypto.aesEncrypt(getKey(), data);
        } catch (Exception e) {
        }
        return encryptedData;
    }

    /**
     * This method performs AES decryption
     * over the given data.
     *
     * @param data is the cipher data.
     * @return the corresponding raw data.
     */
    public byte[] decrypt(byte[] data) {
        byte[] decryptedData = null;
        try {

            decryptedData = AesCrypto.aesDecrypt(getKey(), data);
        } catch (Exception e) {
        }
        return decryptedData;

    }

    /**
     * Encrypts the data using AES Encryption.
     *
     * @param key:  the AES key.
     * @param data: Message to  encrypt.
     * @return cipher data.
     */
    @SuppressLint("TrulyRandom")
    private static byte[] aesEncrypt(byte[] key, byte[] data) {
        byte[] encryptedData = null;
        try {

            SecretKeySpec skeySpec = new SecretKeySpec(key, "AES");
            Cipher cipher = Cipher.getInstance("AES");
            cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
            encryptedData = cipher.doFinal(data);
        } catch (Exception e) {
        }
        return encryptedData;
    }

    /**
     * Decrypts the data using AES Decryption.
     *
     * @param key:  the AES key.
     * @param data: Message to  decrypt.
     * @return raw data.
     */

    private static byte[] aesDecrypt(byte[] key, byte[] data) {

        byte[] decryptedData = null;
        try {

            SecretKeySpec skeySpec = new SecretKeySpec(key, "AES");
            Cipher cipher = Cipher.getInstance("AES");
            cipher.init(Cipher.DECRYPT_MODE, skeySpec);
            decryptedData = cipher.doFinal(data);

        } catch (Exception e) {
        }

        return decryptedData;

    }

    /**
     * This method is to get the key for encryption and decryption.
     *
     * @return the stored key, or a newly generated one after saving it.
     */
    private byte[] getKey() {
        byte[] key = EncryptedKeyStore.getInstance().getKey();
        if (key == null) {
            key = generateKey();

            EncryptedKeyStore.getInstance().saveKey(key);
        }
        return key;
    }

    /**
     * This will generate a random key.
     *
     * @return generated key.
     */
    private byte[] generateKey() {
        byte[] key = null;
        try {
            KeyGenerator keyGenerator = KeyGenerator.getInstance("AES");
            keyGenerator.init(128, new SecureRandom());
            SecretKey skey = keyGenerator.generateKey();
            key = skey.getEncoded();
        } catch (NoSuchAlgorithmException ex) {
        }
        return key;
    }


}
