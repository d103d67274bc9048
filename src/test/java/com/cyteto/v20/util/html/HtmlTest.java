package com.cyteto.v20.util.html;

import org.junit.Assert;
import org.junit.Test;

/**
 * The HTML of the REST documentation pages: headings, table rows with links in their cells,
 * elements with attributes and nested content.
 */
public class HtmlTest
{

    @Test
    public void referenceTableWithLinkCells()
    {
        Html html = new Html();
        html.h( 2, "Reference" );
        html.s( "table" );
        Tag link = html.tag( "a", "href=" + Html.url( " http://host/ ", "doc/", "crudl" ) ).add( "CRUDL" );
        html.row( link, "Read" );
        html.link( "#top", "Top", null );
        html.e( "table" );

        Assert.assertEquals( "\n\n<h2>Reference</h2>\n\n<table>"
                + "<tr><td><a href=\"http://host/doc/crudl\">CRUDL</a></td><td>Read</td></tr>\n"
                + "<a href=\"#top\">Top</a></table>", html.toString() );
    }

    @Test
    public void attributesAndNestedElements()
    {
        Html html = new Html();
        html.empty( "textarea", "cols=60", "", "readonly", "title=say \"hi\"" );

        Tag div = html.tag( "div", "id=reply1", null );
        Tag span = div.add( "x" ).add( "span", "class=a=b" );
        // A child is written with its parent, not on its own.
        Assert.assertSame( html, span.add( "y" ).end() );
        Assert.assertEquals( "<textarea cols=\"60\" readonly title=\"say &quot;hi&quot;\"></textarea>", html.toString() );

        div.end();
        Assert.assertTrue( html.toString(), html.toString().endsWith( "<div id=\"reply1\">x<span class=\"a=b\">y</span></div>" ) );
    }
}
