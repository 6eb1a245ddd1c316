/*
 * Holds static file helpers that delete, list and test paths under the file system, plus two image
 * savers that write into the PlayerService.DIR_UUID folder. downloadImg runs on its own thread: it
 * reads the whole response body into a buffer sized by the content length, then passes it to the
 * byte-array saveImgFile. Only after the file is written does it decode a Drawable. It then
 * reports the outcome to the caller's Handler as a Message, and the caller tells results apart by
 * arg1. None of the methods keep state between calls.
 */
package com.zalmemex.airptt.util;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;

import com.zalmemex.airptt.service.PlayerService;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

import javax.net.ssl.HttpsURLConnection;

public class FileUtil {
	
	/**
	 * Deletes children depth-first before the directory itself, because File.delete fails on a
	 * non-empty directory; the returned flag reflects only the top-level delete, not each child.
	 */
	public static boolean deleteAllFile(String filePath) {
    	
    	boolean result = false;
        
    	File file = new File(filePath);
        if (file.isDirectory()) {
            String[] f = file.list();
            int count = f.length;
            for (int i=0; i<count; i++) {
                deleteAllFile(filePath + "/" + f[i]);
            }
            
            result = file.delete();
        } else {
        	result = deleteFile(filePath);
        }

        FileLogger.write("OS", "delete()", FileUtil.class.getSimpleName(), "deleteAllFile path : " + filePath + "result : " + result);
        
        return result;
    }
	
	/**
	 * Returns false for a directory or a path that does not exist, so deleteAllFile routes
	 * directories elsewhere.
	 */
	public static boolean deleteFile(String filePath) {
    	
		boolean result = false;
        
    	File file = new File(filePath);
        if (file.isFile()) {
            if(file.exists()) {
            	result = file.delete();
            }
        } 
        
        FileLogger.write("OS", "delete()", FileUtil.class.getSimpleName(), "deleteFile path : " + filePath + ", result : " + result);
       
        return result;
    }

