/*
 * Contract for verifying, creating and updating sessions and their sub-contexts. Sub-context
 * creation and the getters work from the session parsed by verify, so verify comes first in a
 * request.
 */
package com.ai.ipu.server.frame.session;

import com.ai.ipu.server.frame.context.IContextData;
import com.ailk.common.data.IData;

/**
 * 会话管理接口
 */
public interface ISessionManager {

	/**
	 * 校验会话, sessionId为主会话"<session>"或子上下文"<session>_<appId>",为空时不校验
	 */
	public void verify(String sessionId, IData param) throws Exception;

	/**
	 * 当前请求的会话标识
	 */
	public String getSessionId() throws Exception;

	/**
	 * 当前请求的子上下文标识,主会话时为null
	 */
	public String getAppId() throws Exception;

	/**
	 * Takes only an id and reports the result as a boolean instead of raising an error.
	 */
	public boolean checkSession(String sessionId) throws Exception;

	/**
	 * 创建会话,返回会话标识
	 */
	public String createSession(IContextData contextData) throws Exception;

	/**
	 * 在当前会话下创建子上下文,返回子上下文标识"<session>_<appId>"
	 */
	public String createSubContextData(IContextData contextData) throws Exception;

	public void updateSession(IContextData contextData) throws Exception;

	public void updateSubContextData(IContextData contextData) throws Exception;

	/**
	 * Reports a session failure, e.g. verify's timeout message.
	 */
	public void error(String message) throws Exception;
}
