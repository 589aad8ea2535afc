/*
 * Starts one Jetty web app that all tests in the class share, then checks what data actions
 * answer. The app is built from the shipped config plus a resKey entry, data entries on the test
 * bean and the simulated bean, a switched-off adapter, a page, a count server, a simulated result
 * file and a plugin file. Each test posts to /mobile through WebApp and reads the body. Tests only
 * read from the server and must not depend on each other's order; the server stops and its folder
 * is deleted after the last test.
 */
package com.ai.ipu.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ailk.common.data.IData;
import com.ailk.common.data.IDataset;
import com.ailk.common.data.impl.DatasetList;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Data actions through ServletEngine in Jetty: results, errors, adapters and IpuCommonBean. */
public class DataActionIT {
	/**
	 * Fully qualified names go into the class attributes as plain strings; the class must sit in
	 * WEB-INF/classes, where WebApp copies the test beans.
	 */
	private static final String BEAN = "com.ai.ipu.server.beans.TestBean";
	/**
	 * Answers from server-data-result.txt by data name, as the simObject and simList tests show.
	 */
	private static final String SIMULATED = "com.ai.ipu.server.frame.bean.SimulatedBean";
	private static WebApp app;

	@BeforeClass
	public static void start() throws Exception {
		// Arguments are path and content pairs. switchedOff is both a data entry on the failing
		// method and an adapter with switch false, so the adapter's default is expected instead of
		// the bean's error. simMissing and simMissingList have no line in the result file.
		app = new WebApp(WebApp.CLASSES + "server-config.xml", WebApp.configXml("<config name='resKey' value='87654321'/>"),
				WebApp.CLASSES + "server-data.xml", WebApp.dataXml(
				"<data name='fail' class='" + BEAN + "' method='fail'/>",
				"<data name='failHandled' class='" + BEAN + "' method='fail' errorMethod='onError'/>",
				"<data name='switchedOff' class='" + BEAN + "' method='fail'/>",
				"<data name='simObject' class='" + SIMULATED + "' method='invoke'/>",
				"<data name='simList' class='" + SIMULATED + "' method='invokes'/>",
				"<data name='simMissing' class='" + SIMULATED + "' method='invoke'/>",
				"<data name='simMissingList' class='" + SIMULATED + "' method='invokes'/>"),
				WebApp.CLASSES + "server-adapter.xml", "<adapters><adapter name='switchedOff' switch='false' default='{\"STATE\":\"closed\"}'/></adapters>",
				WebApp.CLASSES + "server-page.xml", "<pages><page name='home' template='page/home.html' data='getVersion'/></pages>",
				WebApp.CLASSES + "server-count.xml", "<servers><server name='visit' address='127.0.0.1:9999'/></servers>",
				WebApp.CLASSES + "server-data-result.txt", "simObject={\"NAME\":\"张三\"}\nsimList=[{\"ID\":1},{\"ID\":2}]\n",
				"plugin/a.txt", "plugin body");
	}

	@AfterClass
	public static void stop() throws Exception {
		app.close();
	}

	@Test
	public void beanResultCarriesResultFields() throws Exception {
		// getVersion is not among the added entries, so it comes from the shipped server-data.xml.
		IData version = app.action("getVersion", "{}");
		assertEquals("1.0", version.getString("clientVersion"));
		assertEquals("false", version.getString("isForceUpdate"));
		assertEquals("false", version.getString("productMode"));
		assertEquals("1.0", version.getString("resourceVersion"));
		// The result fields are added beside the bean's own fields; a single map counts as one
		// record.
		assertEquals("0", version.getString("X_RESULTCODE"));
		assertEquals("OK", version.getString("X_RESULTINFO"));
		assertEquals("1", version.getString("X_RECORDNUM"));
	}

	@Test
	public void datasetResultCountsRows() throws Exception {
		// simList answers a JSON array, so the raw body is parsed as a dataset; action() would
		// parse it as a map.
		IDataset rows = new DatasetList(app.post("action", "simList"));
		assertEquals(2, rows.size());
		IData first = (IData) rows.get(0);
		// Both rows are counted, and the count and result code are read from the first row.
		assertEquals("2", first.getString("X_RECORDNUM"));
		assertEquals("0", first.getString("X_RESULTCODE"));
		assertEquals("2", ((IData) rows.get(1)).getString("ID"));
	}

	@Test
	public void errorsAnswerCodeAndMessage() throws Exception {
		// An action missing from the data config answers -1, with its own name before the message.
		IData unknown = app.action("noSuchAction", "{}");
		assertEquals("-1", unknown.getString("X_RESULTCODE"));
		assertEquals("noSuchAction数据接口配置异常", unknown.getString("X_RESULTINFO"));
		IData failed = app.action("fail", "{}");
		assertEquals("-1", failed.getString("X_RESULTCODE"));
		assertEquals("业务异常", failed.getString("X_RESULTINFO"));
		// With errorMethod set, onError answers instead of the -1 error, here built from A=7 in
		// the request; the body is plain text, so post() is used.
		assertEquals("handled 7", app.post("action", "failHandled", "data", "{\"A\":\"7\"}"));
	}

	@Test
	public void switchedOffAdapterAnswersItsDefault() throws Exception {
		IData closed = app.action("switchedOff", "{}");
		assertEquals("closed", closed.getString("STATE"));
		assertEquals("0", closed.getString("X_RESULTCODE"));
	}

	@Test
	public void commonBeanActions() throws Exception {
		// The resKey config value written in start() comes back as KEY.
		assertEquals("87654321", app.action("getResKey", "{}").getString("KEY"));
		assertEquals("page/home.html", app.action("getServerPage", "{}").getString("home"));
		// count_servers is a JSON string mapping each server name to its address.
		assertEquals("{\"visit\":\"127.0.0.1:9999\"}", app.action("getCountServers", "{}").getString("count_servers"));
		// FILE_PATH is resolved under the web root, where start() wrote plugin/a.txt.
		assertEquals("plugin body", app.post("action", "dynamicPluginDownload", "data", "{\"FILE_PATH\":\"/plugin/a.txt\"}"));
		// A path that climbs out of the root with .. is refused with -1.
		IData refused = app.action("dynamicPluginDownload", "{\"FILE_PATH\":\"/../x\"}");
		assertEquals("-1", refused.getString("X_RESULTCODE"));
		assertTrue(refused.getString("X_RESULTINFO").startsWith("文件不存在"));
	}

	@Test
	public void simulatedBeanAnswersItsFile() throws Exception {
		assertEquals("张三", app.action("simObject", "{}").getString("NAME"));
		// A name with no line in the result file answers the text NULL.
		assertEquals("NULL", app.action("simMissing", "{}").getString("X_RESULTINFO"));
		IDataset empty = new DatasetList(app.post("action", "simMissingList"));
		// A missing list still answers one row, with a record count of 1.
		assertEquals("1", ((IData) empty.get(0)).getString("X_RECORDNUM"));
	}
}
