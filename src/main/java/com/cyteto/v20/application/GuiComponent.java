package com.cyteto.v20.application;

/**
 * Marks a startable component that needs a user interface. PicoUtils.start starts it only in
 * sessions with a GUI; all other startable components are always started.
 */
public interface GuiComponent {
}
