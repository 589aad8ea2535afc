/*
 * Declares how versions of named data sets are kept as BigDecimal values: the whole version map
 * can be read or saved, and one name's version can be read, stored or raised.
 */
package com.ai.ipu.server.frame.data;

import com.ailk.common.data.IData;

import java.math.BigDecimal;
import java.util.Map;

public interface IDataCacheManager {
    /**
     * 获取所有的数据在内存中的版本信息
     * 
     * @return
     * @throws Exception
     */
    public Map<String, BigDecimal> getDataVersions() throws Exception;

    /**
     * 保存所有数据的版本信息
     * 
     * @param versions
     * @throws Exception
     */
    public void saveDataVersions(IData versions) throws Exception;

    /**
     * Returns the new version after raising the stored one.
     */
    public BigDecimal upgradeDataVersion(String dataName) throws Exception;

    public BigDecimal getDataVersion(String dataName);

    public void saveDataVersion(String dataName, BigDecimal version) throws Exception;
}
