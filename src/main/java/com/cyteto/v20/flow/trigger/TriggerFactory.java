package com.cyteto.v20.flow.trigger;

import com.cyteto.v20.application.components.ServerComponent;

/**
 * Server component beside {@link com.cyteto.v20.flow.tap.TapFactory} for the triggers that
 * start flows. It holds no state, so there is nothing to reload.
 */
public class TriggerFactory implements ServerComponent {

}
