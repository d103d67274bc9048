package com.cyteto.v20.util;

import java.util.ArrayList;
import java.util.List;

/**
 * Tokenizes a line of a CSV file
 */
@Deprecated
public class Tokenizer {
    public static void main( String[] p_parameters )
        throws Exception {
        String itemSeparator = p_parameters[0];
        String stringIndicator = p_parameters[1];
        String line = p_parameters[2];
        List<String> items = Tokenizer.tokenize( line, itemSeparator, stringIndicator, false, true );
        for (int i = 0; i < items.size(); i++) {
            System.out.println( items.get(i) );
        }
    }

    /**
     * Tokenizes the given line and returns the items as a list
     */
    @Deprecated
    public static List<String> tokenize( StringBuffer p_line, String p_itemSeperator, String p_stringIndicator )
        throws Exception {
        return tokenize( p_line.toString(), p_itemSeperator, p_stringIndicator, true, false );
    }

    /**
     * Tokenizes the given line and returns the items as a list
     * Example:
     * Input "Peter;Paul;Mary;Helga" with separator ";" and no
     * stringIndicators returns a list of "Peter","Paul","Mary","Helga"
     * Example:
     * Input "Peter";"Paul";"Mary";"Helga" with separator ";" and
     * the stringIndicator " returns a list of "Peter","Paul","Mary","Helga"
     * If the separator is empty, an exception is thrown.
     * @param p_line the line to tokenize
     * @param p_itemSeperator the item separator String
     * @param p_stringIndicator the string indicator String
     * @param p_removeStringIndicator if true the string indicators will
     *               be removed from the ouput.
     *               if false, it will be preserved.
     * @param p_setEscapeChar if true, the escape character "\" escapes the
     *               following char; escaped chars are preserved together
     *               with their escape character.
     */
    public static List<String> tokenize( String p_line, String p_itemSeperator,
            String p_stringIndicator, boolean p_removeStringIndicator,
            boolean p_setEscapeChar ) throws Exception {
        List<String> localResult = new ArrayList<String>();
        if (p_itemSeperator.equals( "" )) {
            throw new Exception( "Unable to tokenize a String without itemSeparator" );
        }
        if ((p_stringIndicator != null) && p_stringIndicator.equals( "" )) {
            p_stringIndicator = null;
        }
        boolean escaped = false;
        boolean qoutationMarksOpen = false;
        List<Integer> matchIndicesItemSep = new ArrayList<Integer>();
        List<Integer> matchIndicesStringInd = new ArrayList<Integer>();
        boolean matchedItemSep = false;
        boolean matchedStringInd = false;
        int maxMatchingItemSep = 0;
        int maxMatchingStringInd = 0;
        StringBuffer rf_returnElement = new StringBuffer();
        int pos = 0;
        for (pos = 0; pos < p_line.length(); pos++) {
            char actualChar = p_line.charAt( pos );
            if ( p_setEscapeChar && !escaped && (actualChar == 92) ) {
                escaped = true;
                matchIndicesItemSep.clear();
                matchIndicesStringInd.clear();
                if ((maxMatchingItemSep != 0) || (maxMatchingStringInd != 0)) {
                    // append the partially matched chars before the escape character
                    if (maxMatchingItemSep < maxMatchingStringInd) {
                        append( rf_returnElement, p_line, pos, maxMatchingStringInd );
                    } else {
                        append( rf_returnElement, p_line, pos, maxMatchingItemSep );
                    }
                    maxMatchingItemSep = 0;
                    maxMatchingStringInd = 0;
                }
                rf_returnElement.append( actualChar );
            } else {
                if (escaped) {
                    rf_returnElement.append( actualChar );
                    escaped = false;
                } else {
                    if (!qoutationMarksOpen)
                        matchedItemSep = check( matchIndicesItemSep,
                                p_itemSeperator, actualChar );
                    matchedStringInd = check( matchIndicesStringInd,
                            p_stringIndicator, actualChar );
                    if (matchIndicesItemSep.size() != 0) {
                        maxMatchingItemSep++;
                    }
                    if (matchIndicesStringInd.size() != 0) {
                        maxMatchingStringInd++;
                    }
                    if (matchedItemSep && (maxMatchingStringInd > maxMatchingItemSep)) {
                        // we have started to match a string field indicator, append the
                        // characters
                        append( rf_returnElement, p_line,
                                pos - (maxMatchingStringInd - maxMatchingItemSep - 1),
                                maxMatchingStringInd
                                        - maxMatchingItemSep );
                    }
                    boolean appendChar = false;
                    if (matchedStringInd || matchedItemSep) {
                        matchIndicesItemSep.clear();
                        matchIndicesStringInd.clear();
                        maxMatchingItemSep = 0;
                        maxMatchingStringInd = 0;
                    }
                    if ((matchIndicesStringInd.size() == 0)
                            && (matchIndicesItemSep.size() == 0)) {
                        // we are not in the middle of matching a separator or indicator
                        appendChar = true; // does not mean that we are going to append
                        // because this depends on what is set in the "if" below
                        if ((maxMatchingItemSep != 0) || (maxMatchingStringInd != 0)) {
                            // we were matching single chars for quite some time, but did
                            // not find something that made sense, and now it sure was
                            // just a bunch of chars
                            if (maxMatchingItemSep < maxMatchingStringInd) {
                                append( rf_returnElement, p_line, pos,
                                        maxMatchingStringInd );
                            } else {
                                append( rf_returnElement, p_line, pos, maxMatchingItemSep );
                            }
                            maxMatchingItemSep = 0;
                            maxMatchingStringInd = 0;
                        }
                    }
                    if (qoutationMarksOpen) {
                        if (matchedStringInd) {
                            qoutationMarksOpen = false;
                            if (!p_removeStringIndicator)
                                rf_returnElement.append( p_stringIndicator );
                        } else {
                            if (appendChar) {
                                rf_returnElement.append( actualChar );
                            }
                        }
                    } else {
                        if (matchedStringInd) {
                            qoutationMarksOpen = true;
                            if (!p_removeStringIndicator)
                                rf_returnElement.append( p_stringIndicator );
                        } else {
                            if (matchedItemSep) {
                                localResult.add( rf_returnElement.toString() );
                                rf_returnElement = new StringBuffer();
                            } else {
                                if (appendChar) {
                                    rf_returnElement.append( actualChar );
                                }
                            }
                        }
                    }
                }
            }
        }
        localResult.add( rf_returnElement.toString() );
        return (localResult);
    }

