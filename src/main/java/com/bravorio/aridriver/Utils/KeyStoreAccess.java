/*
 * Encrypts and decrypts strings with an AES-GCM key held in the Android keystore under one alias.
 * createNewKeys must have run before encryptString or decryptString can work; until then getKey
 * returns null, cipher.init throws and both methods return null. One instance is shared through
 * getInstance, and every call reloads the keystore to fetch the key.
 */
package com.bravorio.aridriver.Utils;

import android.content.Context;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/**
 * Encrypts stored values with an AES key kept in the Android keystore. Each value is stored as
 * Base64 of the GCM nonce followed by the ciphertext; null stays null, and a value that cannot be
 * decrypted reads as null.
 */
public class KeyStoreAccess {
    private static final String ANDROID_KEY_STORE = "AndroidKeyStore";
    private static final String KEY_ALIAS = "ARI_DRIVER_PREFS_KEY";
    private static final String TRANSFORMATION = "AES/GCM/NoPadding";
    /**
     * GCM nonce length in bytes; every stored value begins with this many bytes of nonce.
     */
    private static final int IV_LENGTH = 12;
    /**
     * Tag size for decryption; GCM appends this 16-byte tag to each ciphertext.
     */
    private static final int TAG_LENGTH_BITS = 128;

    private static KeyStoreAccess mInstance;

    public static KeyStoreAccess getInstance() {
        if (mInstance == null) {
            mInstance = new KeyStoreAccess();
        }
        return mInstance;
    }

    private KeyStoreAccess() {
    }

    /**
     * Creates the key on first use; an existing key is kept.
     */
    public void createNewKeys(Context context) {
        try {
            // Checked first so that an existing key, and everything already encrypted with it, is
            // kept.
            if (!loadKeyStore().containsAlias(KEY_ALIAS)) {
                KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, ANDROID_KEY_STORE);
                generator.init(new KeyGenParameterSpec.Builder(KEY_ALIAS,
                        KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                        .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                        .build());
                generator.generateKey();
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    public String encryptString(String value) {
        if (value == null) {
            return null;
        }
        try {
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            // No nonce is passed, so the keystore picks a fresh random one, which is read back
            // through getIV below.
            cipher.init(Cipher.ENCRYPT_MODE, getKey());
            byte[] encrypted = cipher.doFinal(value.getBytes(StandardCharsets.UTF_8));
            // Example: "hello" is 5 bytes, 21 once the tag is appended; with the 12-byte nonce in
            // front that is 33 bytes, which Base64 writes as 44 characters.
            byte[] stored = ByteBuffer.allocate(IV_LENGTH + encrypted.length).put(cipher.getIV()).put(encrypted).array();
            return Base64.encodeToString(stored, Base64.NO_WRAP);
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            return null;
        }
    }

    public String decryptString(String value) {
        if (value == null) {
            return null;
        }
        try {
            // Bad Base64, input shorter than the nonce, a ciphertext that fails the tag check and
            // a missing key all throw, and all read as null; unlike encryption, the failure is not
            // reported.
            byte[] stored = Base64.decode(value, Base64.NO_WRAP);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            // The first 12 stored bytes are the nonce; the rest, tag included, is decrypted.
            cipher.init(Cipher.DECRYPT_MODE, getKey(), new GCMParameterSpec(TAG_LENGTH_BITS, stored, 0, IV_LENGTH));
            return new String(cipher.doFinal(stored, IV_LENGTH, stored.length - IV_LENGTH), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }

    private KeyStore loadKeyStore() throws Exception {
        KeyStore keyStore = KeyStore.getInstance(ANDROID_KEY_STORE);
        // A KeyStore must be loaded before use; the Android keystore takes no stream or password.
        keyStore.load(null);
        return keyStore;
    }

    private SecretKey getKey() throws Exception {
        // Null when the alias is absent, which makes cipher.init throw in the callers.
        return (SecretKey) loadKeyStore().getKey(KEY_ALIAS, null);
    }
}
