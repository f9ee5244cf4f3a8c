/*
 * Carries one file for a multipart upload: its name, MIME type, extension, bytes, size and the
 * name of the form part it goes under. Fields are set only by the constructor, and extension and
 * size have no getter.
 */
package com.zalvinia.inweigh.model;

/**
 * A file sent as one part of a multipart upload.
 */
public class ProfileData {
    private String fileName;
    private String mimeType;
    private String extension;
    private byte[] fileData;
    private long size;
    private String partName;

    public ProfileData(String fileName, String mimeType, String extension, byte[] fileData, long size, String partName) {
        this.fileName = fileName;
        this.mimeType = mimeType;
        this.extension = extension;
        this.fileData = fileData;
        this.size = size;
        this.partName = partName;
    }

    public String getFileName() {
        return fileName;
    }

    public String getMimeType() {
        return mimeType;
    }

    /**
     * Returns the stored array itself, as getFileContent does, so writes to it change this
     * object's content.
     */
    public byte[] getFileData() {
        return fileData;
    }

    public byte[] getFileContent() {
        return fileData;
    }

    public String getPartName() {
        return partName;
    }
}
