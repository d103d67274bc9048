package com.cyteto.v20.condition;

import com.cyteto.v20.application.ServerCollectionManager;
import com.cyteto.v20.application.components.ServerComponent;
import com.cyteto.v20.application.components.SimpleServerCollection;
import com.cyteto.v20.document.Value;

import org.picocontainer.Startable;

/**
 * Server collection whose values are the names of all condition types a ConditionConfig may
 * select; the condition factory builds one condition class per type.
 */
public class ConditionType extends SimpleServerCollection implements Startable, ServerComponent {


	private static final long serialVersionUID = 1L;


	public enum Type {

		True,
		False,
		Negate,
		Compound,
		FieldValue,
		MandatoryFields,
		HasFields,
		UnsavedDocument,
		AccessControlEntry,
		Query,
		QueryHasResult,
		Sql,
		SqlChangedValue,
		FileExists,
		FeatureAvailable,
		Special

	};


	public static String NAME = "ConditionType";


	public ConditionType( ServerCollectionManager serverCollectionManager ) {
		super( serverCollectionManager, ConditionType.NAME );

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
