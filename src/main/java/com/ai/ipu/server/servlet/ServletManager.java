/*
 * Holds per-thread request state and drives page rendering and data-interface calls. The thread
 * serving a request stores its request, response, page action and data action in thread-locals,
 * and later code on the same thread reads them back, so setResponse must run before render writes
 * output. render finds the template for a page action and builds a context map from visible global
 * config, optional business data and the action name, then binds it to the response writer.
 * getBizData verifies the session, runs the configured class method between the servlet handler's
 * before and after hooks, commits or rolls back, and writes changed context data back into the
 * session. The three handlers are lazily created singletons, taken from config or defaults.
 */
package com.ai.ipu.server.servlet;

import com.ai.ipu.basic.reflect.ReflectUtil;
import com.ai.ipu.basic.thread.ThreadLocalManager;
import com.ai.ipu.server.config.AdapterConfig;
import com.ai.ipu.server.config.DataConfig;
import com.ai.ipu.server.config.MobileConfig;
import com.ai.ipu.server.config.PageConfig;
import com.ai.ipu.server.engine.ITemplateEngine;
import com.ai.ipu.server.frame.bean.BeanManager;
import com.ai.ipu.server.frame.context.IContext;
import com.ai.ipu.server.frame.context.IContextData;
import com.ai.ipu.server.frame.context.IContextManager;
import com.ai.ipu.server.frame.context.impl.AbstractContextManager;
import com.ai.ipu.server.frame.handle.IExceptionHandler;
import com.ai.ipu.server.frame.handle.ISecurityHandler;
import com.ai.ipu.server.frame.handle.IServletHandler;
import com.ai.ipu.server.frame.handle.impl.DefaultExceptionHandler;
import com.ai.ipu.server.frame.handle.impl.DefaultSecurityHandler;
import com.ai.ipu.server.frame.handle.impl.DefaultServletHandler;
import com.ai.ipu.server.frame.session.ISessionManager;
import com.ai.ipu.server.frame.session.impl.AbstractSessionManager;
import com.ai.ipu.server.util.MobileUtility;
import com.ailk.common.data.IData;
import com.ailk.common.data.impl.DataMap;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

/**
 *	ServletEngine管理器,一次请求会独立分配线程，同一个线程内可以使用ThreadLocal做为临时的数据存储容器
 *
 *	ThreadLocal有明显的空间换时间的情况，对于内存增加较大不建议使用,提高CPU处理速度可以使用
 *
 */
public class ServletManager {
	protected static transient Logger log = Logger.getLogger(ServletManager.class);

	/**
	 * Each thread-local is fetched from ThreadLocalManager by name, so a thread sees only the
	 * values it set itself, and they stay until that thread sets them again.
	 */
	private static ThreadLocal<HttpServletRequest> requestThreadLocal = ThreadLocalManager
			.getThreadLocal("requestThreadLocal", HttpServletRequest.class);

	private static ThreadLocal<HttpServletResponse> responseThreadLocal = ThreadLocalManager
			.getThreadLocal("responseThreadLocal", HttpServletResponse.class);

	private static ThreadLocal<String> pageThreadLocal = ThreadLocalManager.getThreadLocal("pageThreadLocal",
			String.class);

	private static ThreadLocal<String> dataThreadLocal = ThreadLocalManager.getThreadLocal("dataThreadLocal",
			String.class);

	/**
	 * Read once when the class loads from the "encode" setting; it falls back to UTF-8 when the
	 * setting is absent or reading it throws, because the exception is only logged.
	 */
	public static final String encode;

	static {
		String configEncode = null;
		try {
			configEncode = MobileConfig.getValue("encode");
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}
		encode = (configEncode == null) ? "UTF-8" : configEncode;
	}

	public static void setRequest(HttpServletRequest request) {
		requestThreadLocal.set(request);
	}

	public static HttpServletRequest getRequest() {
		return requestThreadLocal.get();
	}

	public static void setResponse(HttpServletResponse response) {
		responseThreadLocal.set(response);
	}

	public static HttpServletResponse getResponse() {
		return responseThreadLocal.get();
	}

	public static void setPageAction(String pageAction) {
		pageThreadLocal.set(pageAction);
	}

	public static String getPageAction() {
		return pageThreadLocal.get();
	}

	public static void setDataAction(String dataAction) {
		dataThreadLocal.set(dataAction);
	}

	public static String getDataAction() {
		return dataThreadLocal.get();
	}

