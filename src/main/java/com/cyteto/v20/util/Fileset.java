package com.cyteto.v20.util;

import com.cyteto.v20.application.Fullname;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.report.Report;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * A Fileset offers access to a number of files, including
 * consistency functions for temporary files.  Each Fileset
 * has a base directory in which files added by name are created.
 */
public class Fileset implements Iterable < File >, Serializable {
  
  private static final long serialVersionUID = 1L;
  
  protected List < File > files = new ArrayList < File > ();
  protected String dir;
  protected boolean tempFiles;
  private Set < File > dependentFiles = new HashSet < File > ();
  private Report report;
  private DocumentLink chart;
  private DocumentLink query;
  private File chameleonZipFile;
  
  
  public Fileset ( boolean tempFiles ) {
    this ( null, tempFiles );
  }

  public Fileset ( String dir, Boolean tempFiles ) {
    // Unboxing throws a NullPointerException when tempFiles is null.
    this ( dir, tempFiles.booleanValue() );
  }

  public Fileset ( String newDir, boolean tempFiles ) {

    this.dir = Fullname.fullname ( newDir == null ? "" : newDir );
    this.tempFiles = tempFiles;
    
    if ( dir != null ) {
      new File ( Fullname.fullname ( dir ) ).mkdirs ();
    }
    
  }

  /**
   * Create a fileset consisting of a single file.
   */
  public Fileset ( File file ) {
    // Not temporary, so finalization never deletes the given file.
    this ( false );
    add ( file );
  }
  
  
  public int size() {
    return files.size();
  }
  
  
  public File get ( int i ) {
    return files.get ( i ); 
  }

  
  public File add ( String filename ) {
    return add ( new File ( FileUtils.beautifyFilename ( createPath ( filename ) ) ) );
  }

  
  public File add ( String filename, boolean dependentFile ) {
    return add ( new File ( FileUtils.beautifyFilename ( createPath ( filename ) ) ), dependentFile );
  }

  
  public File add ( File file ) {
    return add ( file, false );
  }

  
  /**
   * Add a new file to the fileset.
   * dependentFile: A dependent file is a file which must fit to the other files.
   */
  public File add ( File file, boolean dependentFile ) {
    // Duplicates are kept in the list, while the dependent set holds each path once.
    files.add ( file );
    if ( dependentFile ) dependentFiles.add(file);
    return file;
  }

  
  public void deleteAll () {
    
    // File.delete reports failure by returning false, so undeletable files are skipped silently;
    // the list keeps every entry either way.
    for ( int i = 0; i < size(); i++ ) {
      get ( i ).delete ();
    }
    
  }

  
  /**
   * @deprecated
   * @see #getBaseDir()
   */
  @Deprecated
  public String getDir () {
    return dir;
  }

  public File getBaseDir() {
    return new File ( dir );
  }
  
  /**
   * Deletes temporary files when object is freed.
   */
  @Override
  protected void finalize () throws Throwable {

    // The flag is read only at collection time, so a later setTemporary call decides whether the
    // files are removed.
    if ( tempFiles ) {

      try {

        deleteAll ();

      } catch ( Exception e ) {
        // ignore
      }

    }

  }


  public List < File > getFiles () {
    // The live list is returned, so caller changes alter this fileset.
    return files;
  }
  
  /**
   * Dependent file is a file which must fit to the others.
   */
  public boolean isDependentFile ( File file ) {
    return dependentFiles.contains ( file );
  }


  private String createPath ( String filename ) {
    // A null dir leaves the name unchanged; otherwise "/" joins them before beautifyFilename.
    return dir == null ? filename : dir + "/" + filename;
  }

  
  public void clear () {
    files.clear ();
  }
  

  public boolean isTemporary ( ) {
    return tempFiles;
  }
  
  
  /**
   * Change this fileset into a temporary fileset.  If the fileset is deleted, the files will be deleted gracefully as well.
   */
  public void setTemporary ( boolean tempFiles ) {
    this.tempFiles = tempFiles;
  }


  @Override
  public Iterator<File> iterator () {
    return getFiles ().iterator ();
  }


  public void setReport ( Report report ) {
    this.report = report;
  }
  

  public Report getReport () {
    return report;
  }

  
  public DocumentLink getChart () {
    return chart;
  }


  public void setChart ( DocumentLink chart ) {
    this.chart = chart;
  }

  
  public DocumentLink getQuery () {
    return query;
  }


  public void setQuery ( DocumentLink query ) {
    this.query = query;
  }
  

  public void addAll ( Fileset fileset ) {
    
    // Files come over as plain entries, losing any dependent mark. The argument must not be this
    // fileset, since adding to the list being iterated throws ConcurrentModificationException.
    for ( File file : fileset ) {
      add ( file );
    }
    
  }


  public void setChameleonZipFile(File chameleonZipFile) {
    this.chameleonZipFile = chameleonZipFile;
  }


  public File getChameleonZipFile() {
    return chameleonZipFile;
  }
  
}
