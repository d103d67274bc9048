/*
 * Picks a row provider for a file by its name's extension alone, compared in lower case, and
 * returns null for any other kind of file rather than throwing. Other code reaches the container
 * through the application's component registry with getInstance.
 */
package com.cyteto.v20.importing.base;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.components.ApplicationComponent;
import com.cyteto.v20.importing.ProviderContainer;
import com.cyteto.v20.importing.RowDataProvider;
import com.cyteto.v20.importing.xls.XlsProvider;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import org.apache.poi.openxml4j.exceptions.InvalidFormatException;

/**
 * The providers of an application: Excel workbooks (.xls, .xlsx) are read by {@link XlsProvider}.
 */
public class ProviderContainerImpl implements ProviderContainer, ApplicationComponent {

	private Application application;

	public ProviderContainerImpl( Application application ) {
		this.application = application;
	}

	@Override
	public RowDataProvider getProvider( File file ) throws FileNotFoundException, IOException {
		// Lower-casing makes the check ignore case, so "Report.XLSX" and "report.xlsx" both match;
		// the file content is not looked at here.
		String name = file.getName().toLowerCase();
		if ( name.endsWith( ".xls" ) || name.endsWith( ".xlsx" ) ) {
			try {
				return new XlsProvider( application, file );
			} catch ( InvalidFormatException ex ) {
				// The Excel format error is rewrapped as IOException with its cause kept, so
				// callers handle only the exceptions the interface declares.
				throw new IOException( ex.getMessage(), ex );
			}
		}
		// Null tells the caller this kind of file cannot be imported.
		return null;
	}

	/**
	 * Returns the ProviderContainer registered with the application.
	 */
	public static ProviderContainer getInstance( Application application ) {
		return application.getComponentOfType( ProviderContainer.class );
	}

}