	/**
	 * Renders with business data from the page's configured data action, which is called with an
	 * empty parameter map.
	 */
	public static void openPage(String pageAction) throws Exception {
		render(pageAction, null, false);
	}

	/**
	 * The string is parsed into a DataMap and used only as the parameters of the page's data
	 * action.
	 */
	public static void openPage(String pageAction, String data) throws Exception {
		render(pageAction, new DataMap(data), false);
	}

	/**
	 * Unlike openPage, the parsed map goes straight into the template context and no data action
	 * is called.
	 */
	public static void openTemplate(String pageAction, String context) throws Exception {
		render(pageAction, new DataMap(context), true);
	}

	/**
	 * With isContext false, pageData serves only as parameters for the data action configured for
	 * the page, and a null or empty action adds no business data; with isContext true, pageData
	 * itself is merged into the context.
	 */
	public static void render(String pageAction, IData pageData, boolean isContext) throws Exception {
		setPageAction(pageAction);
		Map pageContext = new HashMap();

		// *************页面标准的预置数据************* //
		Map global = MobileConfig.getVisible();
		// The visible configuration is exposed to templates under the key "Mobile", with isApp set
		// to false.
		if (global != null) {
			global.put("isApp", false);
			pageContext.put("Mobile", global);
		}

		// 找到相关的模版文件
		String templateFile = PageConfig.getTemplate(pageAction);
		// 初始化渲染引擎
		String engineType = MobileConfig.getValue("engine", "mustable");
		// The engine type comes from the "engine" setting, defaulting to "mustable"; the servlet
		// handler picks the engine for that type and template file.
		ITemplateEngine template = getServletHandler().getTemplateEngine(engineType, templateFile);

		if (!isContext) {
			String dataAction = PageConfig.getData(pageAction);
			if (dataAction != null && !"".equals(dataAction)) {
				IData param = (pageData == null) ? new DataMap() : pageData;
				// The result is cast to Map, so a data action used by a page must return a Map, or
				// null, which adds nothing.
				Map datas = (Map) getBizData(dataAction, param);
				if (datas != null) {
					pageContext.putAll(datas);
				}
			}
		} else {
			if (pageData != null) {
				pageContext.putAll(pageData);
			}
		}
		// Put after both merges, so an "action" key coming from business data or pageData is
		// replaced by the page action.
		pageContext.put("action", pageAction);
		template.bind(getResponse().getWriter(), pageContext);
	}

	/**
	 * 校验会话后调用数据接口，成功提交、异常回滚
	 *
	 * @param dataAction
	 * @param param
	 * @return
	 * @throws Exception
	 */
	public static Object getBizData(String dataAction, IData param) throws Exception {
		IContextManager contextManager = null;
		Object result = null;
		try {
			// Stored first because invokeBizData checks the adapter switch through getDataAction,
			// not through its own parameter.
			setDataAction(dataAction);
			// 1.校验登陆状态
			ISessionManager sessionManager = AbstractSessionManager.getInstance();
			String sessionId = param.getString("SESSION_ID", "");
			// A missing SESSION_ID reaches verify as an empty string; if verify throws,
			// contextManager is still null, so no rollback runs.
			sessionManager.verify(sessionId, param);
			// 开启事物
			contextManager = AbstractContextManager.getInstance();
			// 调用
			result = transfBizData(dataAction, param);
			// Commit happens only after the hooks, the invocation and the result transformation
			// have all succeeded.
			contextManager.commit();
		} catch (Exception e) {
			// Any exception after the context manager is obtained causes a rollback and is then
			// rethrown unchanged.
			if (contextManager != null) {
				contextManager.rollback();
			}
			throw e;
		} finally {
			// Runs on success and failure alike: dirty context data goes to the main session when
			// the session manager has no app id, and to the sub-context data otherwise.
			try {
				// 容器操作数据类,需在此直接取出对上下文的修改
				IContext<IContextData> context = AbstractContextManager.getInstance().getContext();
				IContextData contextData = context.getContextData();

				if (contextData != null && contextData.isDirty()) { // 刷新上下文数据
					ISessionManager sessionManager = AbstractSessionManager.getInstance();
					if (sessionManager.getAppId() == null) {
						sessionManager.updateSession(contextData);
					} else {
						sessionManager.updateSubContextData(contextData);
					}
				}
			} finally {
				// The nested finally makes destroy run even when the session write-back throws.
				if (contextManager != null) {
					contextManager.destroy();
				}
			}
		}

		// Reached only on success, since any exception leaves the method earlier.
		if (log.isDebugEnabled()) { // 打印入参和返回结果日志
			log.debug("[" + dataAction + "]接口参数:" + param);
			log.debug("[" + dataAction + "]接口结果:" + result);
		}
		return result;
	}

