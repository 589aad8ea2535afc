/*
 * Gets the data cache manager instance that ServletEngine registered, upgrades the named data's
 * version, then reads it back.
 */
package com.ai.ipu.server.beans;

import com.ai.ipu.server.frame.bean.AbstractBean;
import com.ai.ipu.server.frame.data.IDataCacheManager;
import com.ai.ipu.server.frame.data.impl.AbstractDataCacheManager;
import com.ailk.common.data.IData;
import com.ailk.common.data.impl.DataMap;

/** Upgrades a data's version through the data cache manager that ServletEngine registered. */
public class DataVersionBean extends AbstractBean {

	public IData upgrade(IData param) throws Exception {
		IDataCacheManager manager = AbstractDataCacheManager.getInstance();
		IData result = new DataMap();
		// UPGRADED is the value upgradeDataVersion returns; VERSION is read afterwards. Both are
		// stored as strings.
		result.put("UPGRADED", manager.upgradeDataVersion(param.getString("NAME")).toString());
		result.put("VERSION", manager.getDataVersion(param.getString("NAME")).toString());
		return result;
	}
}
