package com.ai.ipu.server.beans;

import com.ai.ipu.server.frame.bean.AbstractBean;
import com.ai.ipu.server.frame.context.IContextData;
import com.ai.ipu.server.frame.context.impl.DefaultContextData;
import com.ai.ipu.server.frame.session.impl.AbstractSessionManager;
import com.ai.ipu.server.util.MobileServerException;
import com.ailk.common.data.IData;
import com.ailk.common.data.impl.DataMap;

/** A user's own bean, mapped to actions by each test's server-data.xml. */
public class TestBean extends AbstractBean {

	public IData echo(IData param) {
		return param;
	}

	public IData fail(IData param) {
		// Always throws, so this action never returns a result.
		throw new MobileServerException("业务异常");
	}

	public String onError(IData param) {
		return "handled " + param.getString("A");
	}

	/** a login: creates the session that later requests name by SESSION_ID */
	public IData login(IData param) throws Exception {
		IContextData contextData = new DefaultContextData();
		contextData.put("USER_NAME", param.getString("USER_NAME"));
		IData result = new DataMap();
		result.put("SESSION_ID", AbstractSessionManager.getInstance().createSession(contextData));
		return result;
	}

	/** what this request sees of its context data */
	public IData context(IData param) throws Exception {
		IContextData contextData = getContextData();
		// Null context data gives an empty map; otherwise a new map is built from the data's
		// string form, so changes to the result leave the context untouched.
		return contextData == null ? new DataMap() : new DataMap(contextData.getData().toString());
	}

	public IData put(IData param) throws Exception {
		// Without context data for this request, getContextData gives null here and this line
		// throws NullPointerException.
		getContextData().put("VALUE", param.getString("VALUE"));
		return new DataMap();
	}
}
