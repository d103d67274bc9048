/*
 * Server collection manager that passes false to its superclass constructor.
 */
package com.cyteto.v20.application.mini;

import com.cyteto.v20.application.ServerCollectionManager;

public class MiniServerCollectionManager extends ServerCollectionManager {


	public MiniServerCollectionManager() {

		super( false );

	}


}
