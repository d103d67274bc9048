package com.cyteto.v20.intro.constants;

import com.cyteto.v20.application.ServerCollectionManager;
import com.cyteto.v20.application.components.ServerComponent;
import com.cyteto.v20.application.components.SimpleServerCollection;
import com.cyteto.v20.document.Value;

import org.picocontainer.Startable;

/**
 * How the intro page is made: the choices offered by the server collection "IntroType" (Portal -
 * tabs of portlets, see BaseViewCreator; Script - by the script CreateIntroView.java).
 */
public class IntroType
extends SimpleServerCollection implements Startable, ServerComponent {

	public static enum Type {
		/**
		 * The constant names themselves are the collection values.
		 */
		Portal, Script;
	}

	public final static String COLLECTION_NAME = "IntroType";

	public IntroType( ServerCollectionManager serverCollectionManager ) {
		super( serverCollectionManager, COLLECTION_NAME );
		for ( Type value : Type.values() ) {
			add( new Value( value.name() ) );
		}
	}

	@Override
	public void start() {
		// nothing to do
	}

	@Override
	public void stop() {
		// nothing to do
	}

}
