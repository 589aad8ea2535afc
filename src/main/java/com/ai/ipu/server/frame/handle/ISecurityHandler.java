package com.ai.ipu.server.frame.handle;

/**
 * requestDecrypt must run before responseEncrypt in the same request, since it yields the key the
 * reply is encrypted with.
 */
public interface ISecurityHandler {
    /**
     * 请求参数解密，并获取返回参数密钥
     * 
     * @param desKey
     * @param data
     * @return
     * @throws Exception
     */
    public String requestDecrypt(String desKey, String data) throws Exception;

    /**
     * 返回参数加密
     * 
     * @param data
     * @return
     * @throws Exception
     */
    public String responseEncrypt(String data) throws Exception;

    /**
     * 获取回复密钥
     * 
     * @return
     * @throws Exception
     */
    public String getResKey() throws Exception;
}
