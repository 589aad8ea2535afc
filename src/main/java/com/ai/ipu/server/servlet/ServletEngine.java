/*
 * Handles every HTTP request. init registers the configured context, session and data-cache
 * manager classes, falling back to the defaults. service dispatches on request parameters: page
 * renders HTML, from a context template or a page with data, while action runs business data
 * through ServletManager, decrypting it first when that action is encrypted. Errors on either path
 * become a response through the exception handler, and the thread-local state is cleared after
 * each request.
 */
package com.ai.ipu.server.servlet;

import com.ai.ipu.basic.thread.ThreadLocalManager;
import com.ai.ipu.server.config.DataConfig;
import com.ai.ipu.server.config.MobileConfig;
import com.ai.ipu.server.frame.context.impl.AbstractContextManager;
import com.ai.ipu.server.frame.context.impl.DefaultContextManager;
import com.ai.ipu.server.frame.data.impl.AbstractDataCacheManager;
import com.ai.ipu.server.frame.data.impl.DefaultDataCacheManager;
import com.ai.ipu.server.frame.session.impl.AbstractSessionManager;
import com.ai.ipu.server.frame.session.impl.DefaultSessionManager;
import com.ailk.common.data.impl.DataMap;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 服务入口: page为页面请求, action为数据请求
 */
public class ServletEngine extends HttpServlet {
	private static final long serialVersionUID = 1L;

	@Override
	public void init() throws ServletException {
		// Registered before any request is served, since each initManageClass keeps only the first
		// name it is given.
		AbstractContextManager.initManageClass(MobileConfig.getValue("contextManager", DefaultContextManager.class.getName()));
		AbstractSessionManager.initManageClass(MobileConfig.getValue("sessionManager", DefaultSessionManager.class.getName()));
		AbstractDataCacheManager.initManageClass(MobileConfig.getValue("dataCacheManager", DefaultDataCacheManager.class.getName()));
	}

	@Override
	protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		// Must come before the first getParameter call, or the container may already have decoded
		// the parameters with its default encoding.
		request.setCharacterEncoding(ServletManager.encode);
		response.setCharacterEncoding(ServletManager.encode);
		ServletManager.setRequest(request);
		ServletManager.setResponse(response);
		String page = request.getParameter("page");
		String action = request.getParameter("action");
		String data = request.getParameter("data");
		try {
			// page wins: a request with both renders only the page, and a request with neither
			// writes nothing.
			if (page != null) {
				response.setContentType("text/html");
				try {
					String context = request.getParameter("context");
					if (context != null) {
						ServletManager.openTemplate(page, context);
					} else {
						ServletManager.openPage(page, data);
					}
				} catch (Exception e) {
					// Page errors go to the handler; only an exception from the handler itself
					// reaches the outer catch.
					ServletManager.getExceptionHandler().pageError(e, page, data);
				}
			} else if (action != null) {
				try {
					if (DataConfig.isEncrypt(action)) {
						// Uses the key request parameter; data is replaced only when decryption
						// succeeds.
						data = ServletManager.getSecurityHandle().requestDecrypt(request.getParameter("key"), data);
					}
					// Missing data becomes an empty DataMap; otherwise the text goes to DataMap's
					// constructor, as the tests do with JSON such as {"ID":10}.
					ServletManager.doResponse(ServletManager.getBizData(action, data == null ? new DataMap() : new DataMap(data)));
				} catch (Exception e) {
					// The handler gets the decrypted data, or the raw text when decryption failed.
					ServletManager.doResponse(ServletManager.getExceptionHandler().dataError(e, action, data));
				}
			}
		} catch (Exception e) {
			// Only failures of the handlers or of writing the response get here, wrapped for the
			// container.
			throw new ServletException(e);
		} finally {
			// In finally so the cleanup runs even when an exception escapes.
			ThreadLocalManager.removeAll();
		}
	}
}
