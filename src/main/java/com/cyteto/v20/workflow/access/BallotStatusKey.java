package com.cyteto.v20.workflow.access;

import com.cyteto.v20.access.acl.RootKey;
import com.cyteto.v20.access.acl.base.SimpleKey;
import com.cyteto.v20.locale.LocalizedString;

/**
 * Key for a part of the ballot status (e.g. "Result", "InitiationDate"), stored below
 * "workflow/ballotStatus". A disabled key hides that part of the status document.
 */
public class BallotStatusKey extends SimpleKey {

	// path for keys below this folder
	public static final SimpleKey WORKFLOW = new SimpleKey(
		RootKey.ROOT,
		"workflow",
		new LocalizedString( "ACL", "Base for workflows" ) );

	public static final SimpleKey FOLDER = new SimpleKey(
		WORKFLOW,
		"ballotStatus",
		new LocalizedString( "ACL", "Parts of the ballot status" ) );


	public BallotStatusKey( String partName ) {
		super( FOLDER, partName, new LocalizedString( "Workflow", partName ) );
	}

}
