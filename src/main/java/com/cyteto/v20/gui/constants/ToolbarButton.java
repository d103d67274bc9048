/*
 * A server collection registered under the name ToolbarButton. Its constructor fills it with one
 * Value per Type constant name, in declaration order. As a Startable component it has start and
 * stop hooks, and both do nothing.
 */
package com.cyteto.v20.gui.constants;

import com.cyteto.v20.application.ServerCollectionManager;
import com.cyteto.v20.application.components.ServerComponent;
import com.cyteto.v20.application.components.SimpleServerCollection;
import com.cyteto.v20.document.Value;

import org.picocontainer.Startable;

public class ToolbarButton extends SimpleServerCollection implements Startable, ServerComponent {


	private static final long serialVersionUID = 1L;


	/**
	 * Each constant's name(), not its ordinal, becomes the stored value, so renaming a constant
	 * changes the collection's contents.
	 */
	public enum Type {

		Help,
		Duplicate,
		SaveAndClose,
		Save,
		Reload,
		RecalculateFigures,
		ShowFigures,
		Copy,
		Delete,
		Navigator,
		ToClipboard,
		Print,
		History,
		DeleteHistory,
		Properties,
		Validate,

		AdditionalInformation,
		EditMode,
		Flyer,
		SubFlyer,
		Forum,
		Mail,
		ExternalUrl,
		EventLog,
		WorkflowLog,
		StateChanges,
		EditLayout,
		RelatedDocuments

	};


	public static String NAME = "ToolbarButton";


	/**
	 * The entries are added once, when the collection is built; nothing adds to or removes from
	 * them later in this class.
	 */
	public ToolbarButton( ServerCollectionManager serverCollectionManager ) {
		super( serverCollectionManager, ToolbarButton.NAME );

		for( Type type : Type.values() )
			add( new Value( type.name() ) );
	}


	@Override
	public void start() {
	}


	@Override
	public void stop() {
	}


}
