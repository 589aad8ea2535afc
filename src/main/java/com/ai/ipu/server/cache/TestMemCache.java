/*
 * Manual driver that reads KEY0 and KEY1 from group session_cache every two seconds, without end.
 * Other helpers write and read the same keys through a cluster of session_cache1 and
 * session_cache2, and testSpending times that cluster read through SpendingTest. Only testMemcache
 * is reached from main.
 */
package com.ai.ipu.server.cache;

import com.ai.ipu.server.cache.intf.IMemCache;

class TestMemCache {
    public static void main(String[] args) {
        int counter = 2;
        while(true) {
			testMemcache(counter);
            try {
                // An interrupt is printed and the loop carries on; only stopping the process ends
                // it.
                Thread.sleep(2000L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    static void testSpending() {
        new SpendingTest() {
            @Override
            protected int run() {
                int counter = 2;
                testCluster(counter);
                return counter;
            }
        }.exec();
    }

    static void testMemcache(int counter) {
        IMemCache cache = MemCacheFactory.getCache("session_cache");
        for (int i = 0; i < counter; i++) {
            System.out.println(cache.get("KEY" + i));
        }
    }

    static void initCluster(int counter) {
        IMemCache cache = MemCacheFactory.getCluster("session_cache1", "session_cache2");
        for (int i = 0; i < counter; i++) {
            // A cluster set writes the value to both groups.
            cache.set("KEY" + i, i);
        }
    }

    static void testCluster(int counter) {
        IMemCache cache = MemCacheFactory.getCluster("session_cache1", "session_cache2");
        for (int i = 0; i < counter; i++) {
            System.out.println(cache.get("KEY" + i));
        }
    }
}
