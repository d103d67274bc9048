package com.cyteto.v20.application.components;

/**
 * Marks a component that lives in the container of one session (application).
 */
public interface ApplicationComponent extends Component {

}
