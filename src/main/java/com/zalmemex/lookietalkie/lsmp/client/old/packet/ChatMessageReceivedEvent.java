package com.zalmemex.lookietalkie.lsmp.client.old.packet;

/**
 * Chat message received event
 */
public final class ChatMessageReceivedEvent extends LsmpPacket {

    /** File name */
    private String fileName;

    /** File size */
    private String fileSize;

    /** File type */
    private String fileType;

    /** Uploader */
    private String uploader;

    /** Upload time */
    private String uploadTime;

    /** Checksum */
    private String checksum;

    /** Download url */
    private String downloadUrl;

    /** Mime type */
    private String mimeType;

    /** Prefix */
    public String prefix = "";

    /** Suffix */
    public String suffix = "";

    /** Separator */
    public String separator = "";

    /**
     * Constructor
     */
    public ChatMessageReceivedEvent() {
        // Fixes command and type; flag, reserved and body length start at zero. The public prefix,
        // suffix and separator start empty, not null.
        super.initHeader((byte) 0x86, (byte) 0x03);
    }

    /**
     * Get file name
     *
     * @return file name
     */
    public final String getFileName() {
        return fileName;
    }

    /**
     * Set file name
     *
     * @param pFileName file name
     */
    public final void setFileName(final String pFileName) {
        this.fileName = pFileName;
    }

    /**
     * Get file size
     *
     * @return file size
     */
    public final String getFileSize() {
        // Size is kept as text, so no numeric range or parse check happens here; a caller needing
        // a number must parse it.
        return fileSize;
    }

    /**
     * Set file size
     *
     * @param pFileSize file size
     */
    public final void setFileSize(final String pFileSize) {
        this.fileSize = pFileSize;
    }

    /**
     * Get file type
     *
     * @return file type
     */
    public final String getFileType() {
        return fileType;
    }

    /**
     * Set file type
     *
     * @param pFileType file type
     */
    public final void setFileType(final String pFileType) {
        this.fileType = pFileType;
    }

    /**
     * Get uploader
     *
     * @return uploader
     */
    public final String getUploader() {
        return uploader;
    }

    /**
     * Set uploader
     *
     * @param pUploader uploader
     */
    public final void setUploader(final String pUploader) {
        this.uploader = pUploader;
    }

    /**
     * Get upload time
     *
     * @return upload time
     */
    public final String getUploadTime() {
        // Upload time is an unparsed string with no format enforced.
        return uploadTime;
    }

    /**
     * Set upload time
     *
     * @param pUploadTime upload time
     */
    public final void setUploadTime(final String pUploadTime) {
        this.uploadTime = pUploadTime;
    }

    /**
     * Get checksum
     *
     * @return checksum
     */
    public final String getChecksum() {
        // Checksum is stored as given and is not compared with any content here.
        return checksum;
    }

    /**
     * Set checksum
     *
     * @param pChecksum checksum
     */
    public final void setChecksum(final String pChecksum) {
        this.checksum = pChecksum;
    }

    /**
     * Get download url
     *
     * @return download url
     */
    public final String getDownloadUrl() {
        // The URL is held as a plain string; it is not parsed or validated.
        return downloadUrl;
    }

    /**
     * Set download url
     *
     * @param pDownloadUrl download url
     */
    public final void setDownloadUrl(final String pDownloadUrl) {
        this.downloadUrl = pDownloadUrl;
    }

    /**
     * Get mime type
     *
     * @return mime type
     */
    public final String getMimeType() {
        return mimeType;
    }

    /**
     * Set mime type
     *
     * @param pMimeType mime type
     */
    public final void setMimeType(final String pMimeType) {
        this.mimeType = pMimeType;
    }
}
