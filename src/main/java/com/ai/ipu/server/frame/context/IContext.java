package com.ai.ipu.server.frame.context;

import com.ailk.database.dbconn.DBConnection;

import java.sql.SQLException;

/**
 * 接口上下文定义
 *
 * @param <Type>
 */
public interface IContext<Type> {
    /**
     * 返回 Context 对应Data对象
     *
     * @return Context 对应Data对象
     */
    public Type getContextData();

    /**
     * 设置Context 对应Data对象
     *
     * @param contextData
     */
    public void setContextData(Type contextData);

    /**
     * 清除Context 对应Data对象
     */
    public void cleanContextData();

    /**
     * 根据数据源名称，返回数据库连接。
     *
     * @param name 数据源名
     * @exception SQLException
     */
    public DBConnection getDBConn(String name) throws SQLException;

    /**
     * 提交当前事务，需要本线程获得的所有连接事务都提交
     *
     * @exception SQLException
     */
    public void commit() throws SQLException;

    /**
     * 回滚当前事务
     *
     * @exception SQLException
     */
    public void rollback() throws SQLException;

    /**
     * 回收当前线程的所有连接
     *
     * @exception SQLException
     */
    public void destroy() throws SQLException;

    /**
     * 回收指定的数据库连接
     *
     * @param name 连接标识
     * @exception SQLException
     */
    public void close(String name) throws SQLException;

}
