/*
 * Test bean over the read/write DAO that DaoManager finds by class and by master and slave names.
 * insert writes a row and, when FAIL is present, throws after the write has run. query gathers a
 * full count, a page with its total, a count query, three key lookups, a miss and the system date
 * and time. global asks DaoManager for a DAO class that has a mutable static field.
 */
package com.ai.ipu.server.beans;

import com.ai.ipu.server.db.dao.DaoManager;
import com.ai.ipu.server.db.dao.impl.ReadWriteDao;
import com.ai.ipu.server.frame.bean.AbstractBean;
import com.ai.ipu.server.util.MobileServerException;
import com.ailk.common.data.IData;
import com.ailk.common.data.impl.DataMap;
import com.ailk.common.data.impl.Pagination;

/** A user's bean over the read/write-split DAO: master writes, slave reads. */
public class DaoBean extends AbstractBean {

	/** reaches the protected key lookup */
	public static class UserDao extends ReadWriteDao {
		public UserDao(String master, String slave) throws Exception {
			super(master, slave);
		}

		public IData queryByPK(IData data) throws Exception {
			// Supplies ID as the key column to the protected lookup.
			return queryByPK("T_USER", data, new String[] { "ID" });
		}
	}

	/** a mutable global: DaoManager refuses it */
	public static class GlobalDao extends ReadWriteDao {
		/**
		 * A non-final static field, the kind the class comment says DaoManager refuses.
		 */
		static int count;

		public GlobalDao(String master, String slave) throws Exception {
			super(master, slave);
		}
	}

	public IData insert(IData param) throws Exception {
		DaoManager.findDao(ReadWriteDao.class, "master", "slave").executeUpdate("INSERT INTO T_USER VALUES(:ID, :NAME)", param);
		// The exception comes only after executeUpdate has run, with the row already sent to the
		// master.
		if (param.containsKey("FAIL")) {
			throw new MobileServerException("写后失败");
		}
		return new DataMap();
	}

	public IData query(IData param) throws Exception {
		// The slave name comes from the request, so a request chooses where reads go.
		ReadWriteDao dao = DaoManager.findDao(ReadWriteDao.class, "master", param.getString("SLAVE"));
		Pagination page = new Pagination(2, 2);
		IData result = new DataMap();
		result.put("ALL", dao.queryList("SELECT * FROM T_USER", param).size());
		result.put("PAGE", dao.queryList("SELECT NAME FROM T_USER WHERE ID > :MIN ORDER BY ID", param, page));
		// TOTAL is read from the pagination only after the paged query has filled it.
		result.put("TOTAL", page.getCount());
		result.put("COUNT", dao.getCount("SELECT * FROM T_USER WHERE ID > :MIN", param));
		result.put("PK1", dao.queryByPK("T_USER", param));
		result.put("PK2", dao.queryByPK("T_USER", new String[] { "ID" }, new String[] { "3" }));
		result.put("PK3", DaoManager.findDao(UserDao.class, "master", "slave").queryByPK(new DataMap("{\"ID\":4}")));
		// No row with ID 9 is expected, so MISS shows what a lookup with no match answers.
		result.put("MISS", dao.queryByPK("T_USER", new String[] { "ID" }, new String[] { "9" }));
		result.put("DATE", dao.getSysDate());
		result.put("TIME", dao.getSysTime());
		return result;
	}

	public IData global(IData param) throws Exception {
		DaoManager.findDao(GlobalDao.class, "master", "slave");
		return new DataMap();
	}
}
