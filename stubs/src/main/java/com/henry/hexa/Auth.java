/*
 * Stand-in: replacement of the clock SDK's Auth, written from Hexa2's calls (not the maker's code).
 * RSA key as "modulus]exponent" in Base64; the login text goes RSA/PKCS#1-encrypted, in Base64.
 */
package com.henry.hexa;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.SecureRandom;
import java.security.spec.RSAPublicKeySpec;
import java.util.Base64;
import javax.crypto.Cipher;

public class Auth {

	/** New session key: 16 hex characters, used as an AES-128 key. */
	public static String generateAESKey() {
		byte[] b = new byte[8];
		new SecureRandom().nextBytes(b);
		StringBuilder sb = new StringBuilder();
		for (byte x : b) sb.append(String.format("%02X", x));
		return sb.toString();
	}

	/** Encrypts text with the RSA key given as Base64 modulus and exponent; null on failure. */
	public static String encodeRSA(String modulus, String exponent, String text) {
		try {
			Base64.Decoder dec = Base64.getDecoder();
			RSAPublicKeySpec spec = new RSAPublicKeySpec(new BigInteger(1, dec.decode(modulus.trim())),
					new BigInteger(1, dec.decode(exponent.trim())));
			Cipher c = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			c.init(Cipher.ENCRYPT_MODE, KeyFactory.getInstance("RSA").generatePublic(spec));
			return Base64.getEncoder().encodeToString(c.doFinal(text.getBytes(StandardCharsets.UTF_8)));
		} catch (Exception e) {
			return null;
		}
	}
}
