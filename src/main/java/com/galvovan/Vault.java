/*
 * Encrypts and decrypts strings with an AES-GCM key kept in the Android Keystore under a fixed
 * alias, and creates that key the first time it is needed. seal and open are inverses: open
 * expects the "iv:ciphertext" Base64 text that seal produces, and every failure surfaces as an
 * IllegalStateException.
 */
package com.galvovan;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

public final class Vault {
    /**
     * Changing the alias points at a different key, and text sealed under the old key could no
     * longer be opened.
     */
    private static final String ALIAS = "joint-collector-v1";
    private final SecretKey key;

    public Vault() {
        try {
            KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
            // The AndroidKeyStore must be loaded with a null parameter before aliases can be
            // queried.
            ks.load(null);
            if (!ks.containsAlias(ALIAS)) {
                KeyGenerator gen = KeyGenerator.getInstance(
                        KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
                gen.init(new KeyGenParameterSpec.Builder(ALIAS,
                        KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                        .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE).build());
                gen.generateKey();
            }
            key = (SecretKey) ks.getKey(ALIAS, null);
        } catch (Exception e) {
            throw new IllegalStateException("No se pudo abrir el almacenamiento cifrado", e);
        }
    }

    // Output format: base64(iv) + ":" + base64(ciphertext)
    public String seal(String plain) {
        try {
            Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
            // Without an explicit IV the cipher generates a fresh one on every init, so sealing
            // the same text twice gives different output; getIV reads it back so it can be stored
            // in front.
            c.init(Cipher.ENCRYPT_MODE, key);
            return Base64.encodeToString(c.getIV(), Base64.NO_WRAP) + ":"
                    + Base64.encodeToString(c.doFinal(plain.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
        } catch (Exception e) { throw new IllegalStateException("Error de cifrado", e); }
    }

    public String open(String encrypted) {
        try {
            // The limit of 2 splits at the first colon only; Base64 text contains no colon.
            String[] p = encrypted.split(":", 2);
            Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
            // The 128-bit tag length must match sealing; altered text or a different key makes
            // doFinal throw.
            c.init(Cipher.DECRYPT_MODE, key,
                    new GCMParameterSpec(128, Base64.decode(p[0], Base64.NO_WRAP)));
            return new String(c.doFinal(Base64.decode(p[1], Base64.NO_WRAP)), StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw new IllegalStateException("No se pudo descifrar; no borre los datos de la app", e);
        }
    }
}
