package com.ai.ipu.server.frame.handle;

/**
 * Turns a failure during a page or data request into what the client receives.
 */
public interface IExceptionHandler {

    /**
     * 界面异常处理。
     * 
     * @param data 参数。
     * @throws Exception 自定义异常。
     */
    public void pageError(Exception ex, String action, String data) throws Exception;

    /**
     * 数据异常处理。
     * 
     * @param data 参数。
     * @throws Exception 自定义异常。
     */
    public String dataError(Exception ex, String action, String data) throws Exception;
}
