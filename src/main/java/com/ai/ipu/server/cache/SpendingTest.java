/*
 * Template for a rough cost measurement. exec calls the optional pre hook, requests garbage
 * collection, and prints used, total and free heap in KB plus the free share as a percentage. It
 * then runs the subclass's run, prints the same figures again, and prints the elapsed seconds.
 */
package com.ai.ipu.server.cache;

import java.text.NumberFormat;

public abstract class SpendingTest
{
	
	private static NumberFormat nf = NumberFormat.getPercentInstance();

	/**
	 * Divisor for every KB figure; at 1 the figures stay in kilobytes.
	 */
	private static int size = 1;
	public void exec()
	{
		pre();
		System.gc();
		Runtime runtime = Runtime.getRuntime();
		long start = System.currentTimeMillis();
		long total = runtime.totalMemory();
		long free = runtime.freeMemory();
		println("运行前内存使用情况:(k)" 
					+ " 耗用:" + ((total - free) / 1024 / size) 
					+ "\t总计:" + (total / 1024 / size)
					+ "\t空闲:" + (free / 1024 / size)
					+ "\t" + nf.format((double) free / total));
		// The int returned by run is ignored.
		run();
		
		total = runtime.totalMemory();
		free = runtime.freeMemory();
		long end = System.currentTimeMillis();
		println("运行后内存使用情况:(k)" 
				+ " 耗用:" + ((total - free) / 1024 / size) 
				+ "\t总计:" + (total / 1024 / size)
				+ "\t空闲:" + (free / 1024 / size)
				+ "\t" + nf.format((double) free / total));
		
		// Elapsed milliseconds shown as seconds, e.g. 1530 ms prints 1.53.
		println("时间耗费情况(秒):" + (end - start) / 1000.0);
	}

	static void println(String s)
	{
		System.out.println(s);
	}

	protected void pre()
	{

	}

	protected abstract int run();
}
