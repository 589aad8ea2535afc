package com.ai.ipu.server.frame.context;

/**
 * 接口上下文定义
 *
 */
public interface IContextManager {
    /**
     * 生成上下文对象. 返回上下文将包含给定参数的contextData数据.
     *
     * @param contextData. IContextData 对象
     * @return Context 上下文对象
     */
    @SuppressWarnings("rawtypes")
    public IContext createContext(IContextData contextData);

    /**
     * 获取当前线程数据库上下文对象,如果该上下文未建立，则建立后返回
     *
     * @return Context 上下文对象
     */
    @SuppressWarnings("rawtypes")
    public IContext getContext();

    /**
     * 提交当前事务
     *
     * @throws Exception
     */
    public void commit() throws Exception;

    /**
     * 回滚当前事务
     */
    public void rollback() throws Exception;

    /**
     * 回收
     *
     * @exception Exception
     */
    public void destroy() throws Exception;
}
