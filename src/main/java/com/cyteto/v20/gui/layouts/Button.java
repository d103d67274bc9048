/*
 * Enumerates buttons, each with a default flag fixed by its constructor argument; Upload is the
 * only constant given false.
 */
package com.cyteto.v20.gui.layouts;

public enum Button {
	New( true ),
	Cut( true ),
	Copy( true ),
	Paste( true ),
	Remove( true ),
	Invert( true ),
	Find( true ),
	Report( true ),
	Sort( true ),
	Navigator( true ),
	Upload( false ),
	Goto( true ),
	Print( true ),
	ToOverview( true ),
	ListToDock( true );

	private boolean isDefault;

	private Button( boolean isDefault ) {
		this.isDefault = isDefault;
	}

	public boolean isDefault() {
		return isDefault;
	}

}
