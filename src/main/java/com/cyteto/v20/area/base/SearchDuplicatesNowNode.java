package com.cyteto.v20.area.base;

import com.cyteto.v20.access.acl.base.SimpleKey;
import com.cyteto.v20.application.ExtendedActionListener;
import com.cyteto.v20.area.impl.AreaSubNode;
import com.cyteto.v20.build.impl.SimpleBuildKey;
import com.cyteto.v20.locale.LocalizedString;

import java.awt.event.ActionEvent;

/**
 * The node below a SearchDuplicatesNode that starts the search. The area passes the actions of
 * the browse view to its current node, so an action performed while this node is current runs
 * the search with the parameters entered at the parent node.
 */
public class SearchDuplicatesNowNode extends AreaSubNode implements ExtendedActionListener {

	private static final String NAME = "SearchDuplicatesNow";

	private static final LocalizedString CAPTION = new LocalizedString( "System", "Search duplicates now" );


	public SearchDuplicatesNowNode( SearchDuplicatesNode parent ) {
		super( parent,
			   new SimpleBuildKey( parent.getKey(), NAME ),
			   parent.getIcon(),
			   CAPTION,
			   new SimpleKey( parent.getAccessControlKey(), NAME, CAPTION ) );
	}


	@Override
	public void actionPerformed( ActionEvent actionEvent ) throws Exception {
		( (SearchDuplicatesNode) parent ).searchDuplicatesNow();
	}

}
