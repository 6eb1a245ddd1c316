/*
 * Runs one file download on a background thread started by FileDownloader.startDownload, and
 * reports each stage to the LSMPClient message handler with the caller's extras Bundle attached.
 * It posts 300010 on start, 300011 with a percentage in arg2 after each chunk read, 300012 with a
 * map of the request values on success, 300013 with an error code on failure and 300014 when
 * cancelled. The connection, streams and status live in fields of the owning FileDownloader, so a
 * cancelDownload call reaches this loop through owner.status. The finally block closes those
 * resources and sets the owner back to idle.
 */
package com.zalmemex.lookietalkie.lsmp.client;

import android.os.Bundle;
import android.os.Message;

import com.zalmemex.lookietalkie.lsmp.client.old.util.LogWrapper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

final class DownloadWorker implements Runnable {
	/**
	 * Shared downloader whose url, connection, stream and status fields this worker fills, polls
	 * and closes.
	 */
	private FileDownloader owner;
	private final Bundle extras;
	private final int categoryId;
	private final String otp;
	private final String filePathNm;
	/**
	 * Each additional info value is sent URL-encoded in the query and echoed raw in the success
	 * map; a null value goes out as the text null because of String.valueOf.
	 */
	private final String additionalInfo1;
	private final String additionalInfo2;
	private final String additionalInfo3;
	
	 /**
	  * filePathNm comes last, after the three additional info values, so callers must pass the
	  * target path in that position.
	  */
	 DownloadWorker(FileDownloader owner, Bundle extras, int categoryId, String otp, String additionalInfo1, String additionalInfo2, String additionalInfo3, String filePathNm) {
		this.owner = owner;
		this.extras = extras;
		this.categoryId = categoryId;
		this.otp = otp;
		this.additionalInfo1 = additionalInfo1;
		this.additionalInfo2 = additionalInfo2;
		this.additionalInfo3 = additionalInfo3;
		this.filePathNm = filePathNm;
	}
	
