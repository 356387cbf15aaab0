/*
 * Encrypts UTF-8 text with AES and PKCS5 padding and returns the result as single-line Base64
 * (NO_WRAP).
 */
package com.brisaria.marsmalydemo.app;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/** AES under the app's key (AppConfig.encryptionKey), as Base64. */
public class Encryptor {

	public String encrypt(String text) throws GeneralSecurityException {
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		// The key's UTF-8 bytes are used directly, so they must be 16, 24 or 32 bytes long or init
		// throws.
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(
				AppConfig.encryptionKey.getBytes(StandardCharsets.UTF_8), "AES"));
		return Base64.encodeToString(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)),
				Base64.NO_WRAP);
	}
}
