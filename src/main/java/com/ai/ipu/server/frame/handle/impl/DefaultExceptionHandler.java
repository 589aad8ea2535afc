/*
 * Turns an exception raised while serving a request into a response. For page errors, the message
 * of the innermost cause is written straight to the response. For data errors, there are two
 * paths. When the action has no configured error method, a result map with X_RECORDNUM,
 * X_RESULTCODE and X_RESULTINFO is built and its text returned. Otherwise that error method is
 * called locally with the request data, and its result is returned as text.
 */
package com.ai.ipu.server.frame.handle.impl;

import com.ai.ipu.server.config.DataConfig;
import com.ai.ipu.server.frame.handle.IExceptionHandler;
import com.ai.ipu.server.servlet.ServletManager;
import com.ai.ipu.server.util.MobileServerException;
import com.ai.ipu.server.util.MobileUtility;
import com.ailk.common.data.IData;
import com.ailk.common.data.impl.DataMap;

import java.lang.reflect.InvocationTargetException;

import org.apache.log4j.Logger;

public class DefaultExceptionHandler implements IExceptionHandler {
	protected final transient Logger log = Logger.getLogger(getClass());

	@Override
	public void pageError(Exception e, String pageAction, String data) throws Exception {
		String errInfo = MobileUtility.getBottomException(e).getMessage();
		try {
			// A failure while writing the error message is only logged, so this step never throws
			// out of pageError.
			ServletManager.doResponse(errInfo);
		} catch (Exception ex) {
			log.error(ex.getMessage(), ex);
		}
	}

	/**
	 * 将异常转成字符串，或单独处理该异常。
	 * 
	 * @param e
	 * @param dataAction
	 * @param data
	 * @return
	 * @throws Exception 自定义异常。
	 */
	@Override
	public String dataError(Exception e, String dataAction, String data) throws Exception {
		String errorMethod = DataConfig.getErrorMethod(dataAction);
		if (errorMethod == null) {
			IData outResult = new DataMap();
			outResult.put("X_RECORDNUM", "0");
			if (MobileServerException.class.isInstance(e)) {
				outResult.put("X_RESULTCODE", ((MobileServerException) e).getCode());
				outResult.put("X_RESULTINFO", MobileUtility.getBottomException(e).getMessage());
			} else if (InvocationTargetException.class.isInstance(e)) {
				Throwable throwable = ((InvocationTargetException) e).getTargetException();
				if (MobileServerException.class.isInstance(throwable)) {
					outResult.put("X_RESULTCODE", ((MobileServerException) throwable).getCode());
					outResult.put("X_RESULTINFO", MobileUtility.getBottomException(throwable).getMessage());
				} else {
					outResult.put("X_RESULTCODE", "-1");
					outResult.put("X_RESULTINFO", MobileUtility.getBottomException(throwable).getMessage());
				}
			} else {
				outResult.put("X_RESULTCODE", "-1");
				outResult.put("X_RESULTINFO", MobileUtility.getBottomException(e).getMessage());
			}
			return outResult.toString();
		} else {
			String className = DataConfig.getClass(dataAction);
			// A null data string becomes an empty map, so the error method always receives a
			// non-null parameter.
			IData param = data == null ? new DataMap() : new DataMap(data);
			Object obj = ServletManager.invokeLocal(className, errorMethod, param);
			return (obj == null ? "null" : obj.toString());
		}
	}
}
