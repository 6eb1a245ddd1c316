/*
 * Shared entry point for downloads: startDownload checks the current status and the external
 * storage, then starts a DownloadWorker thread, or posts 300013 with E93002 when it cannot. The
 * url, connection, stream and status fields are package-visible so the worker can fill and close
 * them. cancelDownload only sets status to cancelled for the worker loop to notice. Only one
 * download runs at a time, because status stays running until the worker's finally block sets it
 * back to idle.
 */
package com.zalmemex.lookietalkie.lsmp.client;

import android.os.Bundle;
import android.os.Environment;
import android.os.Message;

import com.zalmemex.lookietalkie.lsmp.client.old.util.LogWrapper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class FileDownloader {
    private static FileDownloader instance;
    
    URL url = null;
    HttpURLConnection connection = null;
    FileOutputStream outputStream = null;
    InputStream inputStream = null;
    
    int status = statusIdle;
    
    public static int statusIdle = 1;
    private static int statusRunning = 2;
    public static int statusCancelled = 3;
    
    /**
     * These codes only reach the local dnStatus and the debug log; each one fails the idle check
     * and leads to E93002.
     */
    private static int errorNoStorage = 11;
    private static int errorNotWritable = 12;
    private static int errorLowSpace = 13;

	public static FileDownloader getInstance() {
		if (instance == null) {
			instance = new FileDownloader();
		}

		return instance;
	}
	
	/**
	 * Splits at the last slash, so the path must contain one or substring throws; it creates the
	 * directory if needed and, while a file of that name exists, inserts _1 before the extension,
	 * e.g. dir/a.txt becomes dir/a_1.txt, then dir/a_1_1.txt.
	 */
	public static File createUniqueFile(String filePath) {
        int index = filePath.lastIndexOf("/");
        String pathname = filePath.substring(0, index);  
        String filename = filePath.substring(index + 1, filePath.length());
        
        File basePath = new File(pathname);
        
        if (!basePath.exists() || !basePath.isDirectory())
            basePath.mkdirs();
        
        File file = new File(basePath.getAbsolutePath() + "/" + filename);
        
        while (file.exists() &&file.isFile()) {
            String ext = "";
    
            if (file.getName().indexOf(".") >= 0) {
                String[] tmp = file.getName().split("[.]");
                ext = tmp[tmp.length - 1];
            }
            String filenameWithoutExt = file.getName().indexOf(".") >= 0 ? file.getName().substring(0, file.getName().lastIndexOf(".")) : file.getName();
             
            file = new File(basePath.getAbsolutePath() + "/" + filenameWithoutExt + "_1." + ext);
        }
        
        return file;
    }
	
	public final void startDownload(final int fileCategoryId, final String OTP, final String filePath, final String fileTransferId,
									final String additionalInfo1, final String additionalInfo2, final String additionalInfo3) {
		
		Bundle extras = new Bundle();
		extras.putInt("fileCategoryId", fileCategoryId);
		extras.putString("fileTransferId", fileTransferId);
		
		int dnStatus = status;
		
		// While a download runs the storage checks are skipped and dnStatus stays running, so a
		// second request is refused; a pending cancelled status is refused the same way.
		if (status != statusRunning) {
			
			String state = Environment.getExternalStorageState();
			
			if (!Environment.MEDIA_MOUNTED.equals(state)) {
				dnStatus = errorNoStorage;
			} else {
				File file = Environment.getExternalStorageDirectory();
			
				if (!file.canWrite()) {
					dnStatus = errorNotWritable;
				} else if (file.getFreeSpace() < 10000) {
					dnStatus = errorLowSpace;
				} else {
					dnStatus = status;
				}
			}
		}
		
		if (dnStatus == statusIdle) {
			// Status is set to running before the thread starts, so a call arriving meanwhile is
			// refused.
			status = statusRunning;
			
			Thread thread = new Thread(new DownloadWorker(this, extras, fileCategoryId, OTP, additionalInfo1, additionalInfo2, additionalInfo3, filePath));
			thread.start();
		} else {
			if (LogWrapper.isDebugEnabled())
				LogWrapper.debug(this.getClass().getSimpleName(), "dnStatus is not available : " + dnStatus);
			
			if (LSMPClient.getInstance().getMessageHandler() != null) {
				Message msg = Message.obtain();
				msg.what = 300013;
				msg.obj = "E93002";
				msg.setData(extras);
				LSMPClient.getInstance().getMessageHandler().sendMessage(msg);
			}
		}
	}
	
	public final void cancelDownload() {
		
		if (LogWrapper.isDebugEnabled()) {
			LogWrapper.debug(this.getClass().getSimpleName(), "cancelDownLoad useDnStatus : " + status);
		}
		
		// When idle there is nothing to cancel; otherwise the worker sees cancelled after its
		// current chunk and reports 300014.
		if (status == statusIdle) {
			return;
		}
		
		status = statusCancelled;
	}
}
