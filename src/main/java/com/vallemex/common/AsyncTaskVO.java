/*
 * Pairs a Context with an AsyncTask that takes String parameters, reports Integer progress and
 * yields a Bitmap. clear drops both references so this holder no longer keeps them reachable.
 */
package com.vallemex.common;

import android.content.Context;
import android.graphics.Bitmap;

public class AsyncTaskVO {
	
    public android.os.AsyncTask<String, Integer, Bitmap> task = null;
    public Context ctx = null;
    
    public AsyncTaskVO(){
    	
    }

    public static AsyncTaskVO newInstance(Context ctx, android.os.AsyncTask<String, Integer, Bitmap> task){
    	AsyncTaskVO vo = new AsyncTaskVO();
    	vo.ctx = ctx;
    	vo.task = task;
    	return vo;
    }
    
    public void clear(){
    	this.ctx = null;
    	this.task = null;
    }

}
