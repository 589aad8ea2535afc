/*
 * Holds one thread's context data together with the database connections it has opened, with at
 * most one live connection per data source name and mode. Connections come from a connection
 * manager shared by every Context and are cached in insertion order with auto-commit off. commit
 * and rollback then settle them as one unit of work in the order they were first opened, and
 * destroy closes them. A statement timeout only applies to DBConnection instances opened after it
 * was set.
 */
package com.ai.ipu.server.frame.context.impl;

import com.ai.ipu.server.frame.context.IContext;
import com.ailk.database.dbconn.ConnectionManagerFactory;
import com.ailk.database.dbconn.DBConnection;
import com.ailk.database.dbconn.IConnectionManager;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * 上下文对象，放置了当前线程所需要的上下文对象，包括数据库连接等
 *
 * @param <Type>
 */
public class Context<Type> implements IContext<Type> {

    /**
     * logger
     */
    private static transient Logger log = Logger.getLogger(Context.class);

    /**
     * context业务数据
     */
    private Type contextData;

    /**
     * conntion连接数据量
     */
    private static final int CONNECTION_INIT_SIZE = 20;

    /**
     * 连接管理器
     */
    private static volatile IConnectionManager manager = null;

    /**
     * 语句级别的超时时间参数,通过set/getConnectionStmtTimeout做调整，单位为秒。 小于等于0，不设置 大于0，在getConnection时，通过setStmtTimeout设置 大于600，抛异常
     */
    private int connectionStmtTimeout = -1;

    /**
     * 当前环境中得到的连接集。按 datasource名称为key值存放数据库连接
     */
    Map<String, Connection> connectionMap = new LinkedHashMap<String, Connection>(CONNECTION_INIT_SIZE);

    /**
     * 默认数据库构造方法
     *
     * @param contextData context业务数据
     */
    public Context(Type contextData) {
        // The data may be null, since AbstractContextManager passes null when no session data
        // exists.
        this.contextData = contextData;
    }

    /**
     * 根据数据源获取connection
     *
     * @param name 数据源
     * @return DBConnection
     * @exception SQLException
     */
    @Override
    public DBConnection getDBConn(String name) throws SQLException {
        // The cast assumes the connection manager hands out DBConnection objects; any other
        // Connection type raises ClassCastException here.
        return (DBConnection) getConnection(name);
    }

    /**
     * 获取数据库连接
     *
     * @param dataSourceName 数据源
     * @param async 是否异步连接
     * @return Connection 数据库连接
     * @exception SQLException
     */
    private Connection getConnection(String dataSourceName, boolean async) throws SQLException {
        // 如果为空，初始化
        if (manager == null) {
            // The shared manager is created lazily under the class lock with a second null check,
            // so concurrent first calls obtain it once. A factory failure is rethrown as
            // IllegalStateException, and because the field stays null the next call tries again.
            synchronized (Context.class) {
                try {
                    if (manager == null) {
                        manager = ConnectionManagerFactory.getConnectionManager();
                    }
                }
                catch (Exception e) {
                    throw new IllegalStateException("数据库配置初始化异常", e);
                }
            }
        }

        // Asynchronous connections are cached under the data source name plus -ASYNC, e.g. crm and
        // crm-ASYNC, so both can be open side by side, while the pool is still asked for the plain
        // data source name.
        String key = "";
        if (async) {
            key = dataSourceName + "-ASYNC";
        }
        else {
            key = dataSourceName;
        }
        Connection conn = connectionMap.get(key);
        try {
            // A cached connection is reused unless it is missing or already closed, e.g. after
            // close(name) or destroy, in which case a fresh one replaces the map entry.
            if (null == conn || conn.isClosed()) {
                if (log.isDebugEnabled()) {
                    log.debug(String.format("会话 [%s] 获取新连接[%s]", Thread.currentThread().getId(), key));
                }
                // New connections get auto-commit turned off so their work waits for this
                // context's commit, and the timeout is only applied when it is above zero.
                conn = manager.getConnection(dataSourceName);
                // 不自动提交，使用上下文的统一控制
                conn.setAutoCommit(false);

                // Connections that are not DBConnection instances never receive the statement
                // timeout.
                if (conn instanceof DBConnection) {
                    // 如果设置了语句级别的超时时间，则设置
                    if (this.getConnectionStmtTimeout() > 0) {
                        ((DBConnection) conn).setStmtTimeout(this.getConnectionStmtTimeout());
                    }
                }
                // 缓存当前上下文中连接集，以方便commit或rollback, ***注，对于操作大数据集，用完后需要及时释放连接***
                connectionMap.put(key, conn);
            }
        }
        catch (SQLException e) {
            log.error(e.getMessage(), e);
            // A fresh connection whose setup failed is not cached, so it goes back to the pool.
            if (null != conn && connectionMap.get(key) != conn) {
                conn.close();
            }
            // The original exception is logged with its stack trace, while the rethrown one
            // carries only its message along with the thread id and cache key.
            throw new SQLException(String.format("会话 [%s] 获取连接 [%s]失败,[%s]", Thread.currentThread().getId(), key,
                    e.getMessage()));
        }
        finally {
            if (log.isDebugEnabled()) {
                log.debug(String.format("会话 [%s] 获取连接 [%s],%s", Thread.currentThread().getId(), key,
                        null != conn ? "成功" : "失败"));
            }
        }
        return conn;
    }

