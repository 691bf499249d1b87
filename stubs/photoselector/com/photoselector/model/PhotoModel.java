/*
 * Stand-in for the photoselector library (com.photoselector), which no registry serves. Small
 * working replacement: a screen that lists the images on storage (MediaStore), lets the user pick
 * up to a given count and returns them.
 */
package com.photoselector.model;

import java.io.Serializable;

/** One image on storage, by its file path. */
public class PhotoModel implements Serializable {

    private static final long serialVersionUID = 1L;

    private String originalPath;
    private boolean isChecked;

    public PhotoModel(String originalPath) {
        this.originalPath = originalPath;
    }

    public String getOriginalPath() {
        return originalPath;
    }

    public boolean isChecked() {
        return isChecked;
    }

    public void setChecked(boolean isChecked) {
        this.isChecked = isChecked;
    }
}
