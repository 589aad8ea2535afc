/*
 * Decrypts requests and encrypts responses with a DES key that is set per request. requestDecrypt
 * must run first on a thread. It recovers the DES key using the RSA private key, stores it in a
 * thread-local, and responseEncrypt later encrypts with the key that thread holds.
 */
package com.ai.ipu.server.frame.handle.impl;

import com.ai.ipu.basic.cipher.DES;
import com.ai.ipu.basic.cipher.RSA;
import com.ai.ipu.basic.thread.ThreadLocalManager;
import com.ai.ipu.basic.util.IpuUtility;
import com.ai.ipu.server.config.MobileConfig;
import com.ai.ipu.server.frame.handle.ISecurityHandler;

import java.security.interfaces.RSAPrivateKey;

import javax.crypto.SecretKey;

public class DefaultSecurityHandler implements ISecurityHandler {
	protected static String PRIVATE_KEY_FILE = "private_key";
	protected static RSAPrivateKey privateKey;
	static {
		try {
			// Loaded once, when the class is initialized, from the classpath resource private_key;
			// privateKey is assigned only if loading succeeds.
			privateKey = RSA.loadPrivateKey(RSA.class.getClassLoader().getResourceAsStream(PRIVATE_KEY_FILE));
		} catch (Exception e) {
			IpuUtility.error(e);
		}
	}

	protected final ThreadLocal<SecretKey> secretKeyThreadLocal = ThreadLocalManager.getThreadLocal("secretKeyThreadLocal", SecretKey.class);

	/**
	 * 请求参数解密，并获取返回参数密钥
	 * 
	 * @param desKey
	 * @param data
	 * @return
	 * @throws Exception
	 */
	@Override
	public final String requestDecrypt(String desKey, String data) throws Exception {
		desKey = RSA.decrypt(privateKey, desKey);
		SecretKey secretKey = DES.getKey(desKey);
		secretKeyThreadLocal.set(secretKey);
		// A null payload comes back as null, but the key has already been stored, so the response
		// can still be encrypted.
		if (data != null) {
			data = DES.decryptString(secretKey, data);
		}
		return data;
	}

	/**
	 * 返回参数加密
	 * 
	 * @param data
	 * @return
	 * @throws Exception
	 */
	@Override
	public final String responseEncrypt(String data) throws Exception {
		return DES.encryptString(secretKeyThreadLocal.get(), data);
	}

	@Override
	public String getResKey() throws Exception {
		return MobileConfig.getValue("resKey");
	}

}
