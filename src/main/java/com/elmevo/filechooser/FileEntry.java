/*
 * Holds one list entry's name, URI, size text and kind, plus a mutable selection flag that starts
 * false.
 */
package com.elmevo.filechooser;

import java.net.URI;

public class FileEntry {
    private String name;
    private boolean selected;
    private URI uri;
    private int kind;
    private String sizeText;

    public FileEntry(String name, URI uri, int kind, String sizeText) {
        this.name = name;
        this.uri = uri;
        this.kind = kind;
        this.selected = false;
        this.sizeText = sizeText;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public String getName() {
        return name;
    }

    public URI getUri() {
        return uri;
    }

    public boolean isFolder() {
        // Kind 1 marks a folder and kind 2 a file; for any other kind both checks return false.
        return kind == 1;
    }

    public boolean isFile() {
        return kind == 2;
    }

    public String getSizeText() {
        return sizeText;
    }
}
