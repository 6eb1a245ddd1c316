/*
 * Runnable that hands one stored delete request to FileDeleter.deleteFile on whatever thread runs
 * it, passing the constructor's values in the same order.
 */
package com.zalmemex.lookietalkie.lsmp.client;

final class FileDeleteTask implements Runnable {
	private FileDeleter owner;
	private final int categoryId;
	private final String otp;
	private final String additionalInfo3;
	private final String fileId;
	private final String additionalInfo1;
	private final String additionalInfo2;
	
	 /**
	  * The file id comes before the additional info values, matching the argument order of
	  * deleteFile.
	  */
	 FileDeleteTask(FileDeleter owner, int categoryId, String otp, String fileId, String additionalInfo1, String additionalInfo2, String additionalInfo3) {
		this.owner = owner;
		this.categoryId = categoryId;
		this.otp = otp;
		this.fileId = fileId;
		this.additionalInfo1 = additionalInfo1;
		this.additionalInfo2 = additionalInfo2;
		this.additionalInfo3 = additionalInfo3;
	}
	
    @Override
    public final void run() {
    	
    	// All the work, including any reporting, happens inside deleteFile; this task adds no
    	// checks of its own.
    	this.owner.deleteFile(this.categoryId, this.otp, this.fileId, this.additionalInfo1, this.additionalInfo2, this.additionalInfo3);
    }
}
