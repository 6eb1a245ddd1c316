/*
 * Uploads one file to the file server as a multipart/form-data POST and reports each stage to
 * LSMPClient's message handler, when one is set, as Message codes 300000 to 300004 that carry the
 * caller's extras Bundle. run() builds a query string from session data and the request fields,
 * streams the file in 512 KB chunks, then reads the response and turns it into a completion or a
 * failure message. It works through the shared FileUploader: it reads the path and boundary from
 * it, stores the stream, URL and connection in it so the finally block can close them, and checks
 * its status after each chunk to detect cancellation. The finally block resets that status to idle
 * whether the upload worked or not.
 */
package com.zalmemex.lookietalkie.lsmp.client;

import android.os.Bundle;
import android.os.Message;

import com.zalmemex.lookietalkie.lsmp.client.old.util.LogWrapper;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

final class FileUploadTask implements Runnable
{
  /**
   * Shared with the caller: filePath, boundary and status are read here, while the stream, URL and
   * connection fields are written here and then closed in the finally block.
   */
  private FileUploader uploader;
  /**
   * Attached with setData to every message this task sends.
   */
  private final Bundle extras;
  private final int fileCategoryId;
  private final String otp;
  private final String additionalInfo1;
  private final String additionalInfo2;
  private final String additionalInfo3;

  FileUploadTask(FileUploader uploader, Bundle extras, int fileCategoryId, String otp, String additionalInfo1, String additionalInfo2, String additionalInfo3)
  {
    this.uploader = uploader;
    this.extras = extras;
    this.fileCategoryId = fileCategoryId;
    this.otp = otp;
    this.additionalInfo1 = additionalInfo1;
    this.additionalInfo2 = additionalInfo2;
    this.additionalInfo3 = additionalInfo3;
  }

