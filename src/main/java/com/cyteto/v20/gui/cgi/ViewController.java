package com.cyteto.v20.gui.cgi;

import com.cyteto.v20.gui.View;

/**
 * Controller of a view.
 */
public interface ViewController extends Controller {

	public View getView();

}
