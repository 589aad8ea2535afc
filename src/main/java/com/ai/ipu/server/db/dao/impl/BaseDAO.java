/*
 * Provides the shared query layer for DAOs: subclasses supply and destroy a DBConnection, and the
 * protected overloads run counts, primary-key lookups, paged and unpaged lists, time queries and
 * updates through prepared statements. Each overload without a connection argument takes one from
 * getDataBaseConnection and delegates. bind rewrites named-parameter SQL into positional form,
 * prepare binds the values in order, and query turns rows into DataMap objects. After reads,
 * release drops the connection only when getReleaseConnWithSelect returns true; executeUpdate
 * never calls it.
 */
package com.ai.ipu.server.db.dao.impl;

import com.ai.ipu.server.db.dao.IBaseDao;
import com.ailk.common.data.IData;
import com.ailk.common.data.IDataset;
import com.ailk.common.data.impl.DataMap;
import com.ailk.common.data.impl.DatasetList;
import com.ailk.common.data.impl.Pagination;
import com.ailk.database.dbconn.DBConnection;
import com.ailk.database.statement.Parameter;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * DAO基类. 查询结果的列名为大写; IData参数以":NAME"标记, Parameter参数按"?"顺序绑定
 */
public abstract class BaseDAO implements IBaseDao {

	/**
	 * Captures the word after a colon, e.g. ":USER_ID," yields USER_ID.
	 */
	private static final Pattern NAMED_PARAM = Pattern.compile(":(\\w+)");

	private static final String CURRENT_TIME_SQL = "SELECT CURRENT_TIMESTAMP";

	/**
	 * 每次通过DaoManager获取时调用
	 */
	@Override
	public void init() {
	}

	public abstract void init(String... connNames);

	protected abstract String getConnName();

	/**
	 * Supplies the connection for every overload that takes no DBConnection argument.
	 */
	protected abstract DBConnection getDataBaseConnection() throws Exception;

	/**
	 * Called by release after a read when getReleaseConnWithSelect returns true.
	 */
	protected abstract void destroyDataBaseConnection() throws Exception;

	/**
	 * 为true时每次查询结束后释放连接
	 */
	public boolean getReleaseConnWithSelect() {
		// Subclasses override this to drop the connection after each read; with false the
		// connection is left as it is.
		return false;
	}

	/* =============================指定连接的查询============================= */

	protected String getSysDate(DBConnection conn) throws Exception {
		// Formats the database's current timestamp, not the JVM clock; a new SimpleDateFormat per
		// call avoids sharing that class, which is not thread-safe.
		return new SimpleDateFormat("yyyy-MM-dd").format(getCurrentTime(conn));
	}

	protected String getSysTime(DBConnection conn) throws Exception {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(getCurrentTime(conn));
	}

	protected Timestamp getCurrentTime(DBConnection conn) throws Exception {
		try {
			// No placeholders, so an empty Parameter; the finally releases even when the query
			// throws.
			return value(conn, CURRENT_TIME_SQL, new Parameter(), Timestamp.class);
		} finally {
			release();
		}
	}

	protected int getCount(DBConnection conn, String sql) throws Exception {
		return getCount(conn, sql, new Parameter());
	}

	protected int getCount(DBConnection conn, String sql, Parameter param) throws Exception {
		try {
			return count(conn, sql, param);
		} finally {
			release();
		}
	}

	protected int getCount(DBConnection conn, String sql, IData param) throws Exception {
		// bind fills values while it rewrites the SQL, so each call needs its own empty Parameter.
		Parameter values = new Parameter();
		return getCount(conn, bind(sql, param, values), values);
	}

	/**
	 * 按表的主键查询,主键列取自数据库元数据
	 */
	protected IData queryByPK(DBConnection conn, String table_name, IData data) throws Exception {
		List<String> keys = new ArrayList<String>();
		// Null catalog and schema search all of them, and the table name is matched as given; a
		// table without a primary key gives no keys and an unfiltered SELECT whose first row is
		// returned.
		ResultSet rs = conn.getMetaData().getPrimaryKeys(null, null, table_name);
		try {
			while (rs.next()) {
				keys.add(rs.getString("COLUMN_NAME"));
			}
		} finally {
			rs.close();
		}
		return queryByPK(conn, table_name, data, keys.toArray(new String[keys.size()]));
	}

