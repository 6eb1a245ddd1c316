package com.zalmemex.lookietalkie.lsmp.client;

/**
 * Runs on its own thread and calls the owner's deleteFile with the stored values.
 */
final class DownloadStarter implements Runnable {
	private FileDeleter owner;
	private final int categoryId;
	private final String otp;
	private final String filePathNm;
	private final String additionalInfo1;
	private final String additionalInfo2;
	private final String additionalInfo3;
	
	 /**
	  * The additional info values come before the file path, matching the argument order of
	  * deleteFile.
	  */
	 DownloadStarter(FileDeleter owner, int categoryId, String otp, String additionalInfo1, String additionalInfo2, String additionalInfo3, String filePathNm) {
		this.owner = owner;
		this.categoryId = categoryId;
		this.otp = otp;
		this.additionalInfo1 = additionalInfo1;
		this.additionalInfo2 = additionalInfo2;
		this.additionalInfo3 = additionalInfo3;
		this.filePathNm = filePathNm;
	}
	
    @Override
    public final void run() {
    	
    	this.owner.deleteFile(this.categoryId, this.otp, this.additionalInfo1, this.additionalInfo2, this.additionalInfo3, this.filePathNm);
    }
}
