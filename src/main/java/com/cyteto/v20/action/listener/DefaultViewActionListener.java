package com.cyteto.v20.action.listener;

import com.cyteto.v20.application.ExtendedActionListener;
import com.cyteto.v20.flyer.FieldFlyerUtils;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.ViewDialog;
import com.cyteto.v20.util.ActionListenerHelper;

import java.awt.event.ActionEvent;
import java.io.Serializable;

/**
 * ViewActionListener which provides default functionality like checking
 * the document's state.
 * Action events are dispatched to the corresponding methods by the
 * ActionListenerHelper.
 *
 * This class is deprecated. Use Action classes instead.
 */
@Deprecated
public class DefaultViewActionListener
implements ExtendedActionListener, Serializable {


    private static final long serialVersionUID = 1L;


    protected ActionListenerHelper actionHelper = new ActionListenerHelper( this );


    @Override
    public void actionPerformed( ActionEvent actionEvent ) throws Exception {
        actionHelper.handle( actionEvent );
    }


    /**
     * Checks whether the document of the view is not in new state.
     *
     * @param view the view
     * @return true if the document's state is not new, false otherwise
     */
    protected boolean checkNotNew( View view ) {
        // A document state of 0 is what this class treats as new.
        return view.getDocument().getState() != 0;
    }


    /**
     * Shows a dialog, which notifies the user to save the document,
     * if the document hasn't been saved. In this case, the method
     * does NOT return true.
     *
     * @param view the view
     * @return true if the document is saved, false otherwise
     */
    public static boolean checkSaved( View view ) {
        boolean hasUnsavedData = view.hasUnsavedData( true );
        // Any state other than 1 counts as not saved.
        boolean notSaved = view.getDocument().getState() != 1;

        // Returns true only when the state is 1 and the view reports no unsaved data. Otherwise a
        // dialog is shown and false is returned.
        if( !notSaved && !hasUnsavedData ) {
            return true;
        } else {
            // The message caption is looked up under the "System" group.
            view.showDialog( new ViewDialog(
                ( byte ) 1,
                view.getApplication().getCaption( "System", "Please save the Document before performing Actions with it" ),
                null
            ) );
            return false;
        }
    }


    /**
     * For backward compatibility. Call FieldFlyerUtils.showFlyer
     * directly instead.
     */
    public void flyer( ActionEvent ae, View view, String fieldName )
    throws Exception {
        // flyer and flyerUpload differ only in the upload flag passed to
        // FieldFlyerUtils.showFlyer; the event is unused.
        FieldFlyerUtils.showFlyer( view, fieldName, false );
    }


    /**
     * For backward compatibility. Call FieldFlyerUtils.showFlyer
     * directly instead.
     */
    public void flyerUpload( ActionEvent ae, View view, String fieldName )
    throws Exception {
        FieldFlyerUtils.showFlyer( view, fieldName, true );
    }


}
