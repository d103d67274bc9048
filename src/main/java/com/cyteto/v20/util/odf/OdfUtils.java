/*
 * Unpacks an ODF document as a zip archive into a new subdirectory, and zips a directory back into
 * a document file; both directions hand the archive work to ZipUtils.
 */
package com.cyteto.v20.util.odf;

import com.cyteto.v20.util.ZipUtils;

import java.io.File;
import java.nio.file.NoSuchFileException;

public class OdfUtils {

    
    /**
     * The checks run in order and each reports its failure as NoSuchFileException, even when the
     * target already exists, so callers catch one type; nothing is written until every check
     * passes.
     */
    public static void unpack(File odfFile, File targetBaseDir, String targetDirName) throws NoSuchFileException {
        
        if(!odfFile.exists()) throw new NoSuchFileException(odfFile.getName());
        if(!odfFile.isFile()) throw new NoSuchFileException(odfFile.getName(), null, odfFile + " is not a file.");
        
        if(!targetBaseDir.exists()) throw new NoSuchFileException(targetBaseDir.getName());
        if(!targetBaseDir.isDirectory()) throw new NoSuchFileException(targetBaseDir.getName(), null, targetBaseDir + " is not a directory.");

        File targetDir = new File(targetBaseDir, targetDirName);
        if(targetDir.exists()) throw new NoSuchFileException(targetDir.getName(), null, targetDir + " already exists.");

        ZipUtils.unpack(odfFile, targetDir);

    }
    
    
    public static void pack(File odfDir, File odfFile) {

        ZipUtils.zip(odfDir, odfFile);
        
    }
    
}
