package com.cyteto.v20.util.textsearch;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Replacing of regular expression matches with a replacement computed for each match.
 */
public class RegexUtils {



    /**
     * Computes the replacement text of one match.
     */
    public interface Replacer {

        String replace( Matcher matcher );

    }



    /**
     * Replaces every match by the same text.
     */
    public static class FixedReplacer implements Replacer {

        private final String replacement;


        public FixedReplacer( String replacement ) {
            this.replacement = replacement;
        }


        @Override
        public String replace( Matcher matcher ) {
            return replacement;
        }

    }



    /**
     * Replaces every match of the pattern in the text; the replacement is taken literally.
     */
    public static StringBuffer replaceAll( Pattern pattern, CharSequence text, Replacer replacer ) {
        return replaceAll( pattern, text, replacer, false );
    }



    /**
     * Replaces every match of the pattern in the text.
     *
     * @param groupReferences
     *            true: "$n" and "${name}" in a replacement stand for the groups of the match, as
     *            in Matcher.appendReplacement; false: the replacement is taken literally.
     */
    public static StringBuffer replaceAll( Pattern pattern, CharSequence text, Replacer replacer, boolean groupReferences ) {
        StringBuffer result = new StringBuffer();
        Matcher matcher = pattern.matcher( text );
        while ( matcher.find() ) {
            String replacement = replacer.replace( matcher );
            if ( replacement == null ) {
                replacement = "";
            }
            matcher.appendReplacement( result, groupReferences ? replacement : Matcher.quoteReplacement( replacement ) );
        }
        matcher.appendTail( result );
        return result;
    }

}
