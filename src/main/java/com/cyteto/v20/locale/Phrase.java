/*
 * Builds user-facing messages from fixed English templates. Each static method hands Loc.phrase a
 * template with $0, $1 or $2 placeholders, followed by its arguments in placeholder order, and
 * returns the result. Most overloads that take an int count call a separate Loc.phrase overload
 * with the count and an Object array, rather than putting the count into the text. The or and and
 * methods join several localizeable objects through the two chain methods, which build a
 * SimpleLocalizeableChain with comma separators and a localized final conjunction. No method keeps
 * state between calls; the only shared values are the two static fields set when the class is
 * initialized.
 */
package com.cyteto.v20.locale;

import com.cyteto.v20.util.NumberUtils;

import java.util.Collection;
import java.util.Iterator;

/**
 * Static to make usuage easier.
 */
public class Phrase {


    /** e.g. Phrase.mustBe("empty") */
    public final static Phrase Phrase = new Phrase();

    /**
     * Built once when the class is initialized and shared by every caller; unlike the methods
     * below, it takes no placeholder value.
     */
    public final static LocalizedString noEntriesFound = Loc.phrase( "No entries found" );

    /**
     * Each argument after the template lines up with the placeholder of the same index, so
     * reallyDelete(x) supplies x for $0 in "Really delete $0 ?"; the methods with two or three
     * placeholders below rely on the same positional order.
     */
    public static LocalizedString reallyDelete( Object what ) { return Loc.phrase( "Really delete $0 ?", what ); }
    /**
     * The template has no placeholder, so no argument follows it; pleaseWait and pleaseSave have
     * the same shape.
     */
    public static LocalizedString reallyContinue() { return Loc.phrase( "Really continue?" ); }
    public static LocalizedString recalculate( Object what ) { return Loc.phrase( "Recalculate $0", what ); }
    public static LocalizedString pleaseConfirm( Object what ) { return Loc.phrase( "Please confirm: $0", what ); }
    public static LocalizedString pleaseEnter( Object what ) { return Loc.phrase( "Please enter $0", what ); }

    public static LocalizedString mustBe( Object what ) { return Loc.phrase( "must be $0", what ); }
    public static LocalizedString mustBe( int count, Object what ) { return Loc.phrase( "must be $0", what ); }

    public static LocalizedString mustNotBeEmpty( Object what ) { return Loc.phrase( "$0 must not be empty", what ); }
    /**
     * The count goes to Loc.phrase as a separate first argument and the placeholder values are
     * wrapped in an Object array; the count is not written into the template, which still holds
     * only $0. For example, mustNotBeEmpty(2, "fields") passes 2, the template and {"fields"}.
     */
    public static LocalizedString mustNotBeEmpty( int count, Object what ) { return Loc.phrase( count, "$0 must not be empty", new Object[] { what } ); }

    public static LocalizedString mustBeEmpty( Object what ) { return Loc.phrase( "$0 must be empty", what ); }
    public static LocalizedString mustBeEmpty( int count, Object what ) { return Loc.phrase( count, "$0 must be empty", new Object[] { what } ); }

    public static LocalizedString isEmpty( Object what ) { return Loc.phrase( "$0 is empty", what ); }

    public static LocalizedString existsOverwrite( Object whats ) { return Loc.phrase( "$0 already exists. Overwrite?", whats ); }
    public static LocalizedString existsOverwrite( int count, Object whats ) { return Loc.phrase( count, "$0 already exists. Overwrite?", new Object[] { whats } ); }
    public static LocalizedString pleaseSelect( Object what ) { return Loc.phrase( "Please select: $0", what ); }

    public static LocalizedString pleasePerform( Object what ) { return Loc.phrase( "Please perform: $0", what ); }

    public static LocalizedString delete( Object what ) { return Loc.phrase( "delete $0", what ); }
    public static LocalizedString load( Object what ) { return Loc.phrase( "load $0", what ); }
    public static LocalizedString manage( Object what ) { return Loc.phrase( "manage $0", what ); }
    public static LocalizedString transfer( Object what ) { return Loc.phrase( "transfer $0", what ); }
    public static LocalizedString deleteNow( Object what ) { return Loc.phrase( "delete $0 now", what ); }

