/*
 * Implements common service calls that each take an IData parameter: the resource key from the
 * security handle, app version flags from MobileConfig, a file download confined to the server
 * base path, the page map, the count-server map and a new sub-context id for a live session. Only
 * dynamicPluginDownload reads its parameter, taking FILE_PATH from it and returning a stream
 * rather than IData.
 */
package com.ai.ipu.server.frame.bean;

import com.ai.ipu.server.config.CountServerConfig;
import com.ai.ipu.server.config.MobileConfig;
import com.ai.ipu.server.config.PageConfig;
import com.ai.ipu.server.frame.context.impl.DefaultContextData;
import com.ai.ipu.server.frame.session.ISessionManager;
import com.ai.ipu.server.frame.session.impl.AbstractSessionManager;
import com.ai.ipu.server.servlet.ServletManager;
import com.ai.ipu.server.util.MobileUtility;
import com.ai.ipu.server.util.ServletUtil;
import com.ailk.common.data.IData;
import com.ailk.common.data.impl.DataMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Bean定义公共方法扩展
 */
public class IpuCommonBean extends AbstractBean {

    /**
     * 获取资源文件的授权Key,用于资源文件加密方式
     *
     * @param param
     * @return 授权KEY
     * @throws Exception
     */
    public IData getResKey(final IData param) throws Exception {
        IData key = new DataMap();
        key.put("KEY", ServletManager.getSecurityHandle().getResKey());
        return key;
    }

    /**
     * 获取版本信息
     *
     * @param param
     * @throws Exception
     */
    public IData getVersion(final IData param) throws Exception {

        IData version = new DataMap();

        // app当前版本信息
        String clientVersion = MobileConfig.getValue("clientVersion", "1.0");
        // Each value is a string from MobileConfig, with the second argument used as the fallback,
        // e.g. clientVersion falls back to "1.0", productMode to "false" and resourceVersion to an
        // empty string.
        version.put("clientVersion", clientVersion);

        // app是否强制更新
        String isForceUpdate = MobileConfig.getValue("isForceUpdate", "true");
        version.put("isForceUpdate", isForceUpdate);

        // app是否处于实际工作状态
        String productMode = MobileConfig.getValue("productMode", "false");
        version.put("productMode", productMode);

        // 当前运行资源版本号
        String resourceVersion = MobileConfig.getValue("resourceVersion", "");
        version.put("resourceVersion", resourceVersion);

        return version;
    }

    /**
     * 插件动态下载
     *
     * @param param
     * @return 输入流
     * @throws Exception
     */
    public InputStream dynamicPluginDownload(final IData param) throws Exception {

        String filePath = param.getString("FILE_PATH");

        String basePath = ServletUtil.getServerBasicPath(ServletManager.getRequest());
        filePath = basePath + filePath;

        // FILE_PATH is joined to the base path by plain concatenation, and canonicalizing then
        // resolves any .. segments and symbolic links, so the check below compares real locations.
        File file = new File(filePath).getCanonicalFile();

        // Both sides are canonical here, and the request is refused when the file lies outside the
        // base or is not a regular file, such as a directory or a missing path.
        if (!isUnderDirectory(new File(basePath).getCanonicalFile(), file) || !file.isFile()) {
            MobileUtility.error("文件不存在:" + filePath);
        }

        // The caller owns the returned stream and has to close it.
        return new FileInputStream(file);
    }

    /**
     * 判断文件是否位于指定目录之下
     *
     * @param baseDir 规范化后的目录
     * @param file 规范化后的文件
     * @return 是否位于目录之下
     */
    private static boolean isUnderDirectory(File baseDir, File file) {
        String base = baseDir.getPath();
        // The trailing separator keeps a sibling that shares the prefix from matching: with base
        // /srv/app, the file /srv/app2/x would otherwise pass because its path starts with
        // /srv/app.
        if (!base.endsWith(File.separator)) {
            base = base + File.separator;
        }
        // The base directory itself never matches, because its own path lacks the trailing
        // separator.
        return file.getPath().startsWith(base);
    }

    /**
     * 获取服务器端上页面映射关系
     *
     * @param param
     * @return 页面名字和对应URL配置
     * @throws Exception
     */
    public IData getServerPage(final IData param) throws Exception {

        IData result = new DataMap();

        // Copies each key and value of the configured page map into a new DataMap, giving page
        // names mapped to their URL settings.
        Map<String, ?> pageMap = PageConfig.getPageMap();
        Set<String> keySet = pageMap.keySet();
        Iterator<String> iterator = keySet.iterator();
        while (iterator.hasNext()) {
            String key = iterator.next();
            Object value = pageMap.get(key);
            result.put(key, value);
        }

        return result;
    }

    /**
     * 获取计数服务器配置
     *
     * @param param
     * @return count_servers对应计数服务器配置
     * @throws Exception
     */
    public IData getCountServers(final IData param) throws Exception {
        IData result = new DataMap();
        Map<String, Object> countMap = CountServerConfig.getCountServerMap();
        // The whole count-server map is nested under the single key count_servers rather than
        // spread into the result.
        result.put("count_servers", countMap);
        return result;
    }

    /**
     * 子返回上下文
     *
     * @param param
     * @return 子返回上下文对应IContextData
     * @throws Exception
     */
    public IData createSubContextData(final IData param) throws Exception {

        IData result = new DataMap();
        ISessionManager sessionManager = AbstractSessionManager.getInstance();
        String sessionId = sessionManager.getSessionId();
        String subContextId = "";

        // A sub-context is only created for a session that passes checkSession; it starts from an
        // empty DefaultContextData, and the id returned is the one the session manager assigns.
        if (sessionManager.checkSession(sessionId)) {
            // 使用默认上下文数据
            subContextId = sessionManager.createSubContextData(new DefaultContextData());
        }
        else {
            sessionManager.error("登陆超时,请重新登录");
        }

        // SUB_CONTEXT_ID is the empty string unless a sub-context was created above.
        result.put("SUB_CONTEXT_ID", subContextId);
        return result;
    }

}
