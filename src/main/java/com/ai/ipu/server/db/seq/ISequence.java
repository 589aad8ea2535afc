/*
 * Sequence source returning the next value as a string, optionally on a named connection.
 */
package com.ai.ipu.server.db.seq;

public interface ISequence {

	// 获取patten(序列名)对应的序列下一个值
	public String getNextval(String seqName) throws Exception;

	// 获取patten(序列名)对应的序列下一个值
	public String getNextval(String connName, String seqName) throws Exception;

}
