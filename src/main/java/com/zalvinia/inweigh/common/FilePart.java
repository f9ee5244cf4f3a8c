package com.zalvinia.inweigh.common;

/**
 * One file sent as a part of a MultipartRequest: its file name, its bytes and its MIME type.
 */
public class FilePart {
    private final String fileName;
    private final byte[] data;
    private final String mimeType;

    public FilePart(String fileName, byte[] data, String mimeType) {
        this.fileName = fileName;
        this.data = data;
        this.mimeType = mimeType;
    }

    public String getFileName() {
        return fileName;
    }

    public byte[] getData() {
        return data;
    }

    public String getMimeType() {
        return mimeType;
    }
}