  @Override
  public final void run()
  {
    // Declared outside the try so the finally block can still log the response code and body after
    // a failure.
    StringBuilder responseBody = new StringBuilder();
    int responseCode = 0;
    try
    {
      // The started message (300000) is sent before the file is opened, so a handler can receive
      // it even when opening the file fails right afterwards.
      if (LSMPClient.getInstance().getMessageHandler() != null)
      {
        Message message = Message.obtain();
        message.what = 300000;
        message.setData(this.extras);
        LSMPClient.getInstance().getMessageHandler().sendMessage(message);
      }

      int fileSize = 0;

      new File(this.uploader.filePath);

      this.uploader.inputStream = new FileInputStream(this.uploader.filePath);

      int bufferSize = 512 * 1024;
      byte[] buffer = new byte[bufferSize];
      int bytesRead = 0;
      // The size is taken from available() on the freshly opened stream; the send loop below also
      // stops when available() reaches 0.
      fileSize = this.uploader.inputStream.available();

      String sessionId = LSMPClient.getInstance().getSessionId();
      String userId = LSMPClient.getInstance().getUserId();
      String fileSizeStr = String.valueOf(fileSize);
      String[] filePathTokens = this.uploader.filePath.split("/");
      // Keeps the last path segment, so /sdcard/a/photo.jpg gives photo.jpg; a path with no slash
      // is used whole.
      String fileName = filePathTokens[(filePathTokens.length - 1)];

      if (this.uploader.filePath.indexOf(".") > 0)
      {
        this.uploader.filePath.split("[.]");
      }

      StringBuffer strBuf = new StringBuffer();
      strBuf.append("?cmd=uploadFile");
      strBuf.append("&sessionId=" + sessionId);
      strBuf.append("&userId=" + userId);
      strBuf.append("&fileCategoryId=" + this.fileCategoryId);
      // String.valueOf turns a null otp into the text null, so the parameter is always present;
      // the same holds for the three additionalInfo fields below.
      strBuf.append("&OTP=" + URLEncoder.encode(String.valueOf(this.otp), "utf-8"));
      // A size of 0 is reported as 1, which matches the single byte sent for an empty file; for
      // example 0 becomes fileSize=1, while 2048 stays 2048.
      strBuf.append("&fileSize=" + (fileSizeStr.trim().equals("0") ? "1" : fileSizeStr));
      strBuf.append("&fileName=" + URLEncoder.encode(fileName, "utf-8"));
      strBuf.append("&additionalInfo1=" + URLEncoder.encode(String.valueOf(this.additionalInfo1), "utf-8"));
      strBuf.append("&additionalInfo2=" + URLEncoder.encode(String.valueOf(this.additionalInfo2), "utf-8"));
      strBuf.append("&additionalInfo3=" + URLEncoder.encode(String.valueOf(this.additionalInfo3), "utf-8"));

      // The file server URL is joined directly to a query string that starts with ?, so that URL
      // must not already carry a query of its own.
      this.uploader.url = new URL(LSMPClient.getInstance().getFileServerUrl() + strBuf.toString());

      this.uploader.connection = ((HttpURLConnection)this.uploader.url.openConnection());

      // A chunk length of 0 selects the default chunk size, so the body is streamed as it is
      // written instead of being held in memory until the end.
      this.uploader.connection.setChunkedStreamingMode(0);

      // Connecting gives up after 5 s and each read after 30 s; these values are set here and do
      // not come from CONNECTION_TIME_OUT.
      this.uploader.connection.setConnectTimeout(5000);
      this.uploader.connection.setReadTimeout(30000);
      this.uploader.connection.setDoInput(true);
      this.uploader.connection.setDoOutput(true);
      this.uploader.connection.setUseCaches(false);

      this.uploader.connection.setRequestMethod("POST");
      this.uploader.connection.setRequestProperty("Connection", "close");

      this.uploader.connection.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + this.uploader.boundary);

      this.uploader.outputStream = new DataOutputStream(this.uploader.connection.getOutputStream());

      // The body starts with a CRLF and the opening boundary, then one part header; the boundary
      // has to match the one given in Content-Type above.
      this.uploader.outputStream.write(("\r\n" + "--" + this.uploader.boundary + "\r\n").getBytes("utf-8"));
      this.uploader.outputStream.write((
        "Content-Disposition: " + "form-data; " + "name=\"uploadfile\"; " + "filename=\"" + fileName + "\"; " + "filesize=\"" + (fileSizeStr.trim().equals("0") ? "1" : fileSizeStr) + "\"" + " \r\n" + "\r\n").getBytes("utf-8"));

      if (fileSize != 0)
      {
        int remaining = fileSize;
        int totalBytesRead = 0;
        // For a 1,200,000-byte file, reads of 524,288, 524,288 and 151,424 bytes report progress
        // of 43, 87 and 100; available() then returns 0 and the loop ends.
        while (remaining > 0)
        {
          bytesRead = this.uploader.inputStream.read(buffer, 0, bufferSize);

          this.uploader.outputStream.write(buffer, 0, bytesRead);

          totalBytesRead += bytesRead;

          this.uploader.outputStream.flush();

          Message message = Message.obtain();
          message.what = 300001;
          // The multiplication is done as long before dividing, so totalBytesRead * 100 cannot
          // overflow int for files larger than about 21 MB.
          message.arg2 = (int) (totalBytesRead * 100L / fileSize);
          message.setData(this.extras);
          if (LSMPClient.getInstance().getMessageHandler() != null)
            LSMPClient.getInstance().getMessageHandler().sendMessage(message);

          remaining = this.uploader.inputStream.available();

          // Cancellation is noticed only after the current chunk has been written; the exception
          // thrown here is caught below and turned into message 300004.
          if (this.uploader.status == FileUploader.statusCancelled) {
            throw new Exception("cancel uploading Exception");
          }

        }

      }
      else
      {
        // an empty file is sent as a single zero byte, matching the reported size of 1
        byte[] endBuffer = new byte[1];
        this.uploader.outputStream.write(endBuffer);

        Message message = Message.obtain();
        message.what = 300001;
        message.arg2 = 0;
        message.setData(this.extras);
        if (LSMPClient.getInstance().getMessageHandler() != null)
          LSMPClient.getInstance().getMessageHandler().sendMessage(message);
      }

      // The closing boundary ends with --, which marks that no more parts follow.
      this.uploader.outputStream.write(("\r\n" + "--" + this.uploader.boundary + "--\r\n").getBytes("utf-8"));
      this.uploader.outputStream.flush();

      // getResponseCode completes the request and blocks until the server answers or the 30 s read
      // timeout runs out.
      responseCode = this.uploader.connection.getResponseCode();

      InputStream in = null;
      // Responses other than 200 are read from the error stream, so their body can still be parsed
      // for an error code.
      if (responseCode == 200)
        in = this.uploader.connection.getInputStream();
      else {
        in = this.uploader.connection.getErrorStream();
      }

      BufferedReader reader = new BufferedReader(new InputStreamReader(in));
      String line;
      // Each line is appended with a trailing newline, so the text passed to parseQuery ends with
      // a newline.
      while ((line = reader.readLine()) != null)
        responseBody.append(line + '\n');
      reader.close();

      if (responseCode == 200)
      {
        // The parsed reply gets the request's own values added (the category, the three
        // additionalInfo values under req-prefixed keys, the user, the name and the size) and is
        // sent as obj of 300002; fileSize here is the real size, even when 1 was reported for an
        // empty file.
        Map requestMap = EventDispatcher.parseQuery(responseBody.toString());
        requestMap.put("fileCategoryId", String.valueOf(this.fileCategoryId));
        requestMap.put("reqAdditionalInfo1", this.additionalInfo1);
        requestMap.put("reqAdditionalInfo2", this.additionalInfo2);
        requestMap.put("reqAdditionalInfo3", this.additionalInfo3);
        requestMap.put("userId", userId);
        requestMap.put("fileName", fileName);
        requestMap.put("fileSize", fileSizeStr);

        if (LSMPClient.getInstance().getMessageHandler() != null)
        {
          Message message = Message.obtain();
          message.what = 300002;
          message.obj = requestMap;
          message.setData(this.extras);
          LSMPClient.getInstance().getMessageHandler().sendMessage(message);
        }
      }
      else
      {
        // Only a 412 body is parsed, for its errorCode; any other failing status sends an empty
        // string as obj.
        String errorCode = "";
        if (responseCode == 412)
        {
          Map requestMap = EventDispatcher.parseQuery(responseBody.toString());
          errorCode = (String)requestMap.get("errorCode");
          requestMap.get("errorMessage");
        }
        if (LSMPClient.getInstance().getMessageHandler() != null)
        {
          Message message = Message.obtain();
          message.what = 300003;
          message.obj = errorCode;
          message.setData(this.extras);
          LSMPClient.getInstance().getMessageHandler().sendMessage(message);
        }
      }

    }
    catch (Exception exception)
    {
      // Every exception ends up here, including the one thrown on cancel; status then decides
      // whether the handler gets 300004, or 300003 with code E93003.
      LogWrapper.error(FileUploader.class.getSimpleName(), "startUpload exception", exception);

      if (LSMPClient.getInstance().getMessageHandler() != null)
      {
        Message message = Message.obtain();
        if (this.uploader.status == FileUploader.statusCancelled)
          message.what = 300004;
        else {
          message.what = 300003;
          message.obj = "E93003";
        }
        message.setData(this.extras);
        LSMPClient.getInstance().getMessageHandler().sendMessage(message);
      }
    }
    finally
    {
      if (LogWrapper.isDebugEnabled()) {
        LogWrapper.debug(FileUploader.class.getSimpleName(), "startUpload responsecode=" + responseCode + ", responseBody=" + responseBody.toString());
      }

      // Status is reset before the resources are closed, so it is idle even if a close fails.
      this.uploader.status = FileUploader.statusIdle;

      // The resources are closed in order, and an exception from one close skips the remaining
      // closes and is ignored.
      try
      {
        if (this.uploader.outputStream != null)
          this.uploader.outputStream.close();
        if (this.uploader.inputStream != null)
          this.uploader.inputStream.close();
        if (this.uploader.connection != null)
          this.uploader.connection.disconnect();
      }
      catch (Exception ignored)
      {
      }
    }
  }
}
