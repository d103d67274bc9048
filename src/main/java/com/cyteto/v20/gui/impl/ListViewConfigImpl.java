/*
 * A deprecated ListViewConfig implementation whose body adds no fields or methods.
 */
package com.cyteto.v20.gui.impl;

import com.cyteto.v20.gui.ListViewConfig;

@Deprecated
public class ListViewConfigImpl implements ListViewConfig {

}
