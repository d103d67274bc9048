package com.cyteto.v20.condition.config;

import com.cyteto.v20.application.components.ServerComponent;
import com.cyteto.v20.condition.ConditionConfig;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.entity.base.AbstractEntityImpl;
import com.cyteto.v20.entity.base.AbstractEntityRealm;

/**
 * The realm of the condition configurations: the ConditionConfig documents of the "Conditions"
 * datastore, found by their field "Name".
 */
public class ConditionConfigRealm extends AbstractEntityRealm implements ServerComponent {


	public ConditionConfigRealm() {
		super( ConditionsDatastoreConfiguration.DATASTORE_NAME );
	}


	@Override
	protected AbstractEntityImpl create( Document document ) {
		return new ConditionConfig( this, document );
	}


	@Override
	public void reload() {
	}

}
