package com.cyteto.v20.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

import org.apache.tools.ant.Project;
import org.apache.tools.ant.Target;
import org.apache.tools.ant.taskdefs.Expand;
import org.apache.tools.ant.taskdefs.Zip;

/**
 * ZIP and UN-ZIP capabilities.
 */
public class ZipUtils {

    /**
     * Returns a list with all file entries of the given p_zipfile.
     * Directory entries are not returned.
     */
    public static ZipEntry[] ls( File p_zipfile )
        throws ZipException, IOException {
        return( ls( new ZipFile( p_zipfile ), "", true ) );
    }


    /**
     * Returns a list with the names of the files in the given p_dir of
     * the given p_zipfile.
     * If p_dir doesn't contain a '/' at the end, one will be appended.
     * Subdirectories are not returned.
     */
    public static ZipEntry[] ls( File p_zipfile, String p_dir, boolean p_recursive )
        throws ZipException, IOException {
        return( ls( new ZipFile( p_zipfile ), p_dir, p_recursive ) );
    }


    /**
     * Returns a list with the names of the files in the given p_dir of
     * the given p_zipfile.
     * If p_dir doesn't contain a '/' at the end, one will be appended.
     * Subdirectories are not returned.
     */
    public static ZipEntry[] ls( ZipFile p_zipfile, String p_dir, boolean p_recursive ) {
        ZipEntry[] rv;

        if ( (!p_dir.endsWith( "/" )) && (!p_dir.trim().equals( "" ))) {
            p_dir = p_dir + '/';
        }
        List<ZipEntry> list = new ArrayList<ZipEntry>();
        Enumeration<? extends ZipEntry> i = p_zipfile.entries();
        while (i.hasMoreElements()) {
            ZipEntry entry = i.nextElement();
            if (entry.isDirectory()) {
                // ignore
            } else {
                File file = new File( entry.getName() );
                String pathName = file.getPath();
                pathName = pathName.substring( 0, pathName.length() - file.getName().length() );
                pathName = pathName.replace( File.separatorChar, '/' );
                if ( (p_recursive && pathName.startsWith( p_dir )) ||
                     (!p_recursive && pathName.equals( p_dir )) ) {
                    list.add( entry );
                }
            }
        }

        rv = new ZipEntry[list.size()];
        return( (ZipEntry[])list.toArray( rv ) );
    }


    /**
     * Test.
     */
    public static void main( String[] p_params )
        throws Exception {
        boolean recursive = false;

        if (p_params.length > 2) {
            recursive = p_params[2].toLowerCase().equals( "true" );
        }

        ZipFile zip = new ZipFile( p_params[0] );
        ZipEntry[] list = ls( zip, p_params[1], recursive );
        for (int i = 0; i < list.length; i++) {
            System.out.println( ((i + 1) + ": " + list[i]) );
        }
    }


    /**
     * Unpacks the given p_zipfile to the given p_targetDirectory.
     */
    public static void unpack( String p_zipfile, String p_targetDirectory ) {
      unpack( new File( p_zipfile ), new File( p_targetDirectory ) );
    }

    public static void unpackOne( File p_zipfile, String p_name, OutputStream p_target )
        throws IOException {
        ZipFile zip = new ZipFile( p_zipfile );
        ZipEntry entry = zip.getEntry( p_name );
        InputStream input = zip.getInputStream( entry );
        FileUtils.pipe( input, p_target );
        p_target.close();
        input.close();
    }

    
    private static class Expander extends Expand { 
      public Expander() {
        project = new Project();
        project.init();
        taskType = "unzip";
        taskName = "unzip";
        target = new Target();
      }
    }
    
    
    /**
     * Unzips an archive to a specific location.
     * 
     * @param file the archive to unzip
     * @param dir  the destination directory for the expanded files
     */
    public static void unpack( File file, File dir ) {
      Expander e = new Expander();
      e.setSrc( file );
      e.setDest( dir );
      e.execute();
    }
    
    /**
     * Unzips an archive to a specific location.
     * 
     * @param file the archive to unzip
     * @param dir  the destination directory for the expanded files
     */
    public static void unzip( File file, File dir ) {
      unpack( file, dir );
    }
    
    
    private static class Zipper extends Zip { 
      public Zipper() {
        project = new Project();
        project.init();
        taskType = "zip";
        taskName = "zip";
        setEncoding( "UTF-8" );
        target = new Target();
      }
    }
    
    
    
    /**
     * Zips the contents of a directory into a zip file.
     * 
     * @param dir     The directory who's contents are to be zipped.
     * @param zipfile The file to which the output is to be written.
     */
    static public void zip( File dir, File zipfile ) {
      
      Zipper zipper = new Zipper();
      zipper.setBasedir( dir );
      zipper.setDestFile( zipfile );
      zipper.execute();
    }
    
}
