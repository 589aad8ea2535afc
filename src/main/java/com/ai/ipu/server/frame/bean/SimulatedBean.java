/*
 * Answers service calls with canned data. A classpath properties file maps each data action name
 * to stored text; it is loaded once when the class initializes, using the encoding from
 * MobileConfig. invoke then turns the entry for the current data action into a single record, and
 * invokes turns it into a list.
 */
package com.ai.ipu.server.frame.bean;

import com.ai.ipu.server.config.MobileConfig;
import com.ai.ipu.server.servlet.ServletManager;
import com.ailk.common.data.IData;
import com.ailk.common.data.IDataset;
import com.ailk.common.data.impl.DataMap;
import com.ailk.common.data.impl.DatasetList;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * 模拟实现一个Bean,根据接口返回指定数据,方便接口测通
 */
public class SimulatedBean {

    /**
     * LOG
     */
    protected final static Logger log = Logger.getLogger(SimulatedBean.class);

    /**
     * 结果存储
     */
    private final static Properties result = new Properties();

    /**
     * 结果路径
     */
    private final static String path = "server-data-result.txt";

    static {
        try {
            // If the resource cannot be opened or read, the table stays empty and every lookup
            // falls back to the defaults in invoke and invokes.
            InputStream inputStream = SimulatedBean.class.getClassLoader().getResourceAsStream(path);
            String encode = MobileConfig.getValue("encode");
            BufferedReader bf = new BufferedReader(new InputStreamReader(inputStream, encode));
            result.load(bf);
        }
        catch (Exception e) {
        }
    }

    /**
     * 模拟单条逻辑调用
     *
     * @param param
     * @return 返回结果
     * @throws Exception
     */
    public IData invoke(IData param) throws Exception {

        // A request with no data action yields null rather than an empty record.
        if (ServletManager.getDataAction() == null) {
            return null;
        }
        return new DataMap(result.getProperty(ServletManager.getDataAction(), "{}"));
    }

    /**
     * 模拟多条逻辑调用
     *
     * @param param
     * @return 返回结果
     * @throws Exception
     */
    public IDataset invokes(IData param) throws Exception {

        if (ServletManager.getDataAction() == null) {
            return null;
        }
        // An action without an entry gives a list built from "[]", just as invoke falls back to
        // "{}".
        return new DatasetList(result.getProperty(ServletManager.getDataAction(), "[]"));
    }
}