	/**
	 * 转换数据
	 *
	 * @param action
	 * @param param
	 * @return
	 * @throws Exception
	 */
	private static Object transfBizData(String action, IData param) throws Exception {
		// 前置操作
		getServletHandler().beforeBizData(action, param);
		// 调用数据服务
		Object obj = invokeBizData(action, param);
		// 后置操作
		getServletHandler().afterBizData(action, param, obj);
		// 返回处理值
		return getServletHandler().transfData(obj);
	}

	/**
	 * 执行数据层方法调用
	 *
	 * @param dataAction
	 * @param param
	 * @return
	 * @throws Exception
	 */
	private static Object invokeBizData(String dataAction, IData param) throws Exception {
		// When the adapter config has an entry for the current data action and its switch is off,
		// a DataMap built from the configured default is returned and no class is invoked.
		if (AdapterConfig.isExist(getDataAction()) && !AdapterConfig.isSwitch(getDataAction())) {
			return new DataMap(AdapterConfig.getDefault(getDataAction()));
		}

		String className = DataConfig.getClass(dataAction);
		String methodName = DataConfig.getMethod(dataAction);
		if (className == null || methodName == null) {
			MobileUtility.error(dataAction + "数据接口配置异常");
		}

		if (log.isDebugEnabled()) {
			log.debug("[" + dataAction + "]调用接口类:" + className + "." + methodName);
		}

		return invokeLocal(className, methodName, param);
	}

	/**
	 * Loads the class by name, takes an instance from BeanManager, and calls the named method
	 * looked up with the single parameter type IData, passing param.
	 */
	public static Object invokeLocal(String className, String methodName, IData param) throws Exception {
		// 反射调用
		Class clazz = Class.forName(className);
		return ReflectUtil.invokeMethod(clazz, BeanManager.createBean(clazz), methodName, new Object[] { param },
				new Class[] { IData.class });
	}

	/**
	 * 业务系统输出内容
	 * @param out
	 * @throws Exception
	 */
	public static void doResponse(Object out) throws Exception {
		getServletHandler().doResponse(out);
	}

	//----------------------------单例获取处理器------------------------------//
	private static IExceptionHandler exceptionHandler = null;

	/**
	 * One handler is shared by all threads: the class named by the "exceptionHandler" setting,
	 * created by reflection, or DefaultExceptionHandler when unset; the setting is read inside the
	 * lock before the second null check.
	 */
	public static IExceptionHandler getExceptionHandler() throws Exception {
		if (exceptionHandler == null) {
			synchronized (ServletManager.class) {
				String exceptionHandlerValue = MobileConfig.getValue("exceptionHandler");
				if (exceptionHandler == null) {
					if (exceptionHandlerValue == null) {
						exceptionHandler = new DefaultExceptionHandler();
					} else {
						exceptionHandler = (IExceptionHandler) ReflectUtil.newInstance(exceptionHandlerValue);
					}
				}
			}
		}
		return exceptionHandler;
	}

	private static IServletHandler servletHandler = null;

	/**
	 * Same pattern for the "servletHandler" setting; render, transfBizData and doResponse all use
	 * this instance.
	 */
	public static IServletHandler getServletHandler() throws Exception {
		if (servletHandler == null) {
			synchronized (ServletManager.class) {
				String servletHandlerValue = MobileConfig.getValue("servletHandler");
				if (servletHandler == null) {
					if (servletHandlerValue == null) {
						servletHandler = new DefaultServletHandler();
					} else {
						servletHandler = (IServletHandler) ReflectUtil.newInstance(servletHandlerValue);
					}
				}
			}

		}
		return servletHandler;

	}

	private static ISecurityHandler securityHandle = null;

	/**
	 * Unlike the two getters above, the setting is read only after the second null check, so only
	 * the thread that creates the handler reads the config.
	 */
	public static ISecurityHandler getSecurityHandle() throws Exception {
		if (securityHandle == null) {
			synchronized (ServletManager.class) {
				if (securityHandle == null) {
					String securityHandlerValue = MobileConfig.getValue("securityHandler");
					if (securityHandlerValue == null) {
						securityHandle = new DefaultSecurityHandler();
					} else {
						securityHandle = (ISecurityHandler) ReflectUtil.newInstance(securityHandlerValue);
					}
				}
			}

		}
		return securityHandle;

	}

}
