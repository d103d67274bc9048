package com.cyteto.v20.flow.base;

import com.cyteto.v20.BSM;
import com.cyteto.v20.application.components.ServerComponent;
import com.cyteto.v20.locale.NullTranslator;
import com.cyteto.v20.log.base.Log4JLog;

/**
 * The server's log of flows and imports: passes every message to the logger category
 * "bsm.flow", in the language-independent form of its text. Keeps no messages.
 */
public class FlowLog extends Log4JLog implements ServerComponent {

    public FlowLog() {
        super( null, BSM.getLogger( "bsm.flow" ), new NullTranslator() );
    }

}
