// Stand-in for the maker's common library (com.ailk.common), which no registry serves: written from its callers in this project.
package com.ailk.common.data.impl;

import com.ailk.common.data.IDataset;

import java.util.ArrayList;

public class DatasetList extends ArrayList<Object> implements IDataset {

	public DatasetList() {
	}

	/** Reads a JSON array; null or an empty string gives an empty list. */
	public DatasetList(String json) {
		if (json != null && json.length() > 0) {
			Json.fill(this, Json.parse(json));
		}
	}

	@Override
	public String toString() {
		return Json.write(this);
	}
}
