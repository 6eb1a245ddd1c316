/*
 * Plain holder for one audio buffer with its offset, length, type, timestamp and an extra object.
 * The constructor keeps the array reference without copying it.
 */
package com.zalmemex.tblock.media.core;

public class AudioFrame
{
	public byte[] data;
	public int offset;
	public int length;
	public int dataType;
	public long timeStamp;
	public Object extra;
	
	public AudioFrame(byte[] data, int offset, int length, int dataType, long timeStamp, Object extra)
	{
		this.data = data;
		this.offset = offset;
		this.length = length;
		this.dataType = dataType;
		this.timeStamp = timeStamp;
		this.extra = extra;
	}
	
	/**
	 * Lists offset, length, timestamp and type on CRLF-separated lines; data and extra are left
	 * out.
	 */
	@Override
	public String toString() {
	      StringBuffer buffer = new StringBuffer();
	      buffer.append("offset="+this.offset).append("\r\n");
	      buffer.append("bufferLen="+this.length).append("\r\n");
	      buffer.append("timeStamp="+this.timeStamp).append("\r\n");
	      buffer.append("dataType="+this.dataType).append("\r\n");
	      return buffer.toString();
	   }
}
