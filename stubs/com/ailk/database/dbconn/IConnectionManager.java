// Stand-in for the maker's database library (com.ailk.database), which no registry serves: written from its callers in this project.
package com.ailk.database.dbconn;

import java.sql.SQLException;

public interface IConnectionManager {

	DBConnection getConnection(String name) throws SQLException;
}
