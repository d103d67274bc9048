package com.cyteto.v20.gui.dialog;

import com.cyteto.v20.BSM;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.ViewDialog;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.locale.LocalizeableObject;
import com.cyteto.v20.locale.LocalizedString;

/**
 * Shows question, input and selection dialogs on the current view of an
 * application and hands the user's reply to a listener.
 */
public class Dialogs {

    /**
     * Options offered when a question names none.
     */
    private static final BSM.Answer[] DEFAULT_ANSWERS = { BSM.Answer.YES, BSM.Answer.NO };


    private Dialogs() {
    }


    /**
     * Asks for a value; the listener gets the entered value after OK.
     */
    public static void input( Application application, LocalizedString question, InputListener listener ) {
        input( application, question, null, false, listener );
    }


    /**
     * Asks for a value, preset with <code>value</code>. A secret input hides
     * what the user types.
     */
    public static void input( Application application, LocalizedString question, Value value, boolean secret,
            InputListener listener ) {
        ViewDialog dialog = new ViewDialog( question.toString( application ), null, value, secret );
        show( application, dialog, listener );
    }


    /**
     * Lets the user pick one entry of <code>valueList</code>; the listener
     * gets the picked entry.
     */
    public static void select( Application application, LocalizedString question, ValueList valueList,
            InputListener listener ) {
        String[] options = new String[valueList.size()];
        String[] captions = new String[valueList.size()];
        for ( int i = 0; i < valueList.size(); i++ ) {
            Value entry = valueList.get( i );
            options[i] = entry == null ? "" : entry.stringValue();
            captions[i] = options[i];
        }
        ViewDialog dialog = new ViewDialog( ViewDialog.INPUT, question.toString( application ), null, options, captions );
        show( application, dialog, listener );
    }


    /**
     * Asks a question with one button per option (YES and NO if none are
     * given); the listener gets the option the user picked.
     */
    public static void answer( Application application, LocalizeableObject question, final AnswerListener listener,
            BSM.Answer... answers ) {
        if ( answers == null || answers.length == 0 ) {
            answers = DEFAULT_ANSWERS;
        }
        String[] options = new String[answers.length];
        String[] captions = new String[answers.length];
        for ( int i = 0; i < answers.length; i++ ) {
            options[i] = answers[i].name();
            captions[i] = Loc.system( answers[i].name() ).toString( application );
        }
        ViewDialog dialog = new ViewDialog( ViewDialog.CONFIRM, question.toString( application ), null, options, captions );
        dialog.setCallback( value -> {
            if ( listener != null && value != null ) {
                listener.afterAnswer( BSM.Answer.valueOf( value ) );
            }
        } );
        View view = application.getCurrentView();
        view.showDialog( dialog );
    }


    /**
     * Attaches the input dialog to the current view. Once the user confirms,
     * the listener gets the value the dialog holds.
     */
    private static void show( Application application, ViewDialog dialog, final InputListener listener ) {
        final View view = application.getCurrentView();
        dialog.setCallback( value -> {
            if ( listener != null ) {
                listener.afterInput( view.getDialogValue() );
            }
        } );
        view.showDialog( dialog );
    }

}
