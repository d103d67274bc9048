package com.cyteto.v20.util.textsearch;

import java.util.regex.Pattern;

import org.junit.Assert;
import org.junit.Test;

/**
 * Replacing the matches of a regular expression, as the regex test view does with a fixed
 * replacement and with a computed one.
 */
public class RegexUtilsTest
{

    @Test
    public void fixedReplacementMayReferToGroups()
    {
        Pattern pattern = Pattern.compile( "(\\d+)-(\\d+)" );
        Assert.assertEquals( "from 2 to 1, from 4 to 3",
                RegexUtils.replaceAll( pattern, "1-2, 3-4", new RegexUtils.FixedReplacer( "from $2 to $1" ), true ).toString() );
        // Without group references, '$' and '\' are plain text.
        Assert.assertEquals( "$1\\, $1\\",
                RegexUtils.replaceAll( pattern, "1-2, 3-4", new RegexUtils.FixedReplacer( "$1\\" ) ).toString() );
    }

    @Test
    public void computedReplacementIsTakenLiterally()
    {
        // A computed (Velocity) replacement may hold '$'; no replacement removes the match.
        RegexUtils.Replacer replacer = matcher -> matcher.group( 1 ) == null ? null : "$" + matcher.group( 1 ).toUpperCase();
        Assert.assertEquals( "$A$B", RegexUtils.replaceAll( Pattern.compile( "([a-z])|-" ), "a-b", replacer ).toString() );
    }
}
