/*
 * Builds a View and its Document by running a sequence of Command objects against them. A from
 * factory binds a builder to one view and that view's document, and the other methods create the
 * command objects. Before running the commands, build clears the view, and in CLEAR_AND_CREATE
 * mode also the document. It then feeds each command first a shared DocumentContext and then a
 * shared ViewContext. The DocumentMode on the builder decides how far commands may change the
 * document, and the ViewContext carries the current geometry and a stack of open table names that
 * commands such as ViewCommand read when placing content.
 */
package com.cyteto.v20.gui.viewbuilder;

import com.cyteto.bsm.api.document.ValueType;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.gui.Geometry;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.gui5.Gui5Ref;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.locale.LocalizeableObject;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;

import org.apache.commons.lang3.RandomStringUtils;

/**
 * Helper class which build views using Command object. The view builder can
 * accept a sequence of commands and execute them one by one on a view and document.
 *
 */
public class ViewBuilder {

    /**
     * The one view every build call fills and returns; it is reused, so each build starts by
     * clearing it.
     */
    private View view;
    /**
     * Taken from the view in from, so commands always work on the view's own document.
     */
    private Document document;
    /**
     * Copied into the DocumentContext at the start of each build, so changing it affects only
     * later builds.
     */
    private DocumentMode documentMode = DocumentMode.CLEAR_AND_CREATE;

    /**
     * Private so instances only come from the from factories, which always set both view and
     * document.
     */
    private ViewBuilder() {
    }

    /**
     * Creates a new View for the application and binds the builder to it and to its document.
     */
    public static ViewBuilder from( Application application ) {
        View view = new View( application );
        return from( view );
    }

    /**
     * Same as from(Application), but the new view is created with the given Gui5Ref.
     */
    public static ViewBuilder from( Application application, Gui5Ref ref ) {
        View view = new View( application, ref );
        return from( view );
    }

    public static ViewBuilder from( View view ) {
        ViewBuilder instance = new ViewBuilder();
        instance.view = view;
        instance.document = view.getDocument();
        return instance;
    }



    public void setDocumentMode( DocumentMode mode ) {
        documentMode = mode;
    }



    /**
     * The view is always cleared, but the document only in CLEAR_AND_CREATE mode, so
     * PROPERTIES_AND_VALUES and NO_OP keep existing document values.
     */
    public void clear() {
        view.clear();
        if ( documentMode.isClear() ) {
            document.clear();
        }
    }





    /**
     * Runs the commands first and sets the caption on the resulting view afterwards.
     */
    public View build( String caption, Command... commands ) {
        View view = build( commands );
        view.setCaption( caption );
        return view;
    }



    public View build( LocalizeableObject caption, Command... commands ) {
        View view = build( commands );
        view.setCaption( caption );
        return view;
    }




    /**
     * Build the view with given commands. The view is cleared first.
     * @param commands
     * @return the view
     */
    public View build( Command... commands ) {
        clear();
        // Both contexts are created fresh for each build, so geometry and the table stack start
        // from scratch every time.
        DocumentContext documentContext = new DocumentContext( document );
        documentContext.mode = documentMode;
        ViewContext viewContext = new ViewContext( view );
        // Each command runs its document step and then its view step before the next command
        // starts, so a view step can rely on the document changes of its own command and of every
        // earlier command.
        for ( Command command : commands ) {
            command.document( documentContext );
            command.view( viewContext );
        }
        return view;
    }



    /**
     * Copies the list into an array in list order and delegates to the varargs build.
     */
    public View build( List<Command> commands ) {
        Command[] cmds = new Command[commands.size()];
        for ( int i = 0; i < commands.size(); i++ ) {
            cmds[i] = commands.get( i );
        }
        return build( cmds );
    }



    public TableCommand table( Command... commands ) {
        // Picks a random 16-letter alphabetic table name when the caller supplies none.
        String name = RandomStringUtils.randomAlphabetic( 16 );
        return table( name, commands );
    }



    public TableCommand table( String name, Command... commands ) {
        return new TableCommand( name, commands );
    }



    /**
     * List variant of table(String, Command...), keeping list order.
     */
    public TableCommand table( String name, List<Command> commands ) {
        Command[] cmds = new Command[commands.size()];
        for ( int i = 0; i < commands.size(); i++ ) {
            cmds[i] = commands.get( i );
        }
        return new TableCommand( name, cmds );
    }



    public LabelCommand label( String text ) {
        LabelCommand command = new LabelCommand();
        command.caption( text );
        return command;
    }


    public LabelCommand label( String category, String caption, Object... replacement ) {
        return label( Loc.local( category, caption, replacement ) );
    }


    public LabelCommand label( LocalizeableObject caption ) {
        LabelCommand command = new LabelCommand();
        // The caption is translated here, with the view's application, when the command is created
        // and not later when build runs.
        command.caption( caption.toString( view.getApplication() ) );
        return command;
    }



