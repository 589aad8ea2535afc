/*
 * Default servlet hooks. transfData fills in the standard result fields on a business result, and
 * getTemplateEngine picks a template engine by name. doResponse writes the result to the HTTP
 * response, either by streaming an InputStream or by writing its text. The text is encrypted when
 * the current data action is marked for encryption. The response and the data action are read from
 * ServletManager. The before and after business hooks do nothing here.
 */
package com.ai.ipu.server.frame.handle.impl;

import com.ai.ipu.server.config.DataConfig;
import com.ai.ipu.server.engine.ITemplateEngine;
import com.ai.ipu.server.engine.impl.BeetlTemplateEngine;
import com.ai.ipu.server.engine.impl.MustacheTemplateEngine;
import com.ai.ipu.server.engine.impl.VelocityTemplateEngine;
import com.ai.ipu.server.frame.handle.IServletHandler;
import com.ai.ipu.server.servlet.ServletManager;
import com.ai.ipu.server.util.MobileUtility;
import com.ailk.common.data.IData;
import com.ailk.common.data.IDataset;
import com.ailk.common.data.impl.DataMap;

import java.io.InputStream;
import java.io.OutputStream;

import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public class DefaultServletHandler implements IServletHandler {
	protected final transient Logger log = Logger.getLogger(getClass());

	private static final String X_RECORDNUM = "X_RECORDNUM";
	private static final String X_RESULTCODE = "X_RESULTCODE";
	private static final String X_RESULTINFO = "X_RESULTINFO";
	private static final String SUCCESS_CODE = "0";

	/**
	 * 对结果数据进行预处理，补充返回码、返回信息和记录数
	 * 
	 * @param obj
	 * @return
	 * @throws Exception
	 */
	@Override
	public Object transfData(Object obj) throws Exception {
		// A null result becomes an empty map, which then gets code 0, info NULL and record count
		// 0.
		if (obj == null) {
			obj = new DataMap();
		}
		if (IData.class.isInstance(obj)) {
			IData data = (IData) obj;
			// Fields already present are kept and only missing ones are filled. An empty map gets
			// NULL and 0; a non-empty map gets OK and 1.
			String msg = data.isEmpty() ? "NULL" : "OK";
			int count = data.isEmpty() ? 0 : 1;
			if (data.get(X_RESULTCODE) == null) {
				data.put(X_RESULTCODE, SUCCESS_CODE);
			}
			if (data.get(X_RESULTINFO) == null) {
				data.put(X_RESULTINFO, msg);
			}
			if (data.get(X_RECORDNUM) == null) {
				data.put(X_RECORDNUM, count);
			}
		} else if (IDataset.class.isInstance(obj)) {
			IDataset dataset = (IDataset) obj;
			// An empty dataset gets one empty row to carry the result fields, so its count then
			// reads 1.
			if (0 == dataset.size()) {
				dataset.add(new DataMap());
			}
			IData data = (IData) dataset.get(0);
			if (data.get(X_RESULTCODE) == null) {
				data.put(X_RESULTCODE, SUCCESS_CODE);
			}
			if (data.get(X_RESULTINFO) == null) {
				data.put(X_RESULTINFO, "OK");
			}
			if (data.get(X_RECORDNUM) == null) {
				data.put(X_RECORDNUM, dataset.size());
			}
		}
		return obj;
	}

	/**
	 * 根据模板引擎类型生成模板引擎
	 */
	public ITemplateEngine getTemplateEngine(String engineType, String templateFile) throws Exception {
		ITemplateEngine templateEngine = null;
		// Types are matched exactly and case-sensitively; for example, mustable selects the
		// Mustache engine. Any other type is passed to MobileUtility.error, and null is returned
		// if that call returns.
		if ("mustable".equals(engineType)) {
			templateEngine = new MustacheTemplateEngine(templateFile);
		} else if ("beetl".equals(engineType)) {
			templateEngine = new BeetlTemplateEngine(templateFile);
		} else if ("velocity".equals(engineType)) {
			templateEngine = new VelocityTemplateEngine(templateFile);
		} else {
			MobileUtility.error("没有匹配的模板引擎");
		}
		return templateEngine;
	}

	/**
	 * 进行返回结果的输出。
	 * 
	 * @param out
	 * @throws Exception 自定义异常。
	 */
	@Override
	public void doResponse(Object out) throws Exception {
		if (InputStream.class.isInstance(out)) {
			InputStream in = (InputStream) out;
			OutputStream os = null;
			try {
				int length = 0;
				byte[] buf = new byte[1024];
				os = ServletManager.getResponse().getOutputStream();
				// Copies in 1024-byte chunks until read returns -1. Both streams are closed in
				// finally, even if copying fails.
				while ((length = in.read(buf)) != -1) {
					os.write(buf, 0, length);
				}
				os.flush();
			} catch (Exception e) {
				MobileUtility.error("下载文件失败!", e);
			} finally {
				if (in != null) {
					in.close();
				}
				if (os != null) {
					os.close();
				}
			}
		} else {
			String outstr = out == null ? null : out.toString();
			HttpServletResponse response = ServletManager.getResponse();
			String dataAction = ServletManager.getDataAction();
			if (outstr != null) {
				// Only non-null text for actions that DataConfig marks as encrypted goes through
				// the security handler's responseEncrypt.
				if (DataConfig.isEncrypt(dataAction)) {
					if (log.isDebugEnabled()) {
						log.debug(">>> doResponse plaintext: " + outstr);
					}
					outstr = ServletManager.getSecurityHandle().responseEncrypt(outstr);
				}
			} else {
				// A null result is sent as the text null.
				outstr = "null";
			}
			response.setHeader("content-type", "text/html; charset=" + ServletManager.encode);
			// The length counts bytes in ServletManager.encode, not characters. It is computed
			// after encryption, so it matches the text actually printed.
			response.setHeader("Content-Length", outstr.getBytes(ServletManager.encode).length + "");
			if (log.isDebugEnabled()) {
				log.debug(">>> doResponse outstr: " + outstr);
			}
			response.getWriter().print(outstr);
			response.getWriter().flush();
		}
	}

	@Override
	public void beforeBizData(String action, IData param) throws Exception {

	}

	@Override
	public void afterBizData(String action, IData param, Object obj) throws Exception {

	}
}
