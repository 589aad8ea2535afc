/*
 * Starts its own web app with one data entry marked encrypt and plays the client's part. It reads
 * the private_key file from WEB-INF/classes, builds the public key from its modulus and public
 * exponent, and wraps an eight-character DES key with RSA PKCS#1. The wrapped key goes Base64 as
 * "key", beside the DES-encrypted data. The answer is decrypted with the same DES key and must
 * echo A with result code 0.
 */
package com.ai.ipu.server;

import static org.junit.Assert.assertEquals;

import com.ai.ipu.basic.cipher.DES;
import com.ai.ipu.basic.cipher.RSA;
import com.ailk.common.data.IData;
import com.ailk.common.data.impl.DataMap;

import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.spec.RSAPublicKeySpec;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;

import org.junit.Test;

/** An encrypted data action: the DES key wrapped with the public half of private_key, the answer in DES. */
public class EncryptIT {

	@Test
	public void encryptedActionRoundTrip() throws Exception {
		try (WebApp app = new WebApp(WebApp.CLASSES + "server-data.xml", WebApp.dataXml(
				"<data name='secret' class='com.ai.ipu.server.beans.TestBean' method='echo' encrypt='true'/>"))) {
			// A CRT private key also carries the public exponent, which the cast makes reachable
			// for the public key spec.
			RSAPrivateCrtKey privateKey = (RSAPrivateCrtKey) RSA.loadPrivateKey(
					new FileInputStream(app.root + "/" + WebApp.CLASSES + "private_key"));
			Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			rsa.init(Cipher.ENCRYPT_MODE, KeyFactory.getInstance("RSA").generatePublic(
					new RSAPublicKeySpec(privateKey.getModulus(), privateKey.getPublicExponent())));
			// DES takes an eight-byte key, and this text is eight ASCII bytes.
			String key = Base64.getEncoder().encodeToString(rsa.doFinal("abcdefgh".getBytes(StandardCharsets.UTF_8)));
			SecretKey desKey = DES.getKey("abcdefgh");

			// The text the server unwraps from "key" is the text the DES key was made from, so
			// both sides use the same key.
			String answer = app.post("action", "secret", "key", key, "data", DES.encryptString(desKey, "{\"A\":\"1\"}"));
			IData data = new DataMap(DES.decryptString(desKey, answer));
			assertEquals("1", data.getString("A"));
			assertEquals("0", data.getString("X_RESULTCODE"));
			// an action not marked encrypted answers in plain text
			assertEquals("0", app.action("getVersion", "{}").getString("X_RESULTCODE"));
		}
	}
}
