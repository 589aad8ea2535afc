// Stand-in for the maker's common library (com.ailk.common), which no registry serves: written from its callers in this project.
package com.ailk.common.data.impl;

/**
 * One page of a query: its size, the current page (1-based), and the total row count, which the
 * DAO sets.
 */
public class Pagination {
	private int pageSize;
	private int current;
	private int count;

	public Pagination(int pageSize, int current) {
		this.pageSize = pageSize;
		this.current = current;
	}

	public int getPageSize() {
		return pageSize;
	}

	public int getCurrent() {
		return current;
	}

	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}
}