    @Override
    public final void run() {
    	// Declared outside both try blocks so the finally block can log them even after a failure;
    	// responsecode stays 0 if no response arrived.
    	StringBuilder responseBody = new StringBuilder();
    	int responsecode = 0;
        	
        try {
            File file = null;
            
            try {
                
            	// The start notice goes out before any network work, so a listener sees 300010
            	// even when the connection then fails.
            	if (LSMPClient.getInstance().getMessageHandler() != null) {
	            	Message msg = Message.obtain();
					msg.what = 300010;
					msg.setData(this.extras);
					LSMPClient.getInstance().getMessageHandler().sendMessage(msg);
	            }

		        // sessionId and userId
		        String sessionId = LSMPClient.getInstance().getSessionId();
		        String userId = LSMPClient.getInstance().getUserId();
		        
		        // query string
		        StringBuffer queryStr = new StringBuffer().append("?cmd=downloadFile")
		        					         .append("&sessionId=" + sessionId)
		        					         .append("&userId=" + userId)
		        					         .append("&fileCategoryId=" + this.categoryId)
		        					         .append("&OTP=" + URLEncoder.encode(String.valueOf(this.otp), "UTF-8"))
		        					         .append("&additionalInfo1=" + URLEncoder.encode(String.valueOf(this.additionalInfo1), "UTF-8"))
				        					 .append("&additionalInfo2=" + URLEncoder.encode(String.valueOf(this.additionalInfo2), "UTF-8"))
				        					 .append("&additionalInfo3=" + URLEncoder.encode(String.valueOf(this.additionalInfo3), "UTF-8"));
    	
                // Every request value travels in the query string of the file server URL;
                // sessionId, userId and the category id are appended as they are, the rest
                // URL-encoded as UTF-8.
                owner.url  = new URL(LSMPClient.getInstance().getFileServerUrl() + queryStr.toString());
                owner.connection = (HttpURLConnection) owner.url.openConnection();
                // Uses 2048-byte chunked streaming with 10-second connect and read timeouts; a
                // timeout raises an exception that ends in the 300013 E93004 report.
                owner.connection.setChunkedStreamingMode(2048);
                owner.connection.setConnectTimeout(10000);
                owner.connection.setDoInput(true);
                owner.connection.setDoOutput(true);
                owner.connection.setUseCaches(false);
                owner.connection.setReadTimeout(10000);
                owner.connection.setRequestMethod("POST");
                owner.connection.setRequestProperty("Connection", "close");
                owner.connection.connect();
                // getResponseCode sends the request and waits for the status line; only 200 and
                // 412 are handled, any other code throws into the catch block.
                responsecode = owner.connection.getResponseCode();
                
                if (HttpURLConnection.HTTP_OK == responsecode) {
                    // createUniqueFile picks a name that is not an existing file, so an earlier
                    // download is not overwritten.
                    file = FileDownloader.createUniqueFile(this.filePathNm);
                    file.getAbsolutePath();
                    
                    owner.outputStream = new FileOutputStream(file);
                    owner.inputStream = owner.connection.getInputStream();
                
                    int totalDownloaded = 0;
                    int downloaded;
                    
                    // This is -1 when the server sends no length, and the reported percentage is
                    // then 0.
                    int filesize = owner.connection.getContentLength();
                    
                    // Reads in 512 KiB chunks; a read may return fewer bytes, and each read that
                    // returns data produces one progress message.
                    byte[] buf = new byte[524288];
                    
                    while ((downloaded = owner.inputStream.read(buf)) > 0) {
                        owner.outputStream.write(buf, 0, downloaded);
                        totalDownloaded += downloaded;
                        
                        // For example, 300000 of 1200000 bytes gives arg2 = 30000000 / 1200000 =
                        // 25.
                        if (LSMPClient.getInstance().getMessageHandler() != null) {
                        Message msg = Message.obtain();
        				msg.what = 300011;
        				// computed in long so large files do not overflow the percentage
        				msg.arg2 = filesize > 0 ? (int) (((long) totalDownloaded * 100) / filesize) : 0;
        				msg.setData(this.extras);
        				LSMPClient.getInstance().getMessageHandler().sendMessage(msg);
                        }
        				 
        				// Cancellation is checked once per chunk, after its progress message; the
        				// throw sends control to the catch block, which deletes the file and posts
        				// 300014.
        				if (owner.status == FileDownloader.statusCancelled) {
        					throw new Exception("cancel downloading Exception");
        				}
                    }
                
                	// The success map echoes the request values back, with the category id as text
                	// and the info values under reqAdditionalInfo keys.
                	Map<String,String> retData = new HashMap<String, String>();
                	retData.put("fileCategoryId", String.valueOf(this.categoryId));
                	retData.put("reqAdditionalInfo1", this.additionalInfo1);
                	retData.put("reqAdditionalInfo2", this.additionalInfo2);
                	retData.put("reqAdditionalInfo3", this.additionalInfo3);
                	
                	if (LSMPClient.getInstance().getMessageHandler() != null) {
    	            	Message msg = Message.obtain();
    					msg.what = 300012;
    					msg.obj = retData;
    					msg.setData(this.extras);
    					LSMPClient.getInstance().getMessageHandler().sendMessage(msg);
    	            }
                    
                } else if (HttpURLConnection.HTTP_PRECON_FAILED == responsecode) {
                    // A 412 carries its details in the error stream as a query-style body, which
                    // is read fully and then parsed by EventDispatcher.parseQuery.
                    owner.inputStream = owner.connection.getErrorStream();
                    
                    BufferedReader in = new BufferedReader(new InputStreamReader(owner.inputStream));
                    String tempLine;
                    
                    while ((tempLine = in.readLine()) != null) {
                    	responseBody.append(tempLine + '\n');
                    }

                    in.close();
                    
                    // E93004 is kept when the error body is empty.
                    String errCode = "E93004";
                    	
                    if (responseBody.toString().length() > 0) {
	                	Map resMsgMap = EventDispatcher.parseQuery(responseBody.toString());
	                    // This is null when a non-empty body has no errorCode; EventDispatcher then
	                    // reports "E93004".
	                    errCode = (String) resMsgMap.get("errorCode");
	                }
                    	
                    Message msg = Message.obtain();
    				msg.what = 300013;
    				msg.obj = errCode;
    				msg.setData(this.extras);
    				LSMPClient.getInstance().getMessageHandler().sendMessage(msg);
                } else {
					throw new Exception("download response error responsecode=" + responsecode);
				}
            
            } catch (Exception e) {
            	// Any failure lands here, including the cancel exception thrown inside the read
            	// loop.
            	LogWrapper.error(FileDownloader.class.getSimpleName(), "startDownLoad exception", e);
				
				// file is set only after a 200 response, so this removes the file created for this
				// download, which may hold partial data.
				if (file != null && file.exists()) {
					file.delete();
				}
				
				if (LSMPClient.getInstance().getMessageHandler() != null) {
	    			Message msg = Message.obtain();
	    			
					// The owner's status separates a cancel from other errors: a cancel gives
					// 300014 with no code, anything else 300013 with E93004.
					if (owner.status == FileDownloader.statusCancelled) {
						msg.what = 300014;
					} else {
						msg.what = 300013;
						msg.obj = "E93004";
					}
					
					msg.setData(this.extras);
					LSMPClient.getInstance().getMessageHandler().sendMessage(msg);
				}
            }
            
        } finally {
            if (LogWrapper.isDebugEnabled())
                LogWrapper.debug(FileDownloader.class.getSimpleName(), "startDownLoad responsecode=" + responsecode + ", responseBody=" + responseBody.toString());
            
            // Resetting to idle lets startDownload accept the next request, whether this run
            // succeeded, failed or was cancelled.
            owner.status = FileDownloader.statusIdle;

			// Close errors are swallowed so cleanup never throws out of run.
			try {
				if (owner.outputStream != null) {
					owner.outputStream.close();
				}
				if (owner.inputStream != null) {
					owner.inputStream.close();
				}
				if (owner.connection != null) {
					owner.connection.disconnect();
				}
			} catch (Exception ex) {
			}
        }
    }
}
