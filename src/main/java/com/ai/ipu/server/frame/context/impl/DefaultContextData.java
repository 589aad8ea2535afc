package com.ai.ipu.server.frame.context.impl;

import com.ai.ipu.server.frame.context.IContextData;
import com.ailk.common.data.IData;
import com.ailk.common.data.impl.DataMap;

import java.io.Serializable;

/**
 * 默认 用户上下文存储器
 *
 */
public class DefaultContextData implements IContextData, Serializable {

    /**
     * 序列号
     */
    private static final long serialVersionUID = -5586872951008027439L;

    /**
     * 用户数据存放的地方
     */
    protected IData contextData = new DataMap();

    /**
     * 是否脏数据
     */
    protected boolean isDirty;

    /**
     * 返回用户数据
     *
     * @return IData 用户数据
     */
    @Override
    public IData getData() {
        return contextData;
    }

    /**
     * 设置用户数据
     *
     * @param contextData 用户数据
     */
    @Override
    public void setData(IData contextData) {
        // Replacing the data marks it dirty so holders know it has changed.
        this.contextData = contextData;
        setDirty(true);
    }

    /**
     * 设置 key对应value
     *
     * @param key
     * @param value
     */
    @Override
    public void put(String key, Object value) {
        // Each put marks the data dirty; only setDirty(false) clears it.
        contextData.put(key, value);
        setDirty(true);
    }

    /**
     * 返回key对应value
     *
     * @param key
     */
    @Override
    public Object get(String key) {
        // Reads never change the dirty flag.
        return contextData.get(key);
    }

    /**
     * 是否脏
     *
     * @return boolean
     */
    @Override
    public boolean isDirty() {
        return isDirty;
    }

    /**
     * 设置脏数据
     *
     * @param isDirty
     */
    @Override
    public void setDirty(final boolean isDirty) {
        this.isDirty = isDirty;
    }

}
