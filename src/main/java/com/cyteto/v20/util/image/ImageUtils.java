/*
 * Image helpers: reading an image's pixel size through ImageInfo, and converting between short
 * icon names and image file names.
 */
package com.cyteto.v20.util.image;

import com.cyteto.v20.J;
import com.cyteto.v20.util.StringUtils;

import java.awt.Dimension;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class ImageUtils {



	static public Dimension getImageDimension( File imgFile ) throws IOException {

		ImageInfo info = new ImageInfo();
		info.setInput( new FileInputStream( imgFile ) );
		if( !info.check() ) {
			throw new IOException( "Image type not supported" );
		}

		return new Dimension( info.getWidth(), info.getHeight() );

	}



	/**
	 * Names that already start with a famfamfam path or end in .gif, .svg or .png come back
	 * unchanged. A "fff_" prefix is mapped into the famfamfam folder with a .png ending, and any
	 * other name gets "_i1_16.gif" appended, so "folder" becomes "folder_i1_16.gif". Names that
	 * J.notEmpty rejects are returned as they are.
	 */
	static public String imageFromIcon( String icon ) {

		if( J.notEmpty( icon ) ) {

			if( icon.startsWith( "famfamfam/" ) ) {
				return icon;
			}
			else if( icon.startsWith( "fff_" ) ) {
				icon = "famfamfam/" + J.after( icon, "fff_" ) + ".png";
			}
			else if( icon.endsWith( ".gif" ) ) {
				return icon;
			}
			else if( icon.endsWith( ".svg" ) ) {
				return icon;
			}
			else if( icon.endsWith( ".png" ) ) {
				return icon;
			}
			else if( !icon.endsWith( "_i1_16.gif" ) ) {
				icon = icon+"_i1_16.gif";
			}

			return icon;

		}
		else {
			return icon;
		}

	}



	/** Strips the "_i1_16.gif" suffix from an image name
	 */
	static public String iconFromImage( String image ) {

		if( image != null && image.endsWith( "_i1_16.gif" ) ) {
			return StringUtils.beforeLast( image, "_i1_16.gif" );
		}
		else {
			return image;
		}

	}
	
	
	
}
