/*
 * Queues tasks for DAsyncTask's pool executor and submits them from one consumer thread started at
 * class load. put pushes onto the front of a bounded deque and drops the back item when full; the
 * consumer takes from the front, so the newest queued task runs next.
 */
package com.vallemex.android.lib.asynctask;

import android.util.Log;

import java.util.NoSuchElementException;
import java.util.concurrent.LinkedBlockingDeque;

public class AsyncTaskDispatcher {

	static boolean 													DEBUG = true;
	
	/**
	 * Pausing starts only above this value, so with 4 an active count of 4 still submits one more
	 * task.
	 */
	static int 												MAX_RUNNING_THREAD = 4;
	
	static LinkedBlockingDeque<AsyncTaskItem>			queue;
	
	static int 														MAX_SIZE = 48;
	
	static {
		queue = new LinkedBlockingDeque<AsyncTaskItem>(MAX_SIZE);
		new Thread(new Consumer("1")).start();
	}


	// Producer
	public synchronized static void put(AsyncTaskItem item) throws NoSuchElementException {
		
		if(item == null) return;

		if(queue == null){
			queue = new LinkedBlockingDeque<AsyncTaskItem>(MAX_SIZE);
		}
		

		// When full, the oldest waiting item is removed without ever being run, making room for
		// addFirst.
		if(queue.size() >= MAX_SIZE){
			AsyncTaskItem item1 = queue.removeLast();
		}
	
		queue.addFirst(item);
	}
	
	// Consumer
	public static class Consumer implements Runnable {

		private String name = "";
		
		final Object lock = new Object();
		
		public Consumer(String name) {
			this.name = name;
		}

		@Override
		public void run() {
			
			while(true){
				synchronized (lock) {
					try {
						int threadCount = DAsyncTask.POOL_EXECUTOR.getActiveCount();
						
						if(DEBUG) Log.w("net.sjava.asynctask", name + " - active thread count : " + threadCount);
						
						if(threadCount > MAX_RUNNING_THREAD){
							// Nothing here notifies lock, so this acts as a 100 ms pause before
							// the count is checked again.
							lock.wait(100);
						}else{
							AsyncTaskItem qItem = queue.takeFirst();
							if(qItem!=null){
								qItem.task.executeOnExecutor(DAsyncTask.POOL_EXECUTOR, qItem.strArray);
							}
						}
					} catch (Exception e) {
						if(DEBUG) Log.e("net.sjava.asynctask", String.valueOf(e.getMessage()));
					}
				}
			}
		}
	}
	
}
