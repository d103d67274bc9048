package com.cyteto.v20.gui.view;

import org.junit.Assert;
import org.junit.Test;

/**
 * Captions of labels and buttons: untrusted text is escaped except for a few formatting tags,
 * captions made by the program are kept.
 */
public class LabelComponentTest
{

    @Test
    public void untrustedCaptionIsEscaped()
    {
        LabelComponent label = new ButtonComponent( "Save", null );
        label.setCaption( "<b>Total</b> <script>x</script>" );
        Assert.assertEquals( "<b>Total</b> &#60;script&#62;x&#60;&#47;script&#62;", label.getCaption() );

        label.setCaption( "<a href=\"x\">link</a>", true );
        Assert.assertEquals( "<a href=\"x\">link</a>", label.getCaption() );

        label.setCaption( null );
        Assert.assertNull( label.getCaption() );
    }

}
