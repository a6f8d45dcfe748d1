/*
 * Tracks open activities in two bounded queues, a main one and a temp one, that exclude each
 * other: adding to one finishes and empties the other. Each queue keeps at most 20 entries, and
 * when a 21st arrives the oldest is taken and finished. The capacity of 21 leaves room for that
 * brief overflow, so add never hits a full queue. Every method is synchronized on the class, so a
 * size check and the take that follows it are not interleaved with other calls.
 */
package com.vallemex.common;

import android.app.Activity;

import java.util.concurrent.LinkedBlockingQueue;

public class ActivityManager {
	
	static final String CNAME = ActivityManager.class.getSimpleName();
	
    // Main Queue
    final static int size = 20;
	final static int max = size + 1;
	static LinkedBlockingQueue<Activity> queue = new LinkedBlockingQueue<Activity>(max);
    
    public static synchronized void add(Activity activity){
    	if(activity != null){
    		if(temp.size() > 0){
    			clearTemp();
    		}
    		queue.add(activity);
    		if(queue.size() > size){
    			try { queue.take().finish(); } catch (Exception e) {}
    		}
    	}
    }
    
    public static synchronized Activity peek(){
    	// The head is the oldest activity added, not the most recent.
    	return queue.size() > 0 ? queue.peek() :null;
    }
    
    public static synchronized void remove(){
    	if(queue.size() > 0){
    		// Finishes the head activity but leaves it in the queue; only a later take removes it.
    		queue.peek().finish();
    	}
    }
    
    public static synchronized boolean isRoot(Activity activity){
    	try {
	    	if(activity != null){
	    		// The root is the oldest activity still queued, compared by reference.
	    		if(activity == queue.peek()){
	    			return true;
	    		}
	    	}
    	} catch (Exception e) {
    		
    	}
    	return false;
    }
    
    public static synchronized void setRoot() throws InterruptedException{
    	// Finishes and removes all but the oldest entry, which is left as the root.
    	while(queue.size() > 1){
    		queue.take().finish();
    	}
    }
    
    public static synchronized void clear(){
    	try {
	    	while(queue.size() > 0){
	    		queue.take().finish();
	    	}
    	} catch (Exception e) {
    		
    	}
    }
    
    // Temp Queue
    static LinkedBlockingQueue<Activity> temp = new LinkedBlockingQueue<Activity>(max);
    
    public static synchronized void addTemp(Activity activity){
    	if(activity != null){
    		if(queue.size() > 0){
    			clear();
    		}
    		temp.add(activity);
    		if(temp.size() > size){
    			try { temp.take().finish(); } catch (Exception e) {}
    		}
    	}
    }
    
    public static synchronized void clearTemp(){
    	if(temp.size() == 0){
    		return;
    	}
    	try {
	    	while(temp.size() > 0){
	    		temp.take().finish();
	    	}
    	} catch (Exception e) {
    		
    	}
    }
    
}
