package com.cyteto.v20.gui;

/**
 * Renders a menu entry that has no standard presence of its own, see
 * {@link MenuEntry#getRenderer()}.
 */
public interface MenuEntryRenderer {

	/**
	 * @param entry the entry to render
	 * @param renderingEnvironment where to render to, e.g. the parent pane
	 */
	void render(MenuEntry entry, Object renderingEnvironment);

}
