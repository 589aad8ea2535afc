// Stand-in for the maker's basic library (com.ai.ipu.basic), which no registry serves: written from its callers in this project.
package com.ai.ipu.basic.cipher;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.KeyFactory;
import java.security.interfaces.RSAPrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;

import javax.crypto.Cipher;

public class RSA {

	/**
	 * Reads a PEM PKCS#8 private key; the stream is closed.
	 */
	public static RSAPrivateKey loadPrivateKey(InputStream in) throws Exception {
		StringBuilder sb = new StringBuilder();
		BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
		try {
			String line;
			while ((line = reader.readLine()) != null) {
				if (!line.startsWith("-----")) {
					sb.append(line.trim());
				}
			}
		} finally {
			reader.close();
		}
		byte[] encoded = Base64.getDecoder().decode(sb.toString());
		return (RSAPrivateKey) KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(encoded));
	}

	public static String decrypt(RSAPrivateKey privateKey, String data) throws Exception {
		Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		cipher.init(Cipher.DECRYPT_MODE, privateKey);
		return new String(cipher.doFinal(Base64.getDecoder().decode(data)), "UTF-8");
	}
}
