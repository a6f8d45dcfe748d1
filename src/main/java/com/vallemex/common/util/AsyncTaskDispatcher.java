/*
 * Buffers AsyncTasks in a bounded deque and feeds them to a shared executor from two background
 * consumer threads that start when the class loads. put pushes each task onto the head, and when
 * 48 are already waiting it first drops the tail entry, so the oldest waiting task is lost.
 * Consumers take from the head, so the newest task runs first, and they hold back while the
 * AsyncTask pool is busy.
 */
package com.vallemex.common.util;

import android.os.AsyncTask;
import android.util.Log;

import com.vallemex.common.AsyncTaskVO;
import com.vallemex.common.Constants;

import java.util.ArrayList;
import java.util.NoSuchElementException;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;

public class AsyncTaskDispatcher {

	static String CNAME = AsyncTaskDispatcher.class.getSimpleName();

	static int MAX_SIZE = 48;
	/**
	 * Capacity 48; put drops an entry before adding once this size is reached.
	 */
	static LinkedBlockingDeque<AsyncTaskVO> queue = new LinkedBlockingDeque<AsyncTaskVO>(
			MAX_SIZE);

	static ArrayList<Thread> consumers = new ArrayList<>(3);

	static {
		consumers.add(new Thread(new Consumer("1")));
		consumers.add(new Thread(new Consumer("2")));

		consumers.get(0).start();
		consumers.get(1).start();

	}

	synchronized public static void put(AsyncTaskVO e) {
		if (e == null)
			return;
		else {
			if (queue == null) {
				queue = new LinkedBlockingDeque<AsyncTaskVO>(MAX_SIZE);
			}
			try {
				// 큐가 가득 차면 가장 오래된 항목을 제거
				if (queue.size() >= MAX_SIZE) {
					AsyncTaskVO vo = queue.removeLast();
				}
				queue.addFirst(e);
			} catch (NoSuchElementException e1) {
			}
		}
	}

	public static class Consumer implements Runnable{
		private String name="";
		
		final Object lock = new Object();
		
		public Consumer(String name) {
			this.name=name;
		}

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		public void run() {
			while (true) {
				synchronized (lock) {
					try {
						if(((ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR).getActiveCount() > 8 ) {
							// With more than 8 active AsyncTask threads the consumer pauses 200 ms
							// and checks again; the lock belongs to this consumer alone, so this
							// is a timed pause, not a handoff.
							lock.wait(200);
						}else {
							// Blocks while the deque is empty.
							AsyncTaskVO taskVo = queue.takeFirst();
							if (taskVo != null) 
					        { 
					            if ( taskVo.ctx != null && taskVo.task != null) 
					            { 
					                if ( !NetworkUtil.isAvailable(taskVo.ctx) ) 
					                { 
					                	// Without a network every task still waiting is discarded,
					                	// but the one just taken still runs.
					                	queue.clear();
					                } 
					                taskVo.task.executeOnExecutor(Constants.EXECUTOR, ""); 
					            } 
					        }
						}
					} catch (Exception e1) {
						// Errors are logged and the loop continues, so one failing task does not
						// stop the consumer.
						Log.e(CNAME, "Consumer " + name + " failed to dispatch task", e1);
					}
				}
			}
		}
	}
}
