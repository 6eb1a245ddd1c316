/*
 * Plain holder of MPEG-4 video header fields: public ints that start at zero and carry no
 * behaviour.
 */
package com.zalmemex.tblock.poa.codec;

public class Mpeg4VideoHeader {
	public int type = 0;
	public int version = 0;
	public int general = 0;
	public int time_base = 0;
	public int time_increment = 0;
	public int qscale_stride = 0;
	public int width = 0;
	public int height = 0;
	public int par = 0;
	public int par_width = 0;
	public int par_height = 0;
	
	public int readLen = 0;	
}
