package com.cyteto.v20.openoffice.gui;

import java.io.File;

/**
 * Called with the template file the user chose or modified, e.g. to print with it.
 */
public interface TemplateSelectedCallback {

  void call( File templateFile );

}
