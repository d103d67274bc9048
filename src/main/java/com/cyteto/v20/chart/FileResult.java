/*
 * Holds the outcome of an action that produced files: a validity flag that starts true, a Fileset
 * that collects added files, and an optional view returned as a plain View.
 */
package com.cyteto.v20.chart;

import com.cyteto.v20.gui.View;
import com.cyteto.v20.util.Fileset;
import com.cyteto.v20.util.FilesetView;

import java.io.File;

public class FileResult implements ActionResult {


  private boolean valid;

 
  private Fileset files;
  private FilesetView view;



  public FileResult() {
    this.valid = true;
    this.files = new Fileset( true );
  }



  public void setValid( boolean valid ) {
    this.valid = valid;
  }



  public boolean getValid() {
    return valid;
  }



  public void addFile( File file ) {
    this.files.add( file );
  }



  public Fileset getFiles() {
    return this.files;
  }
  
  
  
  public void setView( FilesetView view ) {
    this.view = view;
  }
  
  public View getView() {
    return view;
  }


}