    public Command nbsp() {
        LabelCommand nbsp = new LabelCommand();
        nbsp.caption( "&nbsp;" );
        return nbsp;
    }



    public Command html( String html ) {
        HtmlCommand command = new HtmlCommand();
        command.html = html;
        return command;
    }



    public Command image( String image ) {
        return new ImageCommand( image );
    }



    public Command image( String image, boolean isLocal ) {
        return new ImageCommand( image, isLocal );
    }



    public FieldCommand field( String name ) {
        // Defaults the field type to ValueType.STRING.
        return field( name, ValueType.STRING );
    }



    public FieldCommand field( String name, ValueType type ) {
        FieldCommand command = new FieldCommand( name );
        command.type( type );
        return command;
    }



    public FieldCommand field( String name, byte type ) {
        FieldCommand command = new FieldCommand( name );
        command.type( type );
        return command;
    }


    /**
     * Will show the given field with the given value.
     * @param name
     * @param value
     * @return field command
     */
    public FieldCommand field( String name, Value value ) {
        return new FieldCommand( name, value );
    }



    /**
     * Add another view into current view as a sub view.
     *
     * @param view
     * @return view command
     */
    public Command view( View view ) {
        // When run, ViewCommand adds this sub view at the context's current geometry into the
        // table from peekTable, then advances geometry with next().
        ViewCommand command = new ViewCommand();
        command.view = view;
        return command;
    }


    public ButtonCommand button() {
        return new ButtonCommand();
    }


    public ButtonCommand button( String category, String caption, Object... replacement ) {
        return button( Loc.local( category, caption, replacement ) );
    }


    public ButtonCommand button( LocalizeableObject caption ) {
        return new ButtonCommand( caption );
    }


    public ConditionCommand condition( boolean condition ) {
        return new ConditionCommand( condition );
    }


    /**
     * Same as condition(boolean), with the given commands registered through ifTrue.
     */
    public ConditionCommand condition( boolean condition, Command... commands ) {
        ConditionCommand command = new ConditionCommand( condition );
        command.ifTrue( commands );
        return command;
    }


    public ButtonCommand cancelButton() {
        return new CancelButtonCommand();
    }



    /**
     * Continue command builder in new line.
     * @return new line command
     */
    public Command newline() {
        return NewlineCommand.getInstance();
    }



    /**
     * Continue command builder in next cell.
     * @return next command
     */
    public Command next() {
        return NextCommand.getInstance();
    }


    /**
     * Do nothing.
     * @return no operation command
     */
    public Command nop() {
        // Returns the shared INSTANCE constant rather than creating a new object.
        return NoOperationCommand.INSTANCE;
    }



    public View getView() {
        return view;
    }



    /**
     * Through isClear, isValues and isProperties, decides how much a build may change the
     * document.
     */
    public enum DocumentMode {

        /**
         * Clear document before creating view.
         */
        CLEAR_AND_CREATE,

        /**
         * Add missing document properties and values without clearing the document.
         */
        PROPERTIES_AND_VALUES,

        /**
         * Don't change anything in document.
         */
        NO_OP;


        /**
         * Only CLEAR_AND_CREATE lets clear() empty the document.
         */
        boolean isClear() {
            return this == CLEAR_AND_CREATE;
        }


        /**
         * True for every mode except NO_OP; isProperties gives the same answer for each constant.
         */
        boolean isValues() {
            return this == CLEAR_AND_CREATE || this == PROPERTIES_AND_VALUES;
        }


        boolean isProperties() {
            return this == CLEAR_AND_CREATE || this == PROPERTIES_AND_VALUES;
        }

    }




    /**
     * Mutable state that all commands share during one build: the target view, the geometry of the
     * next cell, a tab name and a stack of table names.
     */
    public static class ViewContext {

        View view;
        Geometry geometry;
        String tab;

        /**
         * Used as a stack through push and peek, so the most recently pushed table name is the
         * current one.
         */
        private final Deque<String> tables;

        ViewContext( View view ) {
            this.view = view;
            geometry = new Geometry();
            tables = new ArrayDeque<String>();
        }

        /**
         * Returns null instead of throwing when the stack is empty.
         */
        String peekTable() {
            String result = null;
            if ( ! tables.isEmpty() ) {
                result = tables.peek();
            }
            return result;
        }

        void pushTable( String table ) {
            tables.push( table );
        }

        /**
         * Popping an empty stack is ignored, so an extra pop cannot throw NoSuchElementException.
         */
        void popTable() {
            if ( ! tables.isEmpty() ) {
                tables.pop();
            }
        }

    }



    /**
     * Document side of the per-build state; build overwrites mode with the builder's DocumentMode,
     * so this default only matters for contexts created elsewhere.
     */
    public static class DocumentContext {

        Document document;
        DocumentMode mode = DocumentMode.CLEAR_AND_CREATE;

        DocumentContext( Document document ) {
            this.document = document;
        }

    }






}
