// Stand-in for the maker's database library (com.ailk.database), which no registry serves: written from its callers in this project.
package com.ailk.database.dbconn;

import java.sql.Connection;
import java.sql.SQLException;

import org.apache.commons.dbcp2.DelegatingConnection;

public class DBConnection extends DelegatingConnection<Connection> {

	public DBConnection(Connection conn) {
		super(conn);
	}

	/**
	 * Becomes the query timeout of every statement created afterwards; DelegatingConnection applies
	 * its default query timeout in each createStatement, prepareStatement and prepareCall.
	 */
	public void setStmtTimeout(int seconds) {
		setDefaultQueryTimeout(seconds);
	}

	/** Does nothing once closed. */
	@Override
	public void commit() throws SQLException {
		if (!isClosed()) {
			super.commit();
		}
	}

	/** Does nothing once closed. */
	@Override
	public void rollback() throws SQLException {
		if (!isClosed()) {
			super.rollback();
		}
	}
}
