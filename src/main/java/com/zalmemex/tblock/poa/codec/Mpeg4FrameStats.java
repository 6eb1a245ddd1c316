package com.zalmemex.tblock.poa.codec;

/**
 * The Class Mpeg4FrameStats.
 */
public class Mpeg4FrameStats {
	
	/** The vop_flags. */
	public int vop_flags;
	
	/** The vol_flags. */
	public int vol_flags;
	
	/** The type. */
	public int type;
	
	/** The version. */
	public int version;
	
	/** The kblks. */
	public int kblks;
	
	/** The mblks. */
	public int mblks;
	
	/** The ublks. */
	public int ublks;
	
	/** The length. */
	public int length;
	
	/** The hlength. */
	public int hlength;
	
	/** The quant. */
	public int quant;
	
	/** The sse_u. */
	public int sse_u;
	
	/** The sse_v. */
	public int sse_v;
	
	/** The sse_y. */
	public int sse_y;
}
