package com.cyteto.v20.application.components;

/**
 * Marks a server component that exists once per client (in the client containers of a
 * multi-client server).
 */
public interface ClientComponent extends ServerComponent {

}
