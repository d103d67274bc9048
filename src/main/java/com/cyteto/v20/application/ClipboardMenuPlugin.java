/*
 * Builds a clipboard menu whose entries are kept as strings under one registry path, each prefixed
 * with sub:, doc: or value:. decode turns each string back into a folder, a document entry or a
 * plain entry. update rebuilds the whole menu from the registry after every change, so the
 * registry is the only record of entries. The first child is always the Paste actions menu, and
 * pasting writes each value of the application clipboard into the registry.
 */
package com.cyteto.v20.application;

import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.DuplicateValueException;
import com.cyteto.v20.document.MalformedDocumentLinkException;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.util.DocumentMenuPlugin;
import com.cyteto.v20.gui.AbstractMenuEntry;
import com.cyteto.v20.gui.DynamicMenu;
import com.cyteto.v20.gui.MenuEntry;
import com.cyteto.v20.gui.SimpleInputDialog;
import com.cyteto.v20.gui.SimpleMenuEntry;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.util.Registry;
import com.cyteto.v20.util.StringUtils;

import java.awt.event.ActionEvent;
import java.util.Iterator;

public class ClipboardMenuPlugin extends AbstractMenuEntry {

	
	private Registry registry;
	
	
	/**
	 * Registry node whose children hold this menu's entries; each child key is joined to it with a
	 * dot to read the stored string.
	 */
	private String path;
	

	
	public ClipboardMenuPlugin (
			Application application,
			String name,
			LocalizedString caption,
			Registry registry,
			String path) {

		super (null, application, "Clipboard");
		
		this.registry = registry;
		this.path = path;
		
		setCaption (caption);
		setImage ("clipboard_i1_12.gif");
		setDisabledImage ("clipboard_i1_12.gif");
		
		setSelectable (true);
		
		// Creates the node when absent so that update can list its children.
		if (!registry.has (path)) {
			registry.set (path, null);
			
		}
		
		update ();
		
	}
	

	
	
	/**
	 * Discards all entries and rebuilds them: the Paste menu first, then one entry per registry
	 * child in the order the registry returns them.
	 */
	private void update () {
		
		clear ();
		add (new ActionsMenu (application, this));
		
		for (Iterator i = registry.getChildren (path).iterator (); i.hasNext (); ) {
			add (decode (registry.get (path + "." + (String) i.next ())));
			
		}
		
	}
	
	
	
	/**
	 * Dispatches on the prefix. A doc: string whose link cannot be parsed falls back to a plain
	 * entry named after the link text, and a string with no known prefix is shown whole. For
	 * example, value:42 yields an entry named and captioned 42.
	 */
	private MenuEntry decode (
			String value) {

		if (value.startsWith ("sub:")) {
			String name = StringUtils.after (value, "sub:");
			return new ClipboardMenuPlugin (application, name, new LocalizedString (null, name), registry, path);
			
		} else if (value.startsWith ("doc:")) {
			value = StringUtils.after (value, "doc:");
			try {
				DocumentLink documentLink = new DocumentLink (value);

				return new DocumentMenuPlugin (application, null, documentLink, true);
				
			} catch (MalformedDocumentLinkException ex) {
				return new SimpleMenuEntry (null, application, value, new LocalizedString (null, value));
				
			}
			
		} else if (value.startsWith ("value:")) {
			value = StringUtils.after (value, "value:");
			return new SimpleMenuEntry (null, application, value, new LocalizedString (null, value));
			
			
		} else {
			return new SimpleMenuEntry (null, application, value, new LocalizedString (null, value));
			
		}
		
	}
	

	
	
	/**
	 * Links are stored under doc: so decode can rebuild a document entry. Every other value is
	 * stored as text under value:, so only its string form survives.
	 */
	public void add (
			Value value) {

		// type 8: document link
		if (value.getType () == 8) {
			registry.add (path, "doc:" + value.stringValue ());
			
		} else {
			registry.add (path, "value:" + value.stringValue ());
			
		}
		
		update ();
		
	}
	
	
	public void addSub (
			String name) {
		
		registry.add (path, "sub:" + name);
		
		update ();
		
	}
	
	
	/**
	 * Compares the whole stored string, so the match is exact and case-sensitive; for example, the
	 * name Work matches only sub:Work.
	 */
	public boolean hasSub (
			String name) {
		
		name = "sub:" + name;
		
		for (Iterator i = registry.getChildren (path).iterator (); i.hasNext (); ) {
			String currentName = registry.get (path + "." + (String) i.next ());
			if (currentName.equals (name))
				return true;
			
		}
		return false;
		
	}

	
	