    public static LocalizedString change( Object what ) { return Loc.phrase( "change $0", what ); }

    public static LocalizedString create( Object what ) { return Loc.phrase( "create $0", what ); }
    public static LocalizedString wasDeleted( Object what ) { return Loc.phrase( "$0 was deleted", what ); }
    public static LocalizedString wasDeleted( int count, Object what ) { return Loc.phrase( count, "$0 was deleted", new Object[] { what } ); }
    public static LocalizedString wasLoaded( Object what ) { return Loc.phrase( "$0 was loaded", what ); }
    public static LocalizedString wasLoaded( int count, Object what ) { return Loc.phrase( count, "$0 was loaded", new Object[] { what } ); }
    public static LocalizedString wasSaved( Object what ) { return Loc.phrase( "$0 was saved", what ); }
    public static LocalizedString show( Object what ) { return Loc.phrase( "show $0", what ); }
    public static LocalizedString overwrite( Object what ) { return Loc.phrase( "Overwrite $0 ?", what ); }
    public static LocalizedString errorWhile( Object what ) { return Loc.phrase( "Error while $0", what ); }
    public static LocalizedString errorWhilePerforming( Object what ) { return Loc.phrase( "Error while performing $0", what ); }
    /**
     * what becomes $0 and reason becomes $1, in argument order.
     */
    public static LocalizedString cannotChangeReason( Object what, Object reason ) { return Loc.phrase( "Cannot change $0, reason: $1", what, reason ); }
    public static LocalizedString cannotSave( Object what ) { return Loc.phrase( "Cannot save $0", what ); }
    /**
     * err fills $0 and reason fills $1; the template places ". Reason: " between them.
     */
    public static LocalizedString reason( Object err, Object reason ) { return Loc.phrase( "$0. Reason: $1", err, reason ); }
    public static LocalizedString noAccessTo( Object resource ) { return Loc.phrase( "No access to $0", resource ); }
    public static LocalizedString mustBeEnabled( Object what ) { return Loc.phrase( "$0 must be enabled", what ); }
    public static LocalizedString notFound( Object what ) { return Loc.phrase( "$0 not found", what ); }
    public static LocalizedString showAll( Object what ) { return Loc.phrase( "Show all $0", what ); }
    /**
     * Unlike the other count overloads, count is turned into text with NumberUtils.formatInt and
     * becomes the $0 value itself, with what as $1, and the call has no separate count argument.
     * showAll(12, items) therefore passes formatInt(12) and items for "Show all $0 $1".
     */
    public static LocalizedString showAll( int count, Object what ) { return Loc.phrase( "Show all $0 $1", new Object[] { NumberUtils.formatInt(count), what } ); }
    public static LocalizedString select( Object what ) { return Loc.phrase( "select $0", what ); }
    public static LocalizedString stillExists( Object what ) { return Loc.phrase( "$0 still exists", what ); }
    public static LocalizedString wrongDateSpanOrder( Object what ) { return Loc.phrase( "Dates of begin and end of $0 in wrong order", what ); }
    /**
     * container is $0 and content is $1, so swapping the arguments reverses the meaning of the
     * sentence.
     */
    public static LocalizedString mayNotContain( Object container, Object content ) { return Loc.phrase( "$0 may not contain $1", container, content ); }
    public static LocalizedString limitExceededBy( Object limit, Object by ) { return Loc.phrase( "Limit exceeded for $0 by $1", limit, by ); }
    public static LocalizedString perform( Object what ) { return Loc.phrase( "Perform: $0", what ); }
    public static LocalizedString cancel( Object what ) { return Loc.phrase( "Cancel $0", what ); }
    public static LocalizedString all( Object objects ) { return Loc.phrase( "all $0", objects ); }
    public static LocalizedString alreadyExists( Object one ) { return Loc.phrase( "$0 already exists", one ); }
    public static LocalizedString alreadyExists( int count, Object one ) { return Loc.phrase( count, "$0 already exists", new Object[] { one } ); }
    /**
     * The single quotes around the state come from the template, so the state value is inserted
     * between them as passed.
     */
    public static LocalizedString alreadyHasState( Object one, Object state ) { return Loc.phrase( "$0 already has state '$1'", one, state ); }
    /**
     * Both placeholder values go into the Object array in $0, $1 order, after the count.
     */
    public static LocalizedString alreadyHasState( int count, Object one, Object state ) { return Loc.phrase( count, "$0 already has state '$1'", new Object[] { one, state } ); }
    public static LocalizedString hasState( Object one, Object state ) { return Loc.phrase( "$0 has state '$1'", one, state ); }
    public static LocalizedString hasState( int count, Object one, Object state ) { return Loc.phrase( count, "$0 has state '$1'", new Object[] { one, state } ); }
    public static LocalizedString belongsTo( Object one, Object other ) { return Loc.phrase( "$0 belongs to $1", one, other ); }
    public static LocalizedString belongsTo( int count, Object one, Object other ) { return Loc.phrase( count, "$0 belongs to $1", new Object[] { one, other } ); }
    /**
     * Puts ", " between options and, before the last one, the localized word "or" passed to
     * Loc.wrap between two spaces. Options A, B, C read A, B or C, and two options read just A or
     * B. With no options, chain returns null.
     */
    public static LocalizeableChain or( LocalizeableObject... options ) { return chain( ", ", Loc.wrap( " ", Loc.phrase( "or" ), " " ), options ); }
    /**
     * The same separators as the array form; this passes the collection to the iterator-based
     * chain, so the result follows the collection's iteration order.
     */
    public static LocalizeableChain or( Collection<LocalizeableObject> options ) { return chain( ", ", Loc.wrap( " ", Loc.phrase( "or" ), " " ), options ); }
    /**
     * Same as or, but with the localized "and" before the last option.
     */
    public static LocalizeableChain and( LocalizeableObject... options ) { return chain( ", ", Loc.wrap( " ", Loc.phrase( "and" ), " " ), options ); }
    public static LocalizeableChain and( Collection<LocalizeableObject> options ) { return chain( ", ", Loc.wrap( " ", Loc.phrase( "and" ), " " ), options ); }
    /**
     * Declared to return LocalizeableObject rather than LocalizedString, as are forStatement,
     * download, pleaseSave, if_ and ifThen; what is $0 and of is $1.
     */
    public static LocalizeableObject of( Object what, Object of ) { return Loc.phrase( "$0 of $1", what, of ); }
    public static LocalizeableObject forStatement( Object what, Object forStatement ) { return Loc.phrase( "$0 for $1", what, forStatement ); }
    /**
     * sep goes before every option except the first and the last, and sepLast goes before the
     * last; both are plain Objects handed unchanged to append. Trace for {A, B, C}: at i=0 the
     * chain is created from A; i=1 is below length-1=2, so B is appended with sep; i=2 equals 2,
     * so C gets sepLast. A null array throws NullPointerException on options.length.
     */
    public static LocalizeableChain chain( Object sep, Object sepLast, LocalizeableObject... options ) {

        LocalizeableChain chain = null;
        for ( int i = 0; i < options.length; i++ ) {

            // chain still being null marks the first option, which seeds the chain; every later
            // option goes through append.
            if ( chain == null ) chain = new SimpleLocalizeableChain( options[ i ] );
            else {
                Object currrentSep = null;
                // Only the final index takes sepLast, so with two options the second is final and
                // no plain sep appears.
                if ( i < options.length - 1 ) currrentSep = sep;
                else currrentSep = sepLast;

                chain.append( currrentSep, options[ i ] );

            }

        }
        // Stays null when the loop never runs, so an empty array yields null; a single option
        // yields a chain with no separator.
        return chain;

    }

