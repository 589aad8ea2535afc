/*
 * Creates two H2 file databases, master and slave, each with a T_USER table, seeds master with one
 * row and slave with four, and starts a web app whose database.properties points at them and whose
 * actions run DaoBean. The tests check which database each operation touched through action
 * responses and direct JDBC reads.
 */
package com.ai.ipu.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ailk.common.data.IData;
import com.ailk.common.data.IDataset;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** ReadWriteDao from a bean: statements on the master, committed with the action; reads on the slave. */
public class DaoIT {
	private static final String BEAN = "com.ai.ipu.server.beans.DaoBean";
	private static File dir;
	private static WebApp app;

	@BeforeClass
	public static void start() throws Exception {
		// A fresh temporary directory per run, so the H2 files start empty; stop deletes it.
		dir = Files.createTempDirectory("dao").toFile();
		String props = "";
		for (String db : new String[] { "master", "slave" }) {
			sql(db, "CREATE TABLE T_USER(ID INT PRIMARY KEY, NAME VARCHAR(20))");
			// Adds url, user and password keys per database, e.g. master.url, master.user and an
			// empty master.password.
			props += db + ".url=" + url(db) + "\n" + db + ".user=sa\n" + db + ".password=\n";
		}
		sql("master", "INSERT INTO T_USER VALUES(9, 'm')");
		// Different seed rows tell the databases apart: names reads m from master and abcd from
		// slave.
		sql("slave", "INSERT INTO T_USER VALUES(1, 'a'), (2, 'b'), (3, 'c'), (4, 'd')");
		app = new WebApp(WebApp.CLASSES + "database.properties", props,
				WebApp.CLASSES + "server-data.xml", WebApp.dataXml(
						"<data name='insert' class='" + BEAN + "' method='insert'/>",
						"<data name='query' class='" + BEAN + "' method='query'/>",
						"<data name='global' class='" + BEAN + "' method='global'/>"));
	}

	@AfterClass
	public static void stop() throws Exception {
		app.close();
		WebApp.delete(dir.toPath());
	}

	private static String url(String db) {
		return "jdbc:h2:file:" + new File(dir, db);
	}

	private static void sql(String db, String sql) throws Exception {
		try (Connection conn = DriverManager.getConnection(url(db), "sa", "")) {
			conn.createStatement().execute(sql);
		}
	}

	private static String names(String db) throws Exception {
		String names = "";
		try (Connection conn = DriverManager.getConnection(url(db), "sa", "")) {
			// Concatenates names in ID order, e.g. master reads mx after the first insert.
			ResultSet rs = conn.createStatement().executeQuery("SELECT NAME FROM T_USER ORDER BY ID");
			while (rs.next()) {
				names += rs.getString(1);
			}
		}
		return names;
	}

	@Test
	public void statementsCommitOnMasterWithTheAction() throws Exception {
		// X_RESULTCODE 0 marks success, and the row 10, x reaches master.
		assertEquals("0", app.action("insert", "{\"ID\":10,\"NAME\":\"x\"}").getString("X_RESULTCODE"));
		// FAIL makes the bean fail after writing; row 11 is then absent from master, so the write
		// was rolled back with the action.
		IData failed = app.action("insert", "{\"ID\":11,\"NAME\":\"y\",\"FAIL\":1}");
		assertEquals("写后失败", failed.getString("X_RESULTINFO"));
		assertEquals("mx", names("master"));
		// Writes never reach the slave.
		assertEquals("abcd", names("slave"));
	}

	@Test
	public void readsAnswerTheSlave() throws Exception {
		// Every expected value comes from the slave's rows a to d and never from master's m.
		IData result = app.action("query", "{\"SLAVE\":\"slave\",\"MIN\":1,\"ID\":2}");
		assertEquals("4", result.getString("ALL"));
		IDataset page = (IDataset) result.get("PAGE");
		assertEquals(1, page.size());
		assertEquals("d", ((IData) page.get(0)).getString("NAME"));
		assertEquals("3", result.getString("TOTAL"));
		assertEquals("3", result.getString("COUNT"));
		assertEquals("b", ((IData) result.get("PK1")).getString("NAME"));
		assertEquals("c", ((IData) result.get("PK2")).getString("NAME"));
		assertEquals("d", ((IData) result.get("PK3")).getString("NAME"));
		assertNull(result.get("MISS"));
		// The patterns match BaseDAO's yyyy-MM-dd and yyyy-MM-dd HH:mm:ss formats, and TIME must
		// start with DATE's day.
		assertTrue(result.getString("DATE").matches("\\d{4}-\\d\\d-\\d\\d"));
		assertTrue(result.getString("TIME").matches(result.getString("DATE") + " \\d\\d:\\d\\d:\\d\\d"));
	}

	@Test
	public void findDaoRefusesEmptySlaveAndMutableGlobal() throws Exception {
		// An empty slave connection name and a bean with a changeable global field are both
		// refused, with the reason in X_RESULTINFO.
		assertEquals("从数据库连接名不能为空!", app.action("query", "{\"SLAVE\":\"\"}").getString("X_RESULTINFO"));
		assertEquals(BEAN + "$GlobalDao存在可修改全局变量,无法被实例化", app.action("global", "{}").getString("X_RESULTINFO"));
	}
}
