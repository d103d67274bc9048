package com.cyteto.v20.flow.provider;

import com.cyteto.v20.application.components.ServerComponent;

/**
 * Server component for flows written as BeanShell scripts, which build them with
 * {@link com.cyteto.v20.flow.util.EasyFlow}. It holds no state.
 */
public class BshFlowProvider implements ServerComponent {

}
