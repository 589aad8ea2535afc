/*
 * Contract for DAOs built by DaoManager, which calls init() on every lookup.
 */
package com.ai.ipu.server.db.dao;

public interface IBaseDao {

	public void init();
}