	/**
	 * Submenu whose own click pastes; its Cut, Copy and New Folder children delegate to the
	 * private methods below.
	 */
	private class ActionsMenu extends DynamicMenu {
		
		
		private ClipboardMenuPlugin menu;
		
		
		private ActionsMenu (
				Application application,
				ClipboardMenuPlugin menu) {

			super (
					menu,
					application, 
					"Paste",
					new LocalizedString ("Clipboard", "Paste"),
					"paste_i1_12.gif",
					null);

			this.menu = menu;
			
			
			add (
					
					new DynamicMenu (
							this,
							application, 
							"Cut",
							new LocalizedString ("Clipboard", "Cut"),
							null,
							null) {

						public void click () {

							ActionsMenu.this.cut ();

						}

						public String getImage () {
							return "cut_i1_12.gif";
						}

					});
			
			add (
					
					new DynamicMenu (
							this,
							application, 
							"Copy",
							new LocalizedString ("Clipboard", "Copy"),
							null,
							null) {

						public void click () {

							ActionsMenu.this.copy ();

						}

						public String getImage () {
							return "copy_i1_12.gif";
						}

					});

			
			add (
					
					new DynamicMenu (
							this,
							application, 
							"New Folder",
							new LocalizedString ("Clipboard", "New Folder"),
							null,
							null) {

						public void click () {

							ActionsMenu.this.newFolder ();

						}

						public String getImage () {
							return "new_i1_12.gif";
						}

					});
			
		}
		
		
		public boolean hasAction () {
			return true;
			
		}
		
		
		public void click () {
			
			paste ();
			
		}
		
		
		/**
		 * Prompts for a folder name in a dialog backed by a new document whose Name field is
		 * prefilled with the localized default.
		 */
		private void newFolder () {

			String message = 
				new LocalizedString (
						"Clipboard",
						"Create new folder in '$0'. Please enter name of new folder",
						menu.getCaption ()).toString (application);
			
			Document data = new Document (application);
			try {
				data.addValue (
						"Name",
						new Value (application.getCaption ("Clipboard", "New folder")),
						false);
				
			} catch (DuplicateValueException ex) {}
			
			application.show (
					
					new SimpleInputDialog (
							message,
							data,
							
							new ExtendedActionListener () {
								
								// On OK, a blank or whitespace-only name, or a name already used
								// by a folder, shows an error and keeps the dialog open. Otherwise
								// the folder is added and the dialog closed. Any other command
								// just closes it.
								public void actionPerformed (ActionEvent e) throws Exception {

									View view = (View)e.getSource ();
									Application application = view.getApplication ();
									if (e.getActionCommand ().equals ("OK")) {
										Document data = view.getDocument ();
										String name = data.stringValue ("Name");
										if (name != null && name.trim ().length () != 0) {
											if (ActionsMenu.this.menu.hasSub (name)) {
												view.showError ("Clipboard", "Folder with the same name exists already");
													
											} else {
												ActionsMenu.this.menu.addSub (name);
												application.close (view);
												
											}
											
										} else {
											view.showError ("Clipboard", "Please enter a name");
											
										}
										
									} else {
										application.close (view);
										
									}
									
								}
								
							}));
			
		}
		
		
		private void cut () {
			
		}
		
		
		private void copy () {
			
		}
		
		
		/**
		 * Adds the clipboard values in order; since each add rebuilds the menu, pasting n values
		 * rebuilds it n times.
		 */
		private void paste () {

			ValueList clipboard = application.getClipboard ();
			for (int i = 0; i < clipboard.size (); i++) {
				menu.add (clipboard.get (i));
				
			}

		}
		
	}
	
	
	/**
	 * Children are built eagerly by update, so they are always reported resolved.
	 */
	@Override

	public boolean getChildrenResolved () {
		
		return true;

	}
	
	
	@Override

	public boolean hasSecondaryAction () {

		return false;

	}
	
	
	@Override

	public void clickSecondary () {
		
	}
	
	
}