    /**
     * 根据数据源名称dataSourceName去返回对应数据库的连接
     *
     * @param dataSourceName 数据源名称
     * @return 数据库连接
     * @exception SQLException
     */
    public Connection getConnection(String dataSourceName) throws SQLException {
        return getConnection(dataSourceName, false);
    }

    /**
     * 异步获取指定数据源的连接
     *
     * @param dataSourceName
     * @return 数据库连接
     * @throws SQLException
     */
    public Connection getAsyncConnection(String dataSourceName) throws SQLException {
        return getConnection(dataSourceName, true);
    }

    /**
     * commit当前线程的连接
     *
     * @throws SQLException
     */
    @Override
    public void commit() throws SQLException {
        if (log.isDebugEnabled()) {
            log.debug(String.format("会话 [%s] 准备提交事务...", Thread.currentThread().getId()));
        }
        // 方便构造错误信息
        StringBuilder sqlerr = null;
        // 是否已经有提交异常，决定事务提交方式
        boolean hasCommittedError = false;
        // Connections are settled in insertion order, and once any commit fails each remaining one
        // is rolled back instead. For example, with A, B and C, if B fails then A stays committed
        // and C is rolled back, and all failures are joined into one SQLException thrown at the
        // end.
        Iterator<String> iter = connectionMap.keySet().iterator();
        while (iter.hasNext()) {
            String dataSourceName = iter.next();
            Connection conn = connectionMap.get(dataSourceName);
            if (null != conn) {
                try {
                    if (hasCommittedError) {
                        // 如果已经出错，则进行事务回滚
                        conn.rollback();
                    }
                    else {
                        // 提交事务
                        conn.commit();
                    }
                    if (log.isDebugEnabled()) {
                        log.debug(String.format("会话 [%s] 提交事务[%s]成功", Thread.currentThread().getId(), dataSourceName));
                    }
                }
                catch (SQLException e) {
                    // A rollback that fails after the first error also lands here and is added to
                    // the same message.
                    hasCommittedError = true;
                    if (null == sqlerr) {
                        sqlerr = new StringBuilder();
                        sqlerr.append("会话").append(Thread.currentThread().getId()).append("事务提交异常.");
                    }
                    sqlerr.append("数据源").append(dataSourceName).append(":").append(e.getMessage());
                    log.error(String.format("会话 [%s] 提交事务[%s]失败", Thread.currentThread().getId(), dataSourceName), e);
                }
            }
        }
        // The exception is thrown only after the loop, so each cached connection has been
        // committed or rolled back before the caller sees the error.
        if (null != sqlerr) {
            SQLException e = new SQLException(sqlerr.toString());
            log.error(sqlerr.toString(), e);
            throw e;
        }
    }

    /**
     * rollback当前线程的连接
     */
    @Override
    public void rollback() {
        if (log.isDebugEnabled()) {
            log.debug(String.format("会话 [%s] 准备回滚事务...", Thread.currentThread().getId()));
        }
        // 方便构造错误信息
        StringBuilder sqlerr = null;
        // Every cached connection gets a rollback attempt, and failures are only logged, so this
        // method never reports them through an SQLException.
        Iterator<String> iter = connectionMap.keySet().iterator();
        while (iter.hasNext()) {
            String dataSourceName = iter.next();
            Connection conn = connectionMap.get(dataSourceName);
            if (null != conn) {
                try {
                    conn.rollback();
                    if (log.isDebugEnabled()) {
                        log.debug(String.format("会话 [%s] 回滚事务[%s]成功", Thread.currentThread().getId(), dataSourceName));
                    }
                }
                catch (SQLException e) {
                    if (null == sqlerr) {
                        sqlerr = new StringBuilder();
                        sqlerr.append("会话").append(Thread.currentThread().getId()).append("事务回滚异常.");
                    }
                    sqlerr.append("数据源").append(dataSourceName).append(":").append(e.getMessage());
                    log.error(String.format("会话 [%s] 回滚事务[%s]失败", Thread.currentThread().getId(), dataSourceName), e);
                }
            }
        }
        if (null != sqlerr) {
            log.error(sqlerr.toString());
        }
    }

