/*
 * Adapts a Gui5 document view to the migration SaveView interface so the main application's save
 * logic can drive it, sending validity results and errors into the Gui5 Reply instead of a classic
 * page. Many hooks are empty or return fixed values. saveSubViews does the real work: for each
 * link-list field shown in the view, it saves linked child views held in the commit buffer, then
 * saves or reverts new rows, adds the saved ones to the parent list and swaps their buffered views
 * for fresh edit-row views.
 */
package com.cyteto.v20.gui.gui5.views;

import com.cyteto.v20.ajax.Severity;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.BsmLogger;
import com.cyteto.v20.document.ChangeState;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentValidity;
import com.cyteto.v20.document.MalformedDocumentLinkException;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.cgi.impl.ViewTag;
import com.cyteto.v20.gui.gui5.Gui5Application;
import com.cyteto.v20.gui.gui5.Gui5Ref;
import com.cyteto.v20.gui.gui5.Gui5Servlet;
import com.cyteto.v20.gui.gui5.buffer.CommitBuffer;
import com.cyteto.v20.gui.gui5.buffer.CommitBufferEntry;
import com.cyteto.v20.gui.gui5.protocol.Problem;
import com.cyteto.v20.gui.gui5.protocol.Reply;
import com.cyteto.v20.locale.LocalizeableObject;

import java.util.ArrayList;
import java.util.List;

import javax.transaction.SystemException;
import javax.transaction.UserTransaction;

/**
 * Used in case Gui5 and the main application need to save a given document.
 */
public class SaveView implements com.cyteto.v20.gui.gui5.migration.SaveView {

	private View documentView;
	private Reply reply;
	private Gui5Application application;
	private Gui5Ref ref;
	private boolean isSubView;

	public SaveView( View documentView, Reply reply, Gui5Ref ref, boolean isSubView ) {
		this.documentView = documentView;
		this.reply = reply;
		this.ref = ref;
		this.isSubView = isSubView;
		// The application is taken from the view's document, which must belong to a
		// Gui5Application or the cast fails.
		this.application = (Gui5Application) documentView.getDocument().getApplication();
	}

	@Override
	public boolean isEditListDocumentView() {
		return isSubView;
	}

	@Override
	public boolean needSave() {
		return getDocument().needSave();
	}

	@Override
	public void willSaveNow() {
		Document document = getDocument();

		// Auto-numbering runs only for documents that still await insertion.
		if ( document.getChangeState() == ChangeState.NeedInsert ) {
			document.autoNumbersAfterCreate( false );
		}
	}

	@Override
	public boolean isSubView() {
		return isSubView;
	}

	@Override
	public void notifyEditorsOnBeforeSave() {
	}

	@Override
	public Application getApplication() {
		return application;
	}

	@Override
	public void redisplayEditListViews() {
	}

	@Override
	public void showValidity( DocumentValidity validity, boolean showOK ) {
		// A null validity sends nothing to the reply.
		if ( validity != null ) {
			Gui5Servlet.replyWithValidity( application, ref, validity, reply );
		}
	}

	@Override
	public boolean reuseParentTable() {
		return false;
	}

	@Override
	public ViewTag getParentViewTag() {
		return null;
	}