    /**
     * Same rule as the array version, but the position comes from the counter i because an
     * iterator has no index. i is compared with options.size() - 1, so the separators match the
     * array version only while size() agrees with the number of elements the iterator yields.
     */
    public static LocalizeableChain chain( Object sep, Object sepLast, Collection<LocalizeableObject> options ) {

        LocalizeableChain chain = null;
        // Counts every element, the first included, which is why the increment sits after the
        // if/else rather than inside it.
        int i = 0;
        for ( Iterator<LocalizeableObject> ei = options.iterator(); ei.hasNext(); ) {

            LocalizeableObject element = ei.next();
            if ( chain == null ) chain = new SimpleLocalizeableChain( element );
            else {

                Object currrentSep = null;
                // With four elements, i=1 and i=2 are below 3 and take sep, and i=3 takes sepLast.
                if ( i < options.size() - 1 ) currrentSep = sep;
                else currrentSep = sepLast;

                chain.append( currrentSep, element );

            }

            i++;

        }
        // An empty collection leaves chain null; a null collection throws NullPointerException at
        // options.iterator().
        return chain;

    }

    public static LocalizedString add( Object what ) { return Loc.phrase( "Add $0", what ); }
    public static LocalizedString wasAdjusted( Object what ) { return Loc.phrase( "$0 was adjusted", what ); }
    public static LocalizedString wasAdjusted( int count, Object what ) { return Loc.phrase( count, "$0 was adjusted", new Object[] { what } ); }
    public static LocalizedString wasChanged( Object what ) { return Loc.phrase( "$0 was changed", what ); }
    public static LocalizedString wasChanged( int count, Object what ) { return Loc.phrase( count, "$0 was changed", new Object[] { what } ); }
    public static LocalizedString wasRemoved( Object what ) { return Loc.phrase( "$0 was removed", what ); }
    public static LocalizedString wasRemoved( int count, Object what ) { return Loc.phrase( count, "$0 was removed", new Object[] { what } ); }
    public static LocalizedString wasAdded( Object what ) { return Loc.phrase( "$0 was added", what ); }
    public static LocalizedString wasAdded( int count, Object what ) { return Loc.phrase( count, "$0 was added", new Object[] { what } ); }
    public static LocalizedString wasCut( Object what ) { return Loc.phrase( "$0 was cut", what ); }
    public static LocalizedString wasCut( int count, Object what ) { return Loc.phrase( count, "$0 was cut", new Object[] { what } ); }
    public static LocalizedString wasCopied( Object what ) { return Loc.phrase( "$0 was copied", what ); }
    public static LocalizedString wasCopied( int count, Object what ) { return Loc.phrase( count, "$0 was copied", new Object[] { what } ); }
    public static LocalizedString notSupported( Object what ) { return Loc.phrase( "$0 is not supported", what ); }
    public static LocalizedString notSupportedIn( Object what, Object in ) { return Loc.phrase( "$0 is not supported in $1", what, in ); }
    public static LocalizedString wasSuccesful( Object what ) { return Loc.phrase( "Was sucessful: $0", what ); }
    /**
     * Both parts are typed LocalizedString rather than Object, so only phrases already built as
     * LocalizedString, such as results of methods in this class, can fill $0 and $1.
     */
    public static LocalizedString preconditionForThisIsThat( LocalizedString doThis, LocalizedString doThat ) { return Loc.phrase( "Precondition for: $0 is: $1", doThis, doThat ); }
    public static LocalizedString notAllowed( Object what ) { return Loc.phrase( "Not allowed: $0", what ); }
    /**
     * Only a count overload exists here; the count goes to Loc.phrase beside {what}, and $0 holds
     * what, not the number.
     */
    public static LocalizedString onlyAllowed( int count, Object what ) { return Loc.phrase( count, "Only $0 is allowed", new Object[] { what } ); }
    public static LocalizedString noneAvailable( Object what ) { return Loc.phrase( "None available: $0", what ); }
    public static LocalizedString notAvailable( Object what ) { return Loc.phrase( "Not available: $0", what ); }
    public static LocalizedString notDefined( Object what ) { return Loc.phrase( "Not defined: $0", what ); }
    public static LocalizedString isAvailable( Object what ) { return Loc.phrase( "is available: $0", what ); }
    public static LocalizedString isAvailable( int count, Object what ) { return Loc.phrase( count, "is available: $0", new Object[] { what } ); }
    public static LocalizedString discard( Object what ) { return Loc.phrase( "Discard $0", what ); }
    public static LocalizedString wasStarted( Object what ) { return Loc.phrase( "$0 was started", what ); }
    public static LocalizedString wasStopped( Object what ) { return Loc.phrase( "$0 was stopped", what ); }
    /**
     * Three placeholders: what is $0, expected is $1 and found is $2, so wrong("size", 3, 5)
     * passes them in that order.
     */
    public static LocalizedString wrong( Object what, Object expected, Object found ) { return Loc.phrase( "wrong: $0, Expected $1, found $2", what, expected, found ); }
    public static LocalizedString start( Object what ) { return Loc.phrase( "Start $0", what ); }
    public static LocalizedString stop( Object what ) { return Loc.phrase( "Stop $0", what ); }
    public static LocalizedString set( Object what ) { return Loc.phrase( "Set $0", what ); }
    public static LocalizedString setIn( Object what, Object in ) { return Loc.phrase( "Set $0 in $1", what, in ); }
    public static LocalizedString update( Object what ) { return Loc.phrase( "Update $0", what ); }
    public static LocalizedString hide( Object what ) { return Loc.phrase( "hide $0", what ); }
    public static LocalizedString related( Object what ) { return Loc.phrase( "Related $0", what ); }
    public static LocalizedString hasFinished( Object what ) { return Loc.phrase( "Has finished: $0", what ); }
    /**
     * what fills $0 and in fills $1; searchFor below is the same sentence without the location.
     */
    public static LocalizedString searchForIn( Object what, Object in ) { return Loc.phrase( "Search for $0 in $1", what, in ); }
    public static LocalizedString searchFor( Object what ) { return Loc.phrase( "Search for $0", what ); }
    public static LocalizedString close( Object what ){ return Loc.phrase( "Close $0", what ); }
    public static LocalizedString unknown( Object what ){ return Loc.phrase( "Unknown: $0", what ); }
    public static LocalizedString about( Object replacement ){ return Loc.phrase( "About $0", replacement ); }
    public static LocalizedString attention( Object replacement ){ return Loc.phrase( "Attention: $0", replacement ); }

