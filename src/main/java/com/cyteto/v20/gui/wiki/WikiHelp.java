/*
 * Produces the wiki markup for the help page from a fixed, ordered table of tag entries filled
 * once by the static initializer. For a known tag, getWikiCodeForHelp prints that entry's heading
 * and explanation. For an empty or unknown tag, it prints a translated prompt followed by one
 * padded line per entry from printLine. Descriptions are translated under the category Wiki, while
 * tags and explainer text are emitted as they are.
 */
package com.cyteto.v20.gui.wiki;

import com.cyteto.v20.J;
import com.cyteto.v20.locale.Phrase;
import com.cyteto.v20.locale.Translator;
import com.cyteto.v20.util.StringUtils;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Utility class for generating the wiki help page.
 *
 */
public class WikiHelp {

    static class HelpItem {
        private final String tag;
        private final String description;
        private final String explainer;
        
        public HelpItem( String tag, String description, String explainer ) {
            this.tag = tag;
            this.description = description;
            this.explainer = explainer;
        }
    }

    /**
     * LinkedHashMap keeps insertion order, so tags are listed in the order of the put calls below.
     */
    private static Map<String, HelpItem> items = new LinkedHashMap<String, HelpItem>();

    static {
        // Only the code entry has explainer text; the others have an empty one and so show just
        // their heading line.
        items.put( "code", new HelpItem( "code", "Code will show unformatted text and code", 
                "\nRaw text which will not be changed\nand can even be wiki code.\n\nExample:\n\n" +
                "<<code>\n" +
                "This code will create a title: <title=Hello World>\n" +
                "<code>>"
        ));
        items.put( "title", new HelpItem( "title", "Show title or sub title", "" ));
        items.put( "link", new HelpItem( "link", "Link to a wiki page ot website", "" ));
        items.put( "separator", new HelpItem( "separator", "Separator line", "" ));
        items.put( "image", new HelpItem( "image", "Show images", "" ));
    }

    /**
     * Create wiki code to display help
     * @param translator
     * @param whichTag tag to show help for, or empty for the list of all tags
     * @return wiki code
     */
    public static String getWikiCodeForHelp( Translator translator, String whichTag ) {

        StringBuffer result = new StringBuffer();

        HelpItem item = null;

        // A tag for which J.isEmpty holds goes straight to the full list, and an unknown tag gets
        // an unknown-tag phrase placed before that list.
        if ( !J.isEmpty( whichTag ) ) {
           item = items.get( whichTag );
           if ( item == null ) {
              result.append( Phrase.unknown( whichTag ).toString( translator ) + "\n\n" );
           }
        }

        if ( item == null ) {

            result.append( translator.getCaption( "Wiki", "Please enter one of these commands to get help for a special tag" ) + "\n\n" );

            for ( HelpItem i : items.values() ) {
                printLine( result, translator, i.tag, i.description );
            }

        } else {

            result.append( "<" + item.tag + "> - " + translator.getCaption( "Wiki", item.description ) + "\n\n" );

            result.append( item.explainer );

        }

        return result.toString();
    }



    private static void printLine( StringBuffer result, Translator translator, String tag, String description ) {
        // Pads with 30 dots and cuts to 30 characters so the descriptions line up: for the tag
        // code, "<help=code> " is 12 characters, so 18 dots follow, then a space and the
        // description; a longer prefix is cut at 30.
        String text = "<help=" + tag + "> " + StringUtils.repeat( ".", 30 );
        result.append( text.substring( 0, 30 ) + " " + translator.getCaption( "Wiki", description ) + "\n" );
    }

}
