/*
 * Session contract with one accessor for the stored context data.
 */
package com.ai.ipu.server.frame.session;

import com.ai.ipu.server.frame.context.IContextData;

/**
 * 会话,存放用户的上下文数据
 */
public interface ISession {

	public IContextData getContextData();
}