    /**
     * 关闭指定的数据库连接
     *
     * @exception SQLException
     */
    @Override
    public void close(String name) throws SQLException {
        // The name is the cache key, so an asynchronous connection needs the -ASYNC suffix here.
        // The entry stays in the map, and a later getConnection sees it closed and opens a new
        // one.
        Connection conn = connectionMap.get(name);
        if (null != conn) {
            if (!conn.isClosed()) {
                conn.close();
                if (log.isDebugEnabled()) {
                    log.debug(String.format("会话 [%s] 关闭连接[%s]成功", Thread.currentThread().getId(), name));
                }
            }
            else {
                if (log.isDebugEnabled()) {
                    log.debug(String.format("会话 [%s] 关闭连接[%s]成功，已关闭", Thread.currentThread().getId(), name));
                }
            }
        }
    }

    /**
     * 关闭当前线程的所有连接
     */
    @Override
    public void destroy() throws SQLException {
        if (log.isDebugEnabled()) {
            log.debug(String.format("会话 [%s] 准备关闭连接...", Thread.currentThread().getId()));
        }
        // 方便构造错误信息
        StringBuilder sqlerr = null;
        // Closes every cached connection, skipping ones already closed. Failures are logged but
        // not thrown, and the entries stay in the map so the context can reopen connections later.
        Iterator<String> iter = connectionMap.keySet().iterator();
        while (iter.hasNext()) {
            String dataSourceName = iter.next();
            Connection conn = connectionMap.get(dataSourceName);
            if (null != conn) {
                try {
                    if (!conn.isClosed()) {
                        conn.close();
                        if (log.isDebugEnabled()) {
                            log.debug(String.format("会话 [%s] 关闭连接[%s]成功", Thread.currentThread().getId(), dataSourceName));
                        }
                    }
                    else {
                        if (log.isDebugEnabled()) {
                            log.debug(String.format("会话 [%s] 关闭连接[%s]成功，已关闭", Thread.currentThread().getId(), dataSourceName));
                        }
                    }
                }
                catch (SQLException e) {
                    if (null == sqlerr) {
                        sqlerr = new StringBuilder();
                        sqlerr.append("会话 [").append(Thread.currentThread().getId()).append("] 连接关闭异常.");
                    }
                    sqlerr.append("数据源").append(dataSourceName).append(":").append(e.getMessage());
                    log.error(String.format("会话 [%s] 关闭连接[%s]失败", Thread.currentThread().getId(), dataSourceName), e);
                }
            }
        }
        if (null != sqlerr) {
            log.error(sqlerr.toString());
        }
    }

    /**
     * Holds -1 when no timeout is set, and otherwise a value from 1 to 600 seconds.
     */
    public int getConnectionStmtTimeout() {
        return connectionStmtTimeout;
    }

    /**
     * 设置语句的超时时间
     *
     * @param connectionStmtTimeout
     */
    public void setConnectionStmtTimeout(int connectionStmtTimeout) {
        // Values of zero or below disable the timeout by storing -1, e.g. 0 and -5 both become -1.
        // Values from 1 to 600 are stored as given, e.g. 30 stays 30, and anything above 600, e.g.
        // 601, throws IllegalThreadStateException.
        if (connectionStmtTimeout <= 0) {
            this.connectionStmtTimeout = -1;
            return;
        }
        if (connectionStmtTimeout > 600) {
            throw new IllegalThreadStateException("不能设置不合理的语句超时阀值:" + connectionStmtTimeout);
        }
        this.connectionStmtTimeout = connectionStmtTimeout;
    }

    @Override
    public Type getContextData() {
        return contextData;
    }

    @Override
    public void setContextData(Type contextData) {
        // Only the data reference changes; cached connections are left as they are.
        this.contextData = contextData;
    }

    @Override
    public void cleanContextData() {
        // Drops the data reference while keeping every cached connection.
        contextData = null;
    }
}
