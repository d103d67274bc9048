package com.cyteto.v20.format.token;

import com.cyteto.v20.format.Token;

import java.net.URL;

/**
 * References an image, given either as a file, as a URL or as an image in memory. Only one of
 * them is set.
 */
public class Image extends Token {

    private static final long serialVersionUID = 1L;

    private String filename;
    private URL url;
    private transient java.awt.Image image;


    public Image( String _filename ) {
        filename = _filename;
    }


    public Image( URL _url ) {
        url = _url;
    }


    public Image( java.awt.Image _image ) {
        image = _image;
    }


    public String getFilename() {
        return filename;
    }


    public URL getUrl() {
        return url;
    }


    public java.awt.Image getImage() {
        return image;
    }

}
