package com.cyteto.v20.util.fo;

import com.cyteto.v20.J;
import com.cyteto.v20.locale.Translator;

import java.util.HashMap;
import java.util.Map;

/**
 * Helper placed into the Velocity context under "bsm" for captions and image URLs.
 */
public class BsmTemplateTools {

    private final Translator translator;
    private Map<String, String> defaultImages = new HashMap<String, String>();

    public BsmTemplateTools( Translator translator ) {
        this.translator = translator;
    }

    public String local( String internal ) {
        return local( "Document", internal );
    }

    /**
     * Get the correct caption depending on the set language.
     *
     * @param captionsCategory e.g. "Document"
     * @param internal         internal name of the caption
     */
    public String local( String captionsCategory, String internal ) {
        return translator.getCaption( captionsCategory, internal );
    }

    /**
     * Choose the correct caption, given the currently used language.
     *
     * @param captions captions in the form "language:text"
     */
    public String lang( String ... captions ) {
        // With language "de", lang("en:Yes", "de:Ja") returns the "de" entry's text. Without a
        // match, the fallback comes from the first caption yielding non-empty text.
        String prefix = translator.getLanguage() + ":";
        String firstFound = "";
        for( String caption : captions ) {
            if( caption.startsWith( prefix ) ) {
                return J.afterFirst( caption,prefix );
            }
            if( J.isEmpty( firstFound ) ) {
                firstFound = J.afterFirst( caption, ":" );
            }
        }
        return firstFound;
    }

    public void addDefaultImages( Map<String, String> images ) {
        for( Map.Entry<String, String> image : images.entrySet() ) {
            defaultImages.put(image.getKey(), "url(file:///"+image.getValue()+")" );
        }
    }

    public String image( String name ) {
        if( defaultImages.containsKey( name ) ) {
            return defaultImages.get( name );
        }
        else {
            // An unknown name gives an empty string, never null.
            return "";
        }
    }
}
