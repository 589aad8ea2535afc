package com.ai.ipu.server.frame.session.impl;

/**
 * 默认会话管理器
 *
 */
public class DefaultSessionManager extends AbstractSessionManager {

}
