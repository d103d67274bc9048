package com.cyteto.v20.report.base;

import com.cyteto.v20.application.ServerCollectionManager;
import com.cyteto.v20.application.components.ServerComponent;
import com.cyteto.v20.application.components.SimpleServerCollection;
import com.cyteto.v20.document.Value;

/**
 * Server collection "ReportFonts": the fonts a report definition can choose for its default font
 * and its sums font, as the formatting reports know them.
 */
public class ReportFonts extends SimpleServerCollection implements ServerComponent {

    private static final long serialVersionUID = 1L;

    public static final String COLLECTION_NAME = "ReportFonts";


    public ReportFonts( ServerCollectionManager serverCollectionManager ) {
        super( serverCollectionManager, COLLECTION_NAME );
        add( new Value( "Times" ) );
        add( new Value( "Helvetica" ) );
        add( new Value( "Courier" ) );
    }

}
