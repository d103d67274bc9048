/*
 * JUnit tests that feed sample wiki markup into WikiPage.parse. Most tests only check that parsing
 * each construct (titles, links, code blocks, separators, images, and queries with idql) finishes
 * without an exception. testToString also checks that formatting the parsed tree reproduces the
 * source exactly. A stub Translator maps three English captions to German and back and answers
 * null everywhere else.
 */
package com.cyteto.v20.gui.wiki;

import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.locale.Captions;
import com.cyteto.v20.locale.Translator;

import java.text.NumberFormat;
import java.util.Locale;

import org.junit.Assert;
import org.junit.Test;

public class WikiTest {

    @Test
    public void test() {

        String source = "[title:Wiki]\n\n" +
            "[title:Content;size:2]\n\n" +
            "1. [link:bsm;text:BSM]\n" +
            "2. [link:projectile;text:Projectile]\n\n" +
            "[link:;text:zur\u00fcck]\n\n" +
            "End";
        // There is no assertion: the test passes as long as parse throws nothing.
        WikiPage page = new WikiPage();
        page.parse( source );
    }

    @Test
    public void testCode() {

        // Places a field tag between two [code] markers, with plain text before, between and after
        // them.
        String source = "aaa\n[code]\nbbb\n[field:Name]\n[code]\nccc";
        WikiPage page = new WikiPage();
        page.parse( source );
    }

    @Test
    public void testSeparator() {

        String source = "aaa\n---\nbbb\n";
        WikiPage page = new WikiPage();
        page.parse( source );
    }


    @Test
    public void testImage() {

        String source = "[image:test.png]";
        WikiPage page = new WikiPage();
        page.parse( source );
    }


    @Test
    public void testQuery() {

        // A query tag followed by an idql block of the same name, closed by a bare [idql] marker.
        String source = "[query:test]\n[idql:test]\nEmployee: Name != \"\"\n[idql]";
        WikiPage page = new WikiPage();
        page.parse( source );
    }

    @Test
    public void testToString() {

    	String source = "[title:Wiki]\n\n" +
                "[title:Content;size:2]\n\n" +
                "1. [link:bsm;text:BSM]\n" +
                "2. [link:projectile;text:Projectile]\n\n" +
                "[link:;text:zur\u00fcck]\n\n" +
                "End\n";
        WikiPage page = new WikiPage();
        page.parse( source );

        // Compares the whole text, trailing newline included, so any change in how nodes format
        // their markup breaks this test.
        Assert.assertEquals( source, page.toString() );
    }


    /**
     * getCaption(category, caption) and getCaptionBack are inverse lookups over the same three
     * pairs; a null caption makes caption.equals throw NullPointerException.
     */
    private static Translator translator = new Translator() {

		@Override
		public String getLanguage() {
			return null;
		}

		@Override
		public Locale getLocale() {
			return null;
		}

		@Override
		public void setLanguage( String language ) {
		}

		@Override
		public Captions getCaptions() {
			return null;
		}

		@Override
		public String getCaption( String text ) {
			return null;
		}

		@Override
		public String getCaption( String linkClient, DocumentLink link, boolean toClient ) {
			return null;
		}

		@Override
		public String getCaption( DocumentLink link, boolean toClient ) {
			return null;
		}

		@Override
		public String getCaption( DocumentLink link ) {
			return null;
		}

		@Override
		public String getCaption( String category, String caption ) {
	        if ( caption.equals( "Gender" ) ) {
	            return "Anrede";
	        }
	        if ( caption.equals( "Customer" ) ) {
	            return "Kontakt";
	        }
	        if ( caption.equals( "Customer1" ) ) {
	            return "Firmenname";
	        }
	        return null;
		}

		@Override
		public String getCaptionBack( String category, String caption ) {
	        if ( caption.equals( "Anrede" ) ) {
	            return "Gender";
	        }
	        if ( caption.equals( "Kontakt" ) ) {
	            return "Customer";
	        }
	        if ( caption.equals( "Firmenname" ) ) {
	            return "Customer1";
	        }
	        return null;
		}

		@Override
		public String formatInDefaultCurrency( double amount, NumberFormat language ) {
			return null;
		}

		@Override
		public String formatInDefaultCurrency( double amount ) {
			return null;
		}
    };

}
