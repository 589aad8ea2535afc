// Stand-in for the maker's database library (com.ailk.database), which no registry serves: written from its callers in this project.
package com.ailk.database;

import com.ailk.common.BaseException;

public class DBException extends BaseException {

	public DBException(String message) {
		super(message);
	}
}