	protected IData queryByPK(DBConnection conn, String table_name, String[] keys, String[] values)
			throws Exception {
		IData data = new DataMap();
		// keys and values pair by index: extra values are ignored, and fewer values than keys
		// throw ArrayIndexOutOfBoundsException.
		for (int i = 0; i < keys.length; i++) {
			data.put(keys[i], values[i]);
		}
		return queryByPK(conn, table_name, data, keys);
	}

	protected IData queryByPK(DBConnection conn, String table_name, IData data, String[] keys) throws Exception {
		StringBuilder sql = new StringBuilder("SELECT * FROM ").append(table_name);
		Parameter param = new Parameter();
		for (int i = 0; i < keys.length; i++) {
			// E.g. keys ID and TYPE on table T give "SELECT * FROM T WHERE ID = ? AND TYPE = ?".
			sql.append(i == 0 ? " WHERE " : " AND ").append(keys[i]).append(" = ?");
			// A key absent from data binds null, and "= null" matches no row, so the result is
			// null.
			param.add(data.get(keys[i]));
		}
		// offset 0 and max 1 read only the first matching row, and fetchSize 0 keeps the driver
		// default.
		IDataset rows = query(conn, sql.toString(), param, 0, 1, 0);
		return rows.isEmpty() ? null : (IData) rows.get(0);
	}

	/**
	 * 分页查询, 总记录数写入pagination
	 */
	protected IDataset queryList(DBConnection conn, String sql, Parameter param, Pagination pagination)
			throws Exception {
		pagination.setCount(count(conn, sql, param));
		// Pages are 1-based: current 3 with size 10 gives offset 20 and returns rows 21 to 30.
		// Current 0 gives offset -10, and the row loop then reads nothing; size 0 gives max 0 and
		// returns every row.
		return query(conn, sql, param, (pagination.getCurrent() - 1) * pagination.getPageSize(),
				pagination.getPageSize(), 0);
	}

	protected IDataset queryList(DBConnection conn, String sql, Parameter param, int fetchSize) throws Exception {
		// max 0 returns all rows; a fetchSize of 0 or less leaves the driver's fetch size
		// unchanged.
		return query(conn, sql, param, 0, 0, fetchSize);
	}

	protected IDataset queryList(DBConnection conn, String sql, IData param, Pagination pagination)
			throws Exception {
		Parameter values = new Parameter();
		return queryList(conn, bind(sql, param, values), values, pagination);
	}

	protected IDataset queryList(DBConnection conn, String sql, IData param, int fetchSize) throws Exception {
		Parameter values = new Parameter();
		return queryList(conn, bind(sql, param, values), values, fetchSize);
	}

	/* =============================默认连接的操作============================= */

	public String getSysDate() throws Exception {
		return getSysDate(getDataBaseConnection());
	}

	public String getSysTime() throws Exception {
		return getSysTime(getDataBaseConnection());
	}

	public Timestamp getCurrentTime() throws Exception {
		return getCurrentTime(getDataBaseConnection());
	}

	public int getCount(String sql) throws Exception {
		return getCount(getDataBaseConnection(), sql);
	}

	public int getCount(String sql, Parameter param) throws Exception {
		return getCount(getDataBaseConnection(), sql, param);
	}

	public int getCount(String sql, IData param) throws Exception {
		return getCount(getDataBaseConnection(), sql, param);
	}

	public IData queryByPK(String table_name, IData data) throws Exception {
		return queryByPK(getDataBaseConnection(), table_name, data);
	}

	public IData queryByPK(String table_name, String[] keys, String[] values) throws Exception {
		return queryByPK(getDataBaseConnection(), table_name, keys, values);
	}

	protected IData queryByPK(String table_name, IData data, String[] keys) throws Exception {
		return queryByPK(getDataBaseConnection(), table_name, data, keys);
	}

	protected IDataset queryList(String sql, Parameter param, Pagination pagination) throws Exception {
		return queryList(getDataBaseConnection(), sql, param, pagination);
	}