    protected static void append( StringBuffer p_to, String p_from, int p_fromPos,
            int p_numberOfChars ) {
        for (int i = (p_fromPos - p_numberOfChars); i < p_fromPos; i++) {
            p_to.append( p_from.charAt( i ) );
        }
    }

    protected static boolean check( List<Integer> p_matchIndices, String p_seperator,
            char p_actualChar ) {
        // looking if the p_actualChar matches the one character that we are looking for..
        // this can be called several times in a row to see if several p_actualChars match
        // the p_seperator..
        // the matchIndices is a List of indices for which positions of the separator it is
        // true
        // that the current chars of the items in the list matched.
        // i.e. [45, 3, 7]
        // if we are looking for two characters, we need to make sure that the current char
        // that we are looking at is actually the next char in the given separator..
        // i.e. matchIndices = [1, 2, 3];
        // this means that chars with indice 1, 2 and 3 of a separator passed through this
        // method formerly matched.
        // now the next char is matched and if it is the sucessor of one of the listed
        // indices, this will be incremented by 1 in the list..
        // next pass: matchIndices = [2, 3, 4];
        // this check goes on until we find out that the next char does not match..
        // in this case, we are back in the state that we were in the beginning..
        // matchIndices is a zero length list now
        if (p_seperator == null)
            return false;
        if (p_seperator.length() == 0)
            return false;
        int i = 0;
        while (i < p_matchIndices.size()) {
            // are there any numbers for which we were already matching a char ?
            Integer thisPos = (Integer) p_matchIndices.get( i );
            // we take the element at the position pointed to by the p_matchIndices,
            // and look if that matches the character of actual_char..
            if (p_seperator.charAt( thisPos.intValue() + 1 ) == p_actualChar) {
                // match
                // we are still matching
                // no need to add this number. acutally, we have to add the same
                // number
                // with a value of one higher now.
                p_matchIndices.remove( i );
                thisPos = Integer.valueOf( thisPos.intValue() + 1 );
                p_matchIndices.add( thisPos );
                i++;
            } else {
                // not matching anymore
                // forget it
                p_matchIndices.remove( i );
            }
            // we now know that we have a match if the match index plus one is
            // equal to the length of the separator string..
            if (thisPos.intValue() + 1 == p_seperator.length()) {
                p_matchIndices.clear();
                return (true);
            }
        }
        if (p_seperator.charAt( 0 ) == p_actualChar) {
            if (p_seperator.length() == 1) {
                // in this case it is sure that we have a match because the length of the
                // separator
                // is one and this char matches it..
                return (true);
            }
            p_matchIndices.add( Integer.valueOf( 0 ) );
        }
        return (false);
    }
}
