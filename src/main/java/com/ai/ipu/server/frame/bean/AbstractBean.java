/*
 * Gives application beans shared helpers: a logger for the concrete subclass, a debug call that
 * skips work when debug logging is off, and accessors for the current request, response and action
 * names, all taken from ServletManager. It also exposes the calling thread's context, taken from
 * the context manager.
 */
package com.ai.ipu.server.frame.bean;

import com.ai.ipu.server.frame.context.IContext;
import com.ai.ipu.server.frame.context.IContextData;
import com.ai.ipu.server.frame.context.impl.AbstractContextManager;
import com.ai.ipu.server.servlet.ServletManager;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

/**
 * bean抽象类,为应用bean提供对应的对象访问
 *
 */
public abstract class AbstractBean {

    /** logger */
    protected final transient Logger log = Logger.getLogger(getClass());

    /**
     * Log to logger ,if Log level is debug
     *
     * @param message
     */
    protected void debug(Object message) {
        // The level check avoids creating the log event when debug output is disabled, though the
        // caller has already built the message object.
        if (log.isDebugEnabled()) {
            log.debug(message);
        }
    }

    /**
     * 获取HttpServletRequest
     *
     * @return HttpServletRequest
     */
    protected HttpServletRequest getRequest() {
        return ServletManager.getRequest();
    }

    /**
     * 获取HttpServletResponse
     *
     * @return HttpServletResponse
     */
    protected HttpServletResponse getResponse() {
        return ServletManager.getResponse();
    }

    /**
     * 获取页面访问类型
     *
     * @return 页面访问类型
     */
    protected String getPageAction() {
        return ServletManager.getPageAction();
    }

    /**
     * 获取数据访问类型
     *
     * @return 数据访问类型
     */
    protected String getDataAction() {
        return ServletManager.getDataAction();
    }

    /**
     * 获取上下文
     *
     * @return Context 上下文
     * @exception Exception
     */
    protected IContext<?> getContext() throws Exception {
        return AbstractContextManager.getInstance().getContext();
    }

    /**
     * 获取上下文数据
     *
     * @return IContextData 上下文数据
     * @exception Exception
     */
    @SuppressWarnings("unchecked")
    protected IContextData getContextData() throws Exception {
        // The cast is unchecked because getContext returns a wildcard type, so data that is not an
        // IContextData fails with ClassCastException only when the result of getContextData is
        // returned.
        IContext<IContextData> context = (IContext<IContextData>) getContext();
        return context.getContextData();
    }
}