	@Override
	public void saveSubViews() {
		Document document = documentView.getDocument();
		CommitBuffer commitBuffer = application.getCommitBuffer();

		for ( String fieldName : documentView.getFieldNames() ) {
			// Only fields that exist in the document, have type code 7 with default type code 8
			// and have a field component in this view are handled.
			if ( document.has( fieldName ) &&
				document.getType( fieldName ) == 7 &&
				document.getField( fieldName ).getDefaultType() == 8 &&
				documentView.getFieldComponentImpl( fieldName ) != null ) {

				for ( Value linkValue : new ValueList( document.collectionValue( fieldName ) ) ) {
					// Null entries are logged and skipped; entries of type code 8 are saved
					// through their buffered view only if that view's document needs saving.
					if ( linkValue.isNull() ) {
						application.log( "null value in field \"" + fieldName +
							"\" of document " + document.getDisplayName() );
					} else if ( linkValue.getType() == 8 ) {
						CommitBufferEntry entry = commitBuffer.get( new Gui5Ref( linkValue.documentLinkValue() ) );
						if ( entry != null ) {
							Gui5EnabledView view = entry.getView();
							if ( view.getDocument().getChangeState().needSave() ) {
								entry.getView().performSave( application, entry.getView().getRef(), reply, false, false, true );
							}
						}
					}
				}

				List<Gui5Ref> savedNewRows = new ArrayList<>();

				// New rows the commit buffer holds for this view and field.
				for ( Gui5EnabledView child : commitBuffer.getNewRows( documentView.getRef(), fieldName ) ) {
					Document childDocument = child.getDocument();

					if ( childDocument.getChangeState().needSave() ) {
						// Rows the user never touched are reverted instead of saved: NeedInsert
						// becomes New, NeedUpdate becomes Saved, and validity is cleared.
						if ( !child.getViewChangeState().wasChangedByUser() ) {
							childDocument.setUnchanged(); // may be true if not touched by user
							if ( childDocument.getChangeState() == ChangeState.NeedInsert ) {
								childDocument.setChangeState( ChangeState.New );
							} else if ( childDocument.getChangeState() == ChangeState.NeedUpdate ) {
								childDocument.setChangeState( ChangeState.Saved );
							}

							childDocument.setValidity( null );
						} else {
							// Keys are numbered before saving; after a successful save the row is
							// added to the parent list if absent, the field is marked changed and
							// the row's change state is checkpointed.
							childDocument.autoNumberKeys();

							if ( child.performSave( application, child.getRef(), reply, false, false, true ) ) {
								savedNewRows.add( child.getRef() );

								Value newListEntry = new Value( childDocument );
								ValueList list = document.collectionValue( fieldName );
								if ( !list.contains( newListEntry ) ) {
									list.add( newListEntry );
									document.getValue( fieldName ).setChanged();
								}

								child.getViewChangeState().setCheckpoint();
							}
						}
					}
				}

				if ( !savedNewRows.isEmpty() ) {
					// The reply reports the saved rows under this view's ref and field.
					reply.getAnswer().addSavedNewRow( ref, fieldName, savedNewRows );

					for ( Gui5Ref newRowRef : savedNewRows ) {
						try {
							NewDocumentLink newRowLink = NewDocumentLink.parse( newRowRef.toString() );
							CommitBufferEntry newRowEntry = application.getCommitBuffer().get( newRowRef );
							if ( newRowEntry != null ) {
								// Each saved row that still has a buffer entry gets a freshly
								// built edit-row view; rows whose ref cannot be parsed are logged
								// and skipped.
								Gui5EnabledView newRowView = documentView.createEditRowView( newRowLink, true );
								newRowEntry.changeView( newRowView );
							}
						} catch ( MalformedDocumentLinkException ex ) {
							BsmLogger.log( ex );
						}
					}
				}
			}
		}
	}

	@Override
	public void saveEditors() {
	}

	@Override
	public Document getDocument() {
		return documentView.getDocument();
	}

	@Override
	public boolean isEditListView() {
		return false;
	}

	@Override
	public void saveInvisibleDocuments(UserTransaction userTransaction) throws IllegalStateException, SystemException {
	}

	@Override
	public void fireCallback(boolean isNew) {
	}

	@Override
	public void updateOpenViews() {
	}

	@Override
	public void registerView() {
	}

	@Override
	public void showMessage(String message) {
		// Messages go to a bubble, while errors below become Error-severity problems on the reply.
		application.bubble(message);
	}

	@Override
	public void showError(LocalizeableObject message) {
		reply.addProblem( new Problem( message.toString( application ),
			Severity.Error ) );
	}

	@Override
	public void showError(LocalizeableObject message, Exception ex) {
		reply.addProblem(new Problem( message.toString( application ),ex,application));
	}
}
