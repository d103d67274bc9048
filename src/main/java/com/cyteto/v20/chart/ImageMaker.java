package com.cyteto.v20.chart;

import java.io.IOException;

/**
 * A GraphicsMaker that draws into a raster image, which it saves as an image file.
 */
public interface ImageMaker extends GraphicsMaker {

   void save( String filename ) throws IOException;

}
