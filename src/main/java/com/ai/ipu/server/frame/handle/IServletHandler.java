package com.ai.ipu.server.frame.handle;

import com.ai.ipu.server.engine.ITemplateEngine;
import com.ailk.common.data.IData;

/**
 * Hooks a servlet calls around a business action: preparing the result, choosing a template engine
 * and writing the response.
 */
public interface IServletHandler {
	/**
	 * 对结果数据进行预处理
	 */
	public Object transfData(Object obj) throws Exception;

	/**
	 * 根据engineType={mustable:beetl:velocity}返回不同类型的模板引擎
	 * 
	 * @param engineType
	 * @param templateFile
	 * @return
	 */
	public ITemplateEngine getTemplateEngine(String engineType, String templateFile) throws Exception;

	/**
	 * 对结果数据out进行输出
	 * 
	 * @param out
	 */
	public void doResponse(Object out) throws Exception;

	/**
	 * 在业务动作之前
	 * 
	 * @param action
	 * @param param
	 * @throws Exception
	 */
	public void beforeBizData(String action, IData param) throws Exception;

	/**
	 * 在业务动作之后
	 * 
	 * @param action
	 * @param param
	 * @throws Exception
	 */
	public void afterBizData(String action, IData param, Object obj) throws Exception;
}
