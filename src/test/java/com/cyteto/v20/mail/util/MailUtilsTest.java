package com.cyteto.v20.mail.util;

import org.junit.Assert;
import org.junit.Test;

import com.cyteto.v20.mail.mail2.MailPart;

/**
 * The text of a mail part as EMail sends it: text marked "$eml$" is meant only for e-mails, so an
 * e-mail keeps it without the marker, while the mailer drops it up to the end of its line.
 */
public class MailUtilsTest
{

    @Test
    public void emailOnlyTextIsKeptForEmailsAndDroppedOtherwise()
    {
        MailPart part = new MailPart( "Hello\n$eml$<img src=\"logo.png\">\nBye $eml$(sent by mail)" );

        Assert.assertEquals( "Hello\n<img src=\"logo.png\">\nBye (sent by mail)", part.getPreparedText( true ) );
        Assert.assertEquals( "Hello\n\nBye ", part.getPreparedText( false ) );
        Assert.assertNull( new MailPart( (String) null ).getPreparedText( true ) );
    }

}