	public static void downloadImg(final String uriStr, final Handler handler, final int arg, final String fileName) {
		
		new Thread(new Runnable() {
			
			@Override
			public void run() {

				InputStream input = null;
				int size = 0;
				Drawable image = null;
				// 1: success, -1: file save failed, 0: any other failure
				int code = 0;

				try {

					// The policy is set on this worker thread only and lets the network read run
					// without a StrictMode violation.
					if (Build.VERSION.SDK_INT > 9) {
						StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
						StrictMode.setThreadPolicy(policy);
					}

					// Any URI containing "https" goes through SSLConnect with 3000 ms timeouts;
					// all others use the plain URLConnection.
					if(uriStr.contains("https")){
						HttpsURLConnection conn = new SSLConnect().openHttps(uriStr, 3000, 3000);
						input = conn.getInputStream();
						size = conn.getContentLength();
					}else {
						URL uri = new URL(uriStr);
						URLConnection conn = uri.openConnection();
						input = conn.getInputStream();
						size = conn.getContentLength();
					}

					// The buffer is sized exactly to the reported content length, and the loop
					// fills it in chunks of at most 1024 bytes.
					byte[] buffer = new byte[size];

					int readsize = 0;
					int buffnumber = 0;

					if(1024 > size){
						buffnumber = size;
						readsize = 0;
					} else {
						readsize = 0;
						buffnumber = 1024;
					}

					int rvalue = 0;
					// For size 2500 the requests are 1024, then 1024, then 476 (2048 + 1024
					// exceeds 2500), after which buffnumber reaches 0 and the loop ends; a short
					// read only advances readsize by what arrived.
					while(buffnumber > 0 && (rvalue = input.read(buffer, readsize, buffnumber)) != -1) {
						readsize += rvalue;
						if((readsize + 1024) > size) {
							buffnumber = size - readsize;
						} else {
							buffnumber = 1024;
						}
					}

					// The image is decoded only when the byte count matches the header and the
					// file was saved; otherwise no Drawable is produced.
					if(size == readsize) {
						if(saveImgFile(buffer, readsize, fileName)) {
							image = Drawable.createFromStream(new ByteArrayInputStream(buffer), "src");
						} else {
							// code is set before throwing so the generic catch below keeps -1 and
							// the handler receives 14002 rather than 14001.
							code = -1;
							throw new Exception("file save fail");
						}
					} else {
						throw new Exception("not match size");
					}

					input.close();

					code = 1;

				} catch (MalformedURLException e) {
					e.printStackTrace();

					FileLogger.write("OS", "MalformedURLException", "FileUtil", "downloadImg", e.toString());

				} catch (IOException e) {
					e.printStackTrace();

					FileLogger.write("OS", "IOException", "FileUtil", "downloadImg", e.toString());

				} catch (Exception e) {
					e.printStackTrace();

					FileLogger.write("OS", "Exception", "FileUtil", "downloadImg", e.toString());

				} finally {
					if(input != null) {
						try {
							input.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
				
				// what is 14000 on success, 14002 when saving failed and 14001 for any other
				// failure; obj is null except on success, and arg1 echoes the caller's arg.
				if(handler != null) {
					Message msg = new Message();
					switch(code) {
					case 1:
						msg.what = 14000;
						break;
					case -1:
						msg.what = 14002;
						break;
					default:
						msg.what = 14001;
					}
					msg.arg1 = arg;
					msg.obj = image;

					handler.sendMessage(msg);
				}
				
			}
		}).start();
	}	
	
	/**
	 * Returns bare entry names, not full paths, and an empty list when the path is missing or is a
	 * plain file.
	 */
	public static ArrayList<String> getList(String path) {
    	ArrayList<String> result = new ArrayList<String>();
    	
    	if(isExist(path)){
    		File f = new File(path);
    	    if (f.isDirectory()) {
    	        String[] sf = f.list();
    	        for(String s:sf){
    	        	result.add(s);
    	        }
    	    }
    	}
    	
    	return result;
	}
	
	public static boolean isExist(String path) {
        File file = new File(path);
        
        return file.exists();
    }		
	
	/**
	 * Works on a background thread and reports nothing back; the drawable is expected to be a
	 * BitmapDrawable. PNG is lossless, so the quality argument 50 is ignored by compress.
	 */
	public static void saveImgFile(final Drawable drawable, final String fileName) {
		
		new Thread(new Runnable() {
			@Override
			public void run() {

				Bitmap bitmap = null;
				if (drawable != null) {
					bitmap = ((BitmapDrawable) drawable).getBitmap();
				}

				File folder = new File(PlayerService.DIR_UUID);

				if(!folder.isDirectory()) {
					folder.mkdirs();
				}

				FileOutputStream out = null;
				try {
					File file = new File(PlayerService.DIR_UUID + "/" + fileName);
					out = new FileOutputStream(file);
					bitmap.compress(Bitmap.CompressFormat.PNG, 50, out);

				} catch (Exception e) {
					e.printStackTrace();
				}
				finally{
					try{
						if(out != null)
							out.close();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}).start();
	}


	/**
	 * Writes the first size bytes of data to DIR_UUID/fileName, creating the folder first and
	 * replacing any existing file. It returns true only when the write and close both finish; a
	 * size larger than data.length ends in the IndexOutOfBoundsException catch and returns false.
	 */
	public static boolean saveImgFile(byte[] data, int size, String fileName) {
		
		File file = null;
		OutputStream out = null;
		boolean result = false;
		
		try {
			File folder = new File(PlayerService.DIR_UUID);

			if(!folder.isDirectory()) {
				folder.mkdirs();
			}
			
			file = new File(PlayerService.DIR_UUID + "/" + fileName);
			out = new FileOutputStream(file);
			out.write(data, 0, size);
			out.close();
			
			result = true;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			
		} catch (IOException e) {
			e.printStackTrace();
			
		} catch (IndexOutOfBoundsException e) {
			e.printStackTrace();
		} finally {
			try {
				if(out != null)
					out.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		return result;
	}	
	
}
