/*
 * Splits database access between two named connections. Reads such as counts, primary-key lookups,
 * list queries and the database clock go to the slave connection, while the connection name and
 * base connection reported to BaseDAO are the master's. Both connections are fetched afresh from
 * the current context through AbstractContextManager on each call rather than held by the DAO. The
 * constructor validates and stores the two names before any query can run.
 */
package com.ai.ipu.server.db.dao.impl;

import com.ai.ipu.server.frame.context.IContext;
import com.ai.ipu.server.frame.context.IContextData;
import com.ai.ipu.server.frame.context.impl.AbstractContextManager;
import com.ailk.common.data.IData;
import com.ailk.common.data.IDataset;
import com.ailk.common.data.impl.Pagination;
import com.ailk.database.dbconn.DBConnection;
import com.ailk.database.statement.Parameter;

import java.sql.Timestamp;

public class ReadWriteDao extends BaseDAO {

	private String masterConnName;
	private String slaveConnName;

	public ReadWriteDao(String masterConnName, String slaveConnName)
			throws Exception {
		init(masterConnName, slaveConnName);
	}

	@Override
	public boolean getReleaseConnWithSelect() {
		return true;
	}

	/**
	 * Accepts exactly two names, master first and then slave; null, one or three names fail the
	 * length check, and an empty slave as in {"m", ""} fails the later check. Fields are assigned
	 * only after both checks pass, so a rejected call leaves earlier names in place.
	 */
	@Override
	public void init(String... connNames) {
		if (connNames == null || connNames.length != 2) {
			throw new IllegalArgumentException("主从数据库连接名异常!");
		}
		String masterConnName = connNames[0];
		String slaveConnName = connNames[1];

		if (null == masterConnName || masterConnName.length() <= 0)
			throw new IllegalArgumentException("主数据库连接名不能为空!");

		if (null == slaveConnName || slaveConnName.length() <= 0)
			throw new IllegalArgumentException("从数据库连接名不能为空!");

		this.masterConnName = masterConnName;
		this.slaveConnName = slaveConnName;
	}

	@Override
	protected String getConnName() {
		return masterConnName;
	}

	@SuppressWarnings("unchecked")
	@Override
	protected DBConnection getDataBaseConnection() throws Exception {
		IContext<IContextData> context = AbstractContextManager.getInstance()
				.getContext();
		return context.getDBConn(masterConnName);
	}

	@SuppressWarnings("unchecked")
	protected DBConnection getSlaveDataBaseConnection() throws Exception {
		IContext<IContextData> context = AbstractContextManager.getInstance()
				.getContext();
		return context.getDBConn(slaveConnName);
	}

	@SuppressWarnings("unchecked")
	@Override
	protected void destroyDataBaseConnection() throws Exception {
		IContext<IContextData> context = AbstractContextManager.getInstance()
				.getContext();
		DBConnection conn = context.getDBConn(slaveConnName);
		
		if (conn != null)
			context.close(slaveConnName);
	}

	/* =============================从数据库操作============================= */

	@Override
	public String getSysDate() throws Exception {
		// Each read method in this section fetches the slave connection and hands it to the
		// connection-taking overload inherited from BaseDAO.
		return getSysDate(getSlaveDataBaseConnection());
	}

	@Override
	public String getSysTime() throws Exception {
		return getSysTime(getSlaveDataBaseConnection());
	}

	@Override
	public Timestamp getCurrentTime() throws Exception {
		return getCurrentTime(getSlaveDataBaseConnection());
	}

	@Override
	public int getCount(String sql) throws Exception {
		return getCount(getSlaveDataBaseConnection(), sql);
	}

	@Override
	public int getCount(String sql, Parameter param) throws Exception {
		return getCount(getSlaveDataBaseConnection(), sql, param);
	}

	@Override
	public int getCount(String sql, IData param) throws Exception {
		return getCount(getSlaveDataBaseConnection(), sql, param);
	}

	@Override
	public IData queryByPK(String table_name, IData data) throws Exception {
		return queryByPK(getSlaveDataBaseConnection(), table_name, data);
	}

	@Override
	public IData queryByPK(String table_name, String[] keys, String[] values)
			throws Exception {
		return queryByPK(getSlaveDataBaseConnection(), table_name, keys,
				values);
	}

	@Override
	protected IData queryByPK(String table_name, IData data, String[] keys)
			throws Exception {
		return queryByPK(getSlaveDataBaseConnection(), table_name, data,
				keys);
	}

	@Override
	protected IDataset queryList(String sql, Parameter param,
			Pagination pagination) throws Exception {
		return queryList(getSlaveDataBaseConnection(), sql, param,
				pagination);
	}

	/**
	 * Overloads without a Pagination delegate to the four-argument form with the fixed value 1000
	 * in place of a page.
	 */
	@Override
	protected IDataset queryList(String sql, Parameter param) throws Exception {
		return queryList(getSlaveDataBaseConnection(), sql, param, 1000);
	}

	@Override
	public IDataset queryList(String sql, IData param, Pagination pagination)
			throws Exception {
		return queryList(getSlaveDataBaseConnection(), sql, param,
				pagination);
	}

	@Override
	public IDataset queryList(String sql, IData param) throws Exception {
		return queryList(getSlaveDataBaseConnection(), sql, param, 1000);
	}
}
