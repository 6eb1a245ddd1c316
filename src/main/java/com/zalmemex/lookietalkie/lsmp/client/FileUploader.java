/*
 * Shared entry point for uploads, built like FileDownloader: startUpload checks that external
 * storage is mounted and that status is idle, stores the path and starts a FileUploadTask thread,
 * otherwise it posts 300003 with E93001. The task gets this instance, whose package-visible
 * connection, stream, boundary, filePath and status fields it can use. cancelUpload only sets
 * status to cancelled.
 */
package com.zalmemex.lookietalkie.lsmp.client;

import android.os.Bundle;
import android.os.Environment;
import android.os.Message;

import com.zalmemex.lookietalkie.lsmp.client.old.util.LogWrapper;

import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class FileUploader {
    private static FileUploader instance;
    
    URL url = null;
    HttpURLConnection connection = null;
    String boundary = "example_boundary";
    String filePath = "";
    
    DataOutputStream outputStream = null;
    FileInputStream inputStream = null;
    
    int status = statusIdle;
    
    public static int statusIdle = 1;
    private static int statusRunning = 2;
    public static int statusCancelled = 3;
    
    private static int errorNoStorage = 11;
    
	private FileUploader() {
		
	}

	public static FileUploader getInstance() {
		if (instance == null) {
			instance = new FileUploader();
		}

		return instance;
	}
	
    public final void startUpload(final int fileCategoryId, final String OTP, final String filePath, final String fileTransferId,
    							 final String additionalInfo1, final String additionalInfo2, final String additionalInfo3) {
        
        Bundle extras = new Bundle();
        extras.putInt("fileCategoryId", fileCategoryId);
        extras.putString("fileTransferId", fileTransferId);
        
        int upStatus = status;
        
        // Only a mounted-storage check is made here, with no writability or space check; a running
        // or cancelled status also fails with E93001.
        if (status != statusRunning) {
              
        	String state = Environment.getExternalStorageState();
        	
        	if (!Environment.MEDIA_MOUNTED.equals(state)) {
        		upStatus = errorNoStorage;
        	} else {
        		upStatus = status;
        	}
        }
        
        if (upStatus == statusIdle) {
        	// The path is stored on the instance rather than passed to the task, so it must be set
        	// before the thread starts.
        	this.filePath = filePath;
        	this.status = statusRunning;
        	
        	Thread thread = new Thread(new FileUploadTask(this, extras, fileCategoryId, OTP, additionalInfo1, additionalInfo2, additionalInfo3));
        	thread.start();
        }
        else {
            if (LogWrapper.isDebugEnabled())
                LogWrapper.debug(this.getClass().getSimpleName(), "startUpload upStatus is not available : " + upStatus);
            
            if (LSMPClient.getInstance().getMessageHandler() != null) {
			    Message msg = Message.obtain();
				msg.what = 300003;
				msg.obj = "E93001";
				msg.setData(extras);
				LSMPClient.getInstance().getMessageHandler().sendMessage(msg);
			}
        }
    }
    
    public final void cancelUpload() {
    	
        if (LogWrapper.isDebugEnabled())
            LogWrapper.debug(this.getClass().getSimpleName(), "cancelUpload useUpStatus : " + status);
        
        // Idle means no upload is in progress, so the status is left unchanged.
        if (status == statusIdle) {
        	return;
        }
        
        status = statusCancelled;
    }
}
