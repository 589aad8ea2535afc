package com.ai.ipu.server.frame.context;

import com.ailk.common.data.IData;

/**
 * 接口数据存储
 *
 */

public interface IContextData {

    /**
     * 返回数据
     *
     * @return 数据
     */
    public IData getData();

    /**
     * 设置数据
     *
     * @param data 设置的数据
     */
    public void setData(IData data);

    /**
     * 设置属性值
     *
     * @param key
     * @param value
     */
    public void put(String key, Object value);

    /**
     * 返回key对应value值
     *
     * @param key
     * @return key对应value值
     */
    public Object get(String key);

    /**
     * 是否脏
     *
     * @return 是否脏
     */
    public boolean isDirty();

    /**
     * 设置脏
     *
     * @param isDirty
     */
    public void setDirty(boolean isDirty);
}
