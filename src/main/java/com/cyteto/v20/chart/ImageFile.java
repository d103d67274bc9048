package com.cyteto.v20.chart;

import java.io.File;

/**
 * An image file created for a chart, with its size in pixels.
 */
public class ImageFile {

  private File file;
  private int w;
  private int h;


  public ImageFile( File file, int w, int h ) {
    this.file = file;
    this.w = w;
    this.h = h;
  }


  public File getFile() {
    return file;
  }


  public int getW() {
    return w;
  }


  public int getH() {
    return h;
  }

}
