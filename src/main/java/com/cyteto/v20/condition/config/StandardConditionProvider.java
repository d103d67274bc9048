package com.cyteto.v20.condition.config;

import com.cyteto.v20.application.BsmLogger;
import com.cyteto.v20.application.components.ServerComponent;
import com.cyteto.v20.condition.Condition;
import com.cyteto.v20.condition.ConditionConfig;
import com.cyteto.v20.condition.ConditionConfigRealmType;
import com.cyteto.v20.condition.ConditionManager;
import com.cyteto.v20.condition.ConditionProvider;
import com.cyteto.v20.entity.EntityAddress;

import org.picocontainer.Startable;

/**
 * Creates Conditions from the configuration in the realm.
 * 
 *
 */
public class StandardConditionProvider implements ConditionProvider, ServerComponent, Startable {

  
  /**
   * The configuration realm
   */
  private ConditionConfigRealm configRealm;
  
  
  /**
   * Used to create conditions
   */
  private ConditionFactory conditionFactory;
  
  
  /**
   * Constructor
   * 
   * @param conditionManager The condition manager to register with
   * @param configRealm The realm to load configuration from
   * @param conditionFactory The factory to use to instantiate conditions
   */
  public StandardConditionProvider( ConditionManager conditionManager, ConditionConfigRealm configRealm, ConditionFactory conditionFactory ) {
    this.configRealm = configRealm;
    this.conditionFactory = conditionFactory;
    // The provider registers itself during construction, so the manager can query it before
    // start() runs.
    conditionManager.add( this );
  }
  
  
  @Override
  public Condition get(String clientId, String name) {

	// These four built-in names are answered before the realm is read. They ignore clientId,
	// shadow any realm config with the same name, and return a new instance on each call.
	if( name.equals("Gui5") ) {
		return new com.cyteto.v20.condition.bsm.Gui5Condition();
	}
	
	if( name.equals("NotGui5") ) {
		return new com.cyteto.v20.condition.bsm.NotGui5Condition();
	}
	
	if( name.equals("IsMobile") ) {
		return new com.cyteto.v20.condition.bsm.IsMobileCondition();
	}
	
	if( name.equals("IsNotMobile") ) {
		return new com.cyteto.v20.condition.bsm.IsNotMobileCondition();
	}
	
    ConditionConfig conditionConfig = 
        (ConditionConfig) configRealm.find( clientId, new EntityAddress( ConditionConfigRealmType.CONDITION_CONFIG, name ) );
    
    if( conditionConfig != null ) {
      // A disabled config in the caller's client returns null. It does not fall back to the root
      // client.
      if( !conditionConfig.getActive() ) {
        // This condition is disabled
        return null;
      }
    }
    
    // The root client is consulted only when the caller's client has no config at all. Even then,
    // its config is used only if it is marked multi-client.
    if( conditionConfig == null && !clientId.equals( "0" ) ) {
      // We might have a multi-client condition in rootclient
      conditionConfig = (ConditionConfig) configRealm.find( "0", new EntityAddress( ConditionConfigRealmType.CONDITION_CONFIG, name ) );
      if( conditionConfig != null ) {
        if( !conditionConfig.getMultiClient() ) {
          conditionConfig = null;
        }
      }
    }
    
    if( conditionConfig != null ) {
      // Create condition
      try {
        // Creation errors are logged and turned into null, which callers like the factory treat as
        // "not found" and skip.
        return conditionFactory.createNamedCondition( clientId, conditionConfig );
      } catch( Exception ex ) {
        BsmLogger.logger.fatal( "Error creating condition '" + name + "'", ex );
        return null;
      }
    } else {
      // Not found in realm
      return null;
    }
    
  }


  @Override
  public void reload() {
  }
  
  
  public void start() {
  }

  
  public void stop() {
  }
  
  
}
