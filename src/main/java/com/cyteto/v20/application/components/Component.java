package com.cyteto.v20.application.components;

/**
 * Common supertype of everything a component repository registers in a PicoContainer. The
 * subtypes name the context a component belongs to: {@link ServerComponent},
 * {@link ClientComponent} and {@link ApplicationComponent}.
 */
public interface Component {

}
