/*
 * Builds a form for trying a regular expression against sample text, then shows the matches, their
 * groups and two optional replacement results in the Result field. The constructor seeds the
 * document with default values and lays out one field per row. The Perform button calls perform,
 * which reads the values back and writes a single report text into Result.
 */
package com.cyteto.v20.util.textsearch;

import com.cyteto.v20.J;
import com.cyteto.v20.action.MicroCallback;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.gui.Geometry;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.view.FieldComponent;
import com.cyteto.v20.util.StringList;
import com.cyteto.v20.util.exception.ExceptionUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RegexTestView extends View {

    public RegexTestView( Application application ){
        super(application);
        Document document = getDocument();
        Geometry g = new Geometry();
        setComponentSpacing(4);

        setCaption("Test regular expressions");

        // With the default sample this pattern finds two matches, each split into three groups: a
        // run up to the first whitespace, the whitespace itself, and the next run, which stops at
        // the semicolon. The default replacement therefore puts group 3 before group 1.
        document.addValue("Regex", new Value("([^\\s;]+)(\\s)([^\\s;]+)"));
        document.addValue("Sample", new Value("Max Mustermann; Sabine Bürger"));
        document.addValue("Replacement", new Value("LastName = $3, FirstName = $1"));
        document.addValue("Velocity", new Value("$Group3.toUpperCase() $Group1"));
        document.addValue("Result", new Value(""));

        addLabel(g, "Regex  <a href=\"http://java.sun.com/javase/6/docs/api/java/util/regex/Pattern.html\" target=\"doc\">Java Regex API</a>" );
        // Each newLine result is assigned back to g, so the next label or field uses the new
        // geometry instead of the old one.
        g = g.newLine();
        FieldComponent field = addField(g, "Regex");
        field.setTextColumns(50);
        g = g.newLine();

        addLabel(g, "Sample");
        g = g.newLine();
        field = addField(g, "Sample");
        field.setTextColumns(80);
        field.setTextRows(2);
        g = g.newLine();

        addLabel(g, "Replacement [optional] (use $0 for full match, $1, $2,... for group 1, 2...)");
        g = g.newLine();
        field = addField(g, "Replacement");
        field.setTextColumns(80);
        field.setTextRows(3);
        g = g.newLine();

        addLabel(g, "Velocity based replacement [optional] (use $Group0, $Group1, $Group2, like above)");
        g = g.newLine();
        field = addField(g, "Velocity");
        field.setTextColumns(80);
        field.setTextRows(3);
        g = g.newLine();

        // The anonymous callback only forwards to perform, so all work uses the values the fields
        // hold when the button is pressed.
        addButton(g  , "Perform", null, null, new MicroCallback( getCallbacks() ) {
            @Override
            public void callback(){
                RegexTestView.this.perform();
            }
        }, null );

        g = g.newLine();

        addLabel(g, "Result");
        g = g.newLine();
        field = addField(g, "Result");
        field.setTextColumns(80);
        field.setTextRows(6);
        g = g.newLine();

    }

    private void perform(){
        String regex = document.stringValue("Regex");
        String sample = document.stringValue("Sample");
        String replacement = document.stringValue("Replacement");
        String velocity = document.stringValue("Velocity");

        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(sample);
        StringList result = new StringList("\n");
        // m numbers the matches from 1 and also decides when to write the Matches heading, so no
        // heading appears when find never succeeds.
        int m=1;
        while ( matcher.find() ){
            if ( m==1 ){
                result.add("Matches:");
            }
            result.add("\n  m"+m+": '"+matcher.group()+"'");
            int groupCount = matcher.groupCount();
            if ( groupCount>0 ){
                result.add("  Groups:");
                for ( int g=1; g<=groupCount; g++ ){
                    // A group that took no part in the match returns null, which the string
                    // concatenation prints as 'null'.
                    result.add("    g"+g+": '"+matcher.group(g)+"'");
                }
            }
            m++;
        }

        if ( J.notEmpty(replacement) ){
            // Each replacement runs in its own try block, so a failure is written into the result
            // as a stack trace and the other replacement still runs.
            try {
                StringBuffer replaced = RegexUtils.replaceAll(pattern, sample, new RegexUtils.FixedReplacer(replacement), true);
                result.add("\nReplaced result:");
                result.add(replaced.toString());
            } catch (Exception ex) {
                result.add(ExceptionUtils.getStackTrace(ex));
            }

        }

        if ( J.notEmpty(velocity) ){
            try {
                VelocityReplacer replacer = new VelocityReplacer(application, velocity);
                StringBuffer replaced = RegexUtils.replaceAll(pattern, sample, replacer);
                result.add("\nVelocity replaced result:");
                result.add(replaced.toString());
            } catch (Exception ex) {
                result.add(ExceptionUtils.getStackTrace(ex));
            }

        }


        // The report replaces the whole Result value, so each run shows only its own output.
        document.set("Result", result.toString());

    }


}
