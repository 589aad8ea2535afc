/*
 * Keeps one context per thread for the whole server. A single manager, created by reflection from
 * the class name given to initManageClass, hands out the calling thread's IContext and builds it
 * on first use from the session cached for the current session id. commit, rollback and destroy
 * act only on that thread's context. initManageClass has to run before the first getInstance,
 * because the manager is created once and then kept.
 */
package com.ai.ipu.server.frame.context.impl;

import com.ai.ipu.basic.reflect.ReflectUtil;
import com.ai.ipu.basic.thread.ThreadLocalManager;
import com.ai.ipu.server.cache.intf.ICache;
import com.ai.ipu.server.frame.context.IContext;
import com.ai.ipu.server.frame.context.IContextData;
import com.ai.ipu.server.frame.context.IContextManager;
import com.ai.ipu.server.frame.session.ISession;
import com.ai.ipu.server.frame.session.impl.AbstractSessionManager;
import com.ai.ipu.server.util.MobileUtility;

import org.apache.log4j.Logger;

/**
 * 接口上下文抽象类
 */
public abstract class AbstractContextManager implements IContextManager {

    /**
     * logger
     */
    protected transient Logger log = Logger.getLogger(this.getClass());

    /**
     * 上下文线程管理
     */
    @SuppressWarnings("rawtypes")
    protected ThreadLocal<IContext> contextThreadLocal = ThreadLocalManager.getThreadLocal("contextThreadLocal",
            IContext.class);

    /**
     * 管理器变量
     */
    private static volatile IContextManager manager;

    /**
     * 上下文管理类
     */
    private static String contextManagerClass;

    /**
     * 返回上下文管理类
     *
     * @return 上下文管理实现类
     * @throws Exception
     */
    public static IContextManager getInstance() throws Exception {
        // Double-checked locking on the volatile field creates the manager at most once even when
        // several threads arrive together; later calls skip the lock.
        if (manager == null) {
            synchronized (AbstractContextManager.class) {
                if (manager == null) {
                    // 根据配置返回类
                    manager = (IContextManager) ReflectUtil.newInstance(contextManagerClass, null, null);
                }
            }
        }
        return manager;
    }

    /**
     * 初始化处理类 这里只允许初始化一次
     *
     * @param className 处理类
     */
    public static void initManageClass(String className) {
        // Only the first non-null class name is kept and later names are ignored; a name set after
        // getInstance has run does not change the manager already created.
        if (contextManagerClass == null) {
            contextManagerClass = className;
        }
    }

    /**
     * 生成上下文对象. 返回上下文将包含给定参数的contextData数据.
     *
     * @param contextData IContextData 对象
     * @return IContext 上下文对象
     */
    @SuppressWarnings("rawtypes")
    @Override
    public IContext createContext(IContextData contextData) {
        return new Context(contextData);
    }

    /**
     * 获取当前线程数据库上下文对象,如果该上下文未建立，则建立后返回
     *
     * @return IContext 上下文对象
     */
    @Override
    public IContext<IContextData> getContext() {
        // The context is cached per thread, so repeated calls during one request return the same
        // object and therefore the same database connections.
        IContext<IContextData> context = contextThreadLocal.get();
        if (context == null) {
            try {
                ICache cache = AbstractSessionManager.getSessionCache();
                IContextData contextData = null;
                // A null or empty session id leaves contextData null, giving a context with no
                // data that can still open connections.
                String sessionId = AbstractSessionManager.getInstance().getSessionId();
                // session不存在时，启动一个空的上下文
                if (sessionId != null && !sessionId.equals("")) {
                    String appId = AbstractSessionManager.getInstance().getAppId();
                    // 如果sessionid没有加app_id则是主session
                    if (appId == null) {
                        // Without an app id, the entry under the bare session id is read as an
                        // ISession and its context data is used.
                        ISession session = (ISession) cache.get(sessionId);
                        if (session != null) {
                            contextData = session.getContextData();
                        }
                    }
                    else { // 不为空，则为子接口传过来的 sub_session
                        // Sub-contexts are cached under the session id and app id joined by an
                        // underscore, e.g. session abc with app app1 gives key abc_app1, and the
                        // cached value is the IContextData itself.
                        String subContextId = sessionId + "_" + appId;
                        contextData = (IContextData) cache.get(subContextId);
                    }
                }
                // A context is built and bound to the thread even when no session data was found,
                // so later calls on this thread skip the cache lookup.
                context = createContext(contextData);
                contextThreadLocal.set(context);
            }
            catch (Exception e) {
                MobileUtility.error(e);
            }
        }
        return context;
    }

    /**
     * 提交当前事务
     *
     * @throws Exception
     */
    @Override
    public final void commit() throws Exception {
        String threadId = String.valueOf(Thread.currentThread().getId());
        // commit, rollback and destroy share this shape: they delegate to the thread's context if
        // getContext created one, and otherwise only log at debug level.
        if (contextThreadLocal.get() != null) {
            if (log.isDebugEnabled()) {
                log.debug("commit database " + "Context[" + threadId + "] successed");
            }
            IContext context = contextThreadLocal.get();
            context.commit();
        }
        else {
            if (log.isDebugEnabled()) {
                log.debug("context[" + threadId + "] is null when commit database");
            }
        }
    }

    /**
     * 回滚当前事务
     *
     * @throws Exception
     */
    @Override
    public final void rollback() throws Exception {
        String threadId = String.valueOf(Thread.currentThread().getId());
        if (contextThreadLocal.get() != null) {
            if (log.isDebugEnabled()) {
                log.debug("rollback database " + "Context[" + threadId + "] ...");
            }
            IContext context = contextThreadLocal.get();
            context.rollback();
        }
        else {
            if (log.isDebugEnabled()) {
                log.debug("context[" + threadId + "] is null when rollback database");
            }
        }
    }

    /**
     * 销毁
     *
     * @exception Exception
     */
    @Override
    public final void destroy() throws Exception {
        String threadId = String.valueOf(Thread.currentThread().getId());
        if (contextThreadLocal.get() != null) {
            if (log.isDebugEnabled()) {
                log.debug("destroy database " + "Context[" + threadId + "] ...");
            }
            IContext context = contextThreadLocal.get();
            // The destroyed context stays bound to the thread, and its getConnection reopens
            // closed connections if this thread asks for them again.
            context.destroy();
        }
        else {
            if (log.isDebugEnabled()) {
                log.debug("context[" + threadId + "] is null when destroy database");
            }
        }

    }

}