	protected IDataset queryList(String sql, Parameter param) throws Exception {
		return queryList(getDataBaseConnection(), sql, param, 0);
	}

	public IDataset queryList(String sql, IData param, Pagination pagination) throws Exception {
		return queryList(getDataBaseConnection(), sql, param, pagination);
	}

	public IDataset queryList(String sql, IData param) throws Exception {
		return queryList(getDataBaseConnection(), sql, param, 0);
	}

	/**
	 * 执行insert/update/delete, 事务由上下文统一提交
	 */
	public int executeUpdate(String sql, IData param) throws Exception {
		Parameter values = new Parameter();
		// Unlike reads, this never calls release, so the connection is not dropped before it is
		// committed; the statement is closed even when execution fails.
		PreparedStatement stmt = prepare(getDataBaseConnection(), bind(sql, param, values), values);
		try {
			return stmt.executeUpdate();
		} finally {
			stmt.close();
		}
	}

	/* =============================内部实现============================= */

	/**
	 * 将":NAME"标记替换为"?", 并按顺序取出IData中的值
	 */
	private static String bind(String sql, IData data, Parameter values) {
		Matcher matcher = NAMED_PARAM.matcher(sql);
		while (matcher.find()) {
			// E.g. "UPDATE T SET NAME = :NAME WHERE ID = :ID" adds the NAME value then the ID
			// value. A name used twice is added twice, and a missing name adds null.
			values.add(data.get(matcher.group(1)));
		}
		// replaceAll resets the matcher, so the rewrite covers every match the loop found.
		return matcher.replaceAll("?");
	}

	private static PreparedStatement prepare(DBConnection conn, String sql, Parameter param) throws Exception {
		PreparedStatement stmt = conn.prepareStatement(sql);
		for (int i = 0; i < param.size(); i++) {
			// JDBC parameter indexes are 1-based, hence i + 1.
			stmt.setObject(i + 1, param.get(i));
		}
		return stmt;
	}

	private static int count(DBConnection conn, String sql, Parameter param) throws Exception {
		return value(conn, "SELECT COUNT(*) FROM (" + sql + ") T_COUNT", param, Long.class).intValue();
	}

	private static <T> T value(DBConnection conn, String sql, Parameter param, Class<T> type) throws Exception {
		PreparedStatement stmt = prepare(conn, sql, param);
		try {
			ResultSet rs = stmt.executeQuery();
			// The queries sent here, a count and the current timestamp, each return one row, so
			// the result of next is not checked.
			rs.next();
			// Relies on the driver converting the column to the requested class, e.g. COUNT(*) to
			// Long.
			return rs.getObject(1, type);
		} finally {
			stmt.close();
		}
	}

	/**
	 * 跳过offset行后读取至多max行(max为0时读取全部)
	 */
	private IDataset query(DBConnection conn, String sql, Parameter param, int offset, int max, int fetchSize)
			throws Exception {
		PreparedStatement stmt = prepare(conn, sql, param);
		try {
			if (fetchSize > 0) {
				stmt.setFetchSize(fetchSize);
			}
			ResultSet rs = stmt.executeQuery();
			ResultSetMetaData meta = rs.getMetaData();
			IDataset rows = new DatasetList();
			// Rows are counted from 0, and the loop stops once row reaches offset + max. With
			// offset 20 and max 10, rows 0 to 19 are skipped and rows 20 to 29 kept; skipped rows
			// are still fetched.
			for (int row = 0; rs.next() && (max == 0 || row < offset + max); row++) {
				if (row < offset) {
					continue;
				}
				IData data = new DataMap();
				for (int i = 1; i <= meta.getColumnCount(); i++) {
					// Keys are upper-cased labels, so an alias cnt appears as CNT; two columns
					// with the same label keep the later value.
					data.put(meta.getColumnLabel(i).toUpperCase(), rs.getObject(i));
				}
				rows.add(data);
			}
			return rows;
		} finally {
			stmt.close();
			// Runs after the statement closes, even when the query throws.
			release();
		}
	}

	private void release() throws Exception {
		// A failure in destroyDataBaseConnection thrown from a finally block replaces any
		// exception already in flight.
		if (getReleaseConnWithSelect()) {
			destroyDataBaseConnection();
		}
	}
}
