package com.cyteto.v20.flyer;

import com.cyteto.v20.flyer2.FileRevision;

/**
 * Space used by a folder: the number of files and the sum of their sizes (in bytes).
 */
public class Quota {

    private int files;
    private double size;

    public Quota( int files, double size ) {
        this.files = files;
        this.size = size;
    }

    /**
     * Counts the revision as one more file of its size; null is ignored.
     */
    public void add( FileRevision revision ) {
        if ( revision != null ) {
            files++;
            size += revision.getFileSize();
        }
    }

}
