package com.cyteto.v20.gui;

/**
 * List view configuration for a configured document type
 */
@Deprecated
public interface ListViewConfig {
}
