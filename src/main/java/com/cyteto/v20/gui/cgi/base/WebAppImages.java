package com.cyteto.v20.gui.cgi.base;

import com.cyteto.v20.BSM;
import com.cyteto.v20.J;
import com.cyteto.v20.application.BsmLogger;
import com.cyteto.v20.application.Fullname;
import com.cyteto.v20.application.Server;
import com.cyteto.v20.application.SystemConfig;
import com.cyteto.v20.application.components.ServerComponent;
import com.cyteto.v20.log.Logger;
import com.cyteto.v20.util.image.ImageUtils;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.tools.ant.DirectoryScanner;

/**
 * This server component provides JIT access to images in the
 * 'WAP/images' folder.
 *
 */
public class WebAppImages implements ServerComponent {


    /**
     * The image file info cache.
     */
    private static final Map<String,Boolean> imagesExist = new HashMap<>();


    /**
     * The generated CSS file providing CSS icon classes.
     */
    private static File imagesCssFile = null;


    private final SystemConfig systemConfig;


    /**
     * Constructor.
     *
     * @param systemConfig the system configuration
     */
    public WebAppImages( SystemConfig systemConfig ) {
        this.systemConfig = systemConfig;
    }


    /**
     * Called during the RELOAD. Make the component re-load or re-initialize its
     * data.
     */
    public void reload() {
        // Clearing the cache makes the next exists() call check the disk again. The generated CSS
        // file in imagesCssFile is not reset here, so its icon list stays as first built.
        imagesExist.clear();
    }


    /**
     * Check if the given image file exists.
     *
     * @param image the image filename
     * @return true if the image file exists
     */
    public boolean exists( String image ) {
        // Misses are cached too, so a missing image is logged once per name until the next reload.
        Boolean exists = imagesExist.get( image );
        if ( exists == null ) {
            // Names resolve under the images folder of the WAP directory. A name may contain
            // subfolders.
            File file = new File( Fullname.fullname( systemConfig.getWAPDir() + "/images/" + image ));
            exists = file.exists();
            imagesExist.put( image, exists );
            if ( ! exists ) {
                logger.fatal( "Missing image file " + image );
            }
        }
        return exists;
    }


    /**
     * Get the CSS stylesheet containing CSS classes icon-xxx,
     * that render an icon of any of the standard 16x16 icons.
     *
     * @return the CSS file
     */
    public static File getImagesCss() {

        // The CSS file is built once per JVM and then reused by every caller.
        if ( imagesCssFile == null ) {
            try {
                File file = File.createTempFile( "images-", ".css" );
                // The file is removed when the JVM exits; until then the same path is returned.
                file.deleteOnExit();
                try {
                    PrintWriter out = new PrintWriter( new FileWriter( file ));

                    File imageDir = new File( Fullname.fullname(
                            BSM.getSystemConfig().getWAPDir() + "/images/" ));
                    DirectoryScanner scanner = new DirectoryScanner();
                    scanner.setBasedir( imageDir );
                    List<String> includes = new ArrayList<>();
                    // Legacy 16x16 GIFs are matched in the images folder itself only; PNGs are
                    // matched at any depth below famfamfam.
                    includes.add( "*_i1_16.gif" );
                    includes.add( "famfamfam/**/*.png" );
                    scanner.setIncludes( includes.toArray( new String[ includes.size() ] ));
                    scanner.scan();

                    for ( String fileName : scanner.getIncludedFiles() ) {
                        // The class name is lowercased, but the url below keeps the original case
                        // of fileName.
                        String icon = fileName.toLowerCase();
                        if ( icon.endsWith( "_i1_16.gif" )) {
                            icon = J.before( icon, "_i1_16.gif" );
                        } else if ( icon.endsWith( ".png" )) {
                            icon = J.before( icon, ".png" );
                        }
                        // The fff_ prefix keeps famfamfam icons apart from legacy icons with the
                        // same base name.
                        if ( icon.startsWith( "famfamfam/" )) {
                            icon = "fff_" + J.after( icon, "famfamfam/" );
                        }
                        // The url is relative, so it resolves against the stylesheet's own URL: an
                        // images folder must sit beside it. The important flag overrides other
                        // background images on the element.
                        out.println( ".icon-" + icon + " { background-image:url( images/" + fileName + ") ! important; }" );
                    }
                    out.close();
                } catch ( IOException ex ) {
                    BsmLogger.log( ex );
                }
                // The field is set even if writing failed above, so an incomplete file is kept and
                // not rebuilt. Only a failure in createTempFile leaves it null, and the next call
                // tries again.
                imagesCssFile = file;
            } catch ( IOException ex ) {
                BsmLogger.log( ex );
            }
        }

        return imagesCssFile;

    }


    /**
     * Get the instance.
     *
     * @return the instance attached to the current server
     */
    public static WebAppImages getInstance() {
        return Server.getServer().getComponentOfType( WebAppImages.class );
    }


    /**
     * Return the image filename for a legacy icon.
     *
     * @param image the legacy icon
     *
     * @return the image filename
     */
    public static String filename( String image ) {
        return ImageUtils.imageFromIcon( image );
    }


    private static final Logger logger = BsmLogger.logger;

}