    public static LocalizedString wasCreated( Object replacement ) { return Loc.phrase( "$0 was created", replacement ); }
    public static LocalizedString wasCreated( int count, Object replacement ) { return Loc.phrase( count, "$0 was created", new Object[] { replacement } ); }

    public static LocalizedString wasRenamed( Object replacement ) { return Loc.phrase( "$0 was renamed", replacement ); }
    public static LocalizedString wasRenamed( int count, Object replacement ) { return Loc.phrase( count, "$0 was renamed", new Object[] { replacement } ); }

    public static LocalizedString resultOf( Object what ) { return Loc.phrase( "result of $0", what ); }

    public static LocalizedString clickHere( Object forWhat ){ return Loc.phrase( "click here: $0", forWhat ); }

    public static LocalizedString pleaseWait() { return Loc.phrase( "Please wait" );  }

    public static LocalizedString use( Object what ) { return Loc.phrase( "use $0", what ); }

    /**
     * what is $0 and other is $1, so lessThan(a, b) and greaterThan(b, a) carry the same values in
     * opposite templates.
     */
    public static LocalizedString lessThan( Object what, Object other ) { return Loc.phrase( "$0 less than $1", what, other ); }
    public static LocalizedString greaterThan( Object what, Object other ) { return Loc.phrase( "$0 greater than $1", what, other ); }

    public static LocalizedString edit( Object what ) {
        return Loc.phrase( "Edit $0", what );
    }

    public static LocalizedString print( Object what ) {
        return Loc.phrase( "Print $0", what );
    }

    public static LocalizedString wouldBeDeleted(Object what) {
        return Loc.phrase( "Would be delete $0", what );
    }

    public static LocalizeableObject download( Object what ) {
        return Loc.phrase( "Download $0", what );
    }

    public static LocalizeableObject pleaseSave() {
        return Loc.phrase( "Please save" );
    }

    /**
     * Argument order follows the template: template is $0 and condition is $1, so here the
     * condition is the second argument, while in ifThen it is the first.
     */
    public static LocalizeableObject if_( Object template, Object condition ) {
        return Loc.phrase( "$0 if $1", template, condition );
    }

    /**
     * condition is $0 and template is $1, the reverse of if_.
     */
    public static LocalizeableObject ifThen( Object condition, Object template ) {
        return Loc.phrase( "If $0 then $1", condition, template );
    }

}
