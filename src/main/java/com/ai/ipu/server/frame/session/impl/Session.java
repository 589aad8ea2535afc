/*
 * Serializable holder for one context, stored per session id in the session cache; serialising it
 * also needs the context to be serializable.
 */
package com.ai.ipu.server.frame.session.impl;

import com.ai.ipu.server.frame.context.IContextData;
import com.ai.ipu.server.frame.session.ISession;

import java.io.Serializable;

/**
 * 默认会话,缓存在session_cache中
 */
public class Session implements ISession, Serializable {
	private static final long serialVersionUID = 1L;

	private IContextData contextData;

	public Session(IContextData contextData) {
		this.contextData = contextData;
	}

	@Override
	public IContextData getContextData() {
		return contextData;
	}
}
