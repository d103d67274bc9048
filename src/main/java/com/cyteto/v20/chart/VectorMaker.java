package com.cyteto.v20.chart;

import java.io.File;
import java.io.IOException;

/**
 * A GraphicsMaker that records vector graphics, which it saves as an SVG file.
 */
public interface VectorMaker extends GraphicsMaker {

   void saveSvg( File targetFile ) throws IOException;

}
