/*
 * Builds and queries trees of MenuEntry objects. loadEntry turns one document row into an entry
 * and adds it under a parent. Its fields are read by position through getField. Depending on the
 * action name's prefix, the entry is a plugin created by reflection, a component looked up by
 * class, a reference entry, or a SimpleMenuEntry. A SimpleMenuEntry is backed by an Action that
 * findAction registers or updates, and its context expressions are registered with the context
 * manager. actionAllowed filters secondary actions through the ACL and the user's creatable
 * document types. getPath and followPath convert between entries and separator-joined name paths.
 */
package com.cyteto.v20.gui;

import com.cyteto.v20.J;
import com.cyteto.v20.access.acl.AccessControlKey;
import com.cyteto.v20.access.acl.util.AclUtils;
import com.cyteto.v20.action.ActionCommand;
import com.cyteto.v20.application.Action;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.gui.access.GuiAcl;
import com.cyteto.v20.gui.access.MenuEntryKey;
import com.cyteto.v20.gui.access.ToolEntryKey;
import com.cyteto.v20.gui.gui5.Gui5Ref;
import com.cyteto.v20.gui.gui5.action.RefMenuEntry;
import com.cyteto.v20.locale.LocalizeableChain;
import com.cyteto.v20.locale.LocalizeableObject;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.util.CollectionUtils;
import com.cyteto.v20.util.StringUtils;
import com.cyteto.v20.util.image.ImageUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Utility functions used by different menu structures, e.g.
 * finding actions and icons, or loading menu entries from
 * documents.
 */
public class MenuUtils {

        /**
         * Returns the entry followed by its descendants in depth-first pre-order, so the given
         * entry is always the first element.
         */
        public static List<MenuEntry> getFlatList( MenuEntry entry ) {
                List<MenuEntry> result = new ArrayList<>();
                getFlatList( entry, result );
                return result;
        }

        private static void getFlatList( MenuEntry entry, List<MenuEntry> result ) {
                result.add( entry );
                // Children are walked only when getChildrenResolved is true, so unresolved
                // subtrees contribute just their own node.
                if ( entry.getChildrenResolved() ) {
                        Iterator<MenuEntry> i = entry.iterator();
                        // The null check lets an entry report resolved children yet supply no
                        // iterator.
                        while ( i != null && i.hasNext() ) {
                                getFlatList( i.next(), result );
                        }
                }
        }

	/**
	 * Returns the selected entries of the given list.
	 */
	public static List<MenuEntry> getSelected( List<MenuEntry> entries ) {
		// Keeps the order of the given list and leaves that list unchanged.
		List<MenuEntry> result = new ArrayList<>();
		for ( int i = 0; i < entries.size(); ++i ) {
			MenuEntry entry = entries.get( i );
                        if ( entry.getSelected()) {
                                result.add( entry );
			}
		}
		return result;
	}

	/**
	 * @param application
	 *            The application
	 * @param parent
	 *            The parent menu entry
	 * @param document
	 *            The document that current action is parsed from
	 * @param parentKey
	 *            The ACL key this entry belongs to (either ToolEntryKey or
	 *            MenuEntryKey).
	 */
	public static MenuEntry loadEntry( Application application, MenuEntry parent, Document document,
			AccessControlKey parentKey ) {
		// Stays null when the action name is missing, a plugin is invisible or fails, a looked-up
		// component is absent, or gui5 is off for a ref entry.
		MenuEntry result = null;

		// Field 0 holds the level marker read by getLevel, and the fields from 1 to 13 are
		// positional. Each field is trimmed and unquoted, and it is null when it is absent or
		// empty.
		String actionName = getField( document, 1 );
		String caption = getField( document, 2 );
		String actionCommand = getField( document, 3 );
		String enabledContext = getField( document, 4 );
		String disabledContext = getField( document, 5 );
		String visibleContext = getField( document, 6 );
		String invisibleContext = getField( document, 7 );
		String image = getField( document, 8 );
		String disabledImage = getField( document, 9 );
		String secondaryActionCommand = getField( document, 10 );
		// Fields 11 and 12 are read, but their values are discarded.
		getField( document, 11 );
		getField( document, 12 );
		String area = getField( document, 13 );

		if ( actionName != null ) {
			if ( actionName.startsWith( "java:" ) ) {
				// Example: "java:com.x.Plugin#abc" gives className "com.x.Plugin" and param "abc".
				// Without a "#", param stays null.
				String className = J.after( actionName, "java:" ).trim();
				String param = null;
				if ( className.indexOf( "#" ) != -1 ) {
					param = J.afterFirst( className, "#" );
					className = J.beforeFirst( className, "#" );
				}
				try {
					@SuppressWarnings("unchecked")
                                        Class<? extends MenuPlugin> pluginClass = (Class<? extends MenuPlugin>) Class.forName( className );
					// Class.newInstance needs an accessible no-argument constructor.
					MenuPlugin plugin = pluginClass.newInstance();
					plugin.setExtraParam( param );
					plugin.setApplication( application );
					// An invisible plugin is neither added nor returned, so the caller receives
					// null.
					if ( plugin.getVisible() ) {
						parent.add( plugin );
						plugin.setParent( parent );
						result = plugin;
					}
				} catch ( Throwable ex ) {
					// Any Throwable is caught here, such as an unknown class, a failed cast or a
					// constructor error. It is logged, and result stays null, so loading of the
					// other rows can continue.
					application.log( ex, "Cannot initialize menu plugin: " + actionName );
				}
			} else if ( actionName.startsWith( "pico:" ) ) {
                                
                        try {
                            String classname = StringUtils.after( actionName, "pico:" ).trim();
                            @SuppressWarnings("unchecked")
                                        Class<? extends MenuEntry> pluginClass = (Class<? extends MenuEntry>) Class.forName( classname );
                                        // The entry is fetched from the application by its class
                                        // rather than constructed, and a null result is only
                                        // logged.
                                        MenuEntry entry = application.getComponentOfType( pluginClass );
                                        if ( entry == null ) {
                                    application.log( "Cannot load toolbox entry: " + actionName );
                                } else {
                                    parent.add( entry );
                                    result = entry;
                                    entry.setParent( parent );
                                }
                        } catch ( Exception ex ) {
                            application.log( ex, "Error loading menu entry: " + actionName );
                        }
			} else if ( actionName.startsWith( "ref:" ) ) {
				// Without gui5, ref rows produce nothing, and null is returned.
				if ( application.gui5() ) {
					Gui5Ref ref = new Gui5Ref( J.after( actionName, "ref:" ).trim() );
					result = new RefMenuEntry( application, parent, ref );
					parent.add( result );
				}
			} else {
				String category = "Menu";

				// allow overriding the category in the caption.
				if ( caption != null ) {
					// Example: caption "Tools|Open" gives category "Tools" and caption "Open".
					// Without a "|", the category stays "Menu".
					int index = caption.indexOf( '|' );
					if ( index != -1 ) {
						category = caption.substring( 0, index );
						caption = caption.substring( index + 1 );
					}
				}

				LocalizedString actionCaption = new LocalizedString( category, caption );

				// An icon is derived from the action command only when no image was given and a
				// command exists.
				if ( J.isEmpty( image ) && J.notNull( actionCommand ) ) {
					image = ImageUtils.imageFromIcon( ActionCommand.findIcon( application, actionCommand ) );
				}

				Action action = findAction( application, actionName, actionCaption, actionCommand, enabledContext,
						disabledContext, visibleContext, invisibleContext, image, disabledImage, parentKey );
				SimpleMenuEntry entry = new SimpleMenuEntry( parent, application, action );

				// Example: action "Save" gets the secondary name "Save_Secondary", which is
				// checked against the ACL separately.
				String secondaryActionName = actionName + "_Secondary";
				// A secondary action needs a command in field 10 and must pass actionAllowed. It
				// reuses the primary action's contexts and images.
				if ( J.notNull( secondaryActionCommand )
						&& actionAllowed( secondaryActionName, secondaryActionCommand, parentKey, application ) ) {
					/*
					 * copy primary action caption and add "2" to make it
					 * different.
					 */
					LocalizeableChain secondaryActionCaption = new LocalizedString( actionCaption ).append( "2" );
					Action secondaryAction = findAction( application, secondaryActionName, secondaryActionCaption,
							secondaryActionCommand, enabledContext, disabledContext, visibleContext, invisibleContext,
							image, disabledImage, parentKey );
					entry.setSecondaryAction( secondaryAction );
				}

				if ( J.notNull( area ) ) {
					area = area.trim();
					entry.setArea( area );
				}

				// The entry is added to the parent only after its secondary action and area are
				// set.
				parent.add( entry );
				result = entry;

				// Each non-null context is registered under "Action_" plus the action's internal
				// name plus a suffix naming the context kind. The action keeps four separate
				// registrations.
				if ( action.getEnabledContext() != null ) {
					application.getContextManager().addContext( "Action_" + action.getName() + ".enabledContext",
							action.getEnabledContext() );
				}
				if ( action.getDisabledContext() != null ) {
					application.getContextManager().addContext( "Action_" + action.getName() + ".disabledContext",
							action.getDisabledContext() );
				}
				if ( action.getVisibleContext() != null ) {
					application.getContextManager().addContext( "Action_" + action.getName() + ".visibleContext",
							action.getVisibleContext() );
				}
				if ( action.getInvisibleContext() != null ) {
					application.getContextManager().addContext( "Action_" + action.getName() + ".invisibleContext",
							action.getInvisibleContext() );
				}
			}
		}
		return result;
	}

	/**
	 * Returns false when the ACL disables the entry's key. For "create:" commands it returns true
	 * only if the user may create that document type, and otherwise it returns true. actionCommand
	 * must not be null, because startsWith is called on it.
	 */
	public static boolean actionAllowed( String actionName, String actionCommand, AccessControlKey parentKey,
			Application application ) {
		AccessControlKey key = null;
			// The comparison uses reference identity with GuiAcl.TOOL. Any other parent key,
			// including null, produces a MenuEntryKey.
			if ( parentKey == GuiAcl.TOOL ) {
				key = new ToolEntryKey( actionName );
			} else {
			key = new MenuEntryKey( actionName );
		}

		/*
		 * if side menu or toolbar entry is explicitly switched off in ACL,
		 * ignore automatic entries
		 */
		if ( !application.getAcl().enabledOrNull( key, false ) ) {
			return false;
		}

		/*
		 * If documents of a certain type have not been allowed to create,
		 * ignore automatic menu entries for these documents.
		 */
		if ( actionCommand.startsWith( "create:" ) ) {
			// Example: "create:Invoice" gives the document type "Invoice", which must appear in
			// the user's creatable set.
			String documentType = StringUtils.after( actionCommand, "create:" ).trim();
			Set<String> creatableDocuments = application.getUser().getCreatableDocuments( application.getAccessManager() );
			return creatableDocuments.contains( documentType );
		}

		return true;
	}

	/**
	 * Determine the level of this node
	 */
	public static int getLevel( Document document ) {

		// A row whose field 1 is null is level 0. Otherwise the level is the length of field 0
		// after trimming, so "**" gives 2 and a blank marker gives 0.
		if ( document.getValue( 1 ).isNull() ) {
			return 0;
		} else {
			return document.stringValue( 0 ) == null ? 0 : document.stringValue( 0 ).trim().length();
		}
	}

	/**
	 * Returns null when the index is past the last field, when the value is absent, or when the
	 * text is empty after trimming and quote removal.
	 */
	private static String getField( Document document, int index ) {
		if ( document.size() - 1 < index ) {
			return null;
		}

		if ( !document.hasValue( index ) ) {
			return null;
		}

		String result = document.stringValue( index );

		if ( result != null ) {
			result = result.trim();
			// strip surrounding quotes
			if ( result.startsWith( "\"" ) && result.endsWith( "\"" ) ) {
				// Example: '  "Open"  ' becomes "Open", and '""' becomes empty and so returns
				// null.
				result = result.substring( 1, result.length() - 1 );
			}
		}
		if ( result != null && result.length() == 0 ) {
			return null;
		}

		return result;
	}

	/**
	 * Returns the action for the given entry, registering it with the action
	 * manager or updating the already registered one.
	 */
	public static Action findAction( Application application, String actionName, LocalizeableObject caption,
			String actionCommand, String enabledContext, String disabledContext, String visibleContext,
			String invisibleContext, String image, String disabledImage, AccessControlKey parentKey ) {
		AccessControlKey key = null;

			if ( parentKey == GuiAcl.TOOL ) {
				key = new ToolEntryKey( actionName );
			} else {
			key = new MenuEntryKey( actionName );
		}
		// The registered name is the ACL path of the key joined with ".". The key type chosen from
		// parentKey therefore decides which name is looked up.
		String internalActionName = CollectionUtils.toString( AclUtils.getPath( key ), "." );

		// The first load of a name creates and registers the Action. Later loads update the
		// registered one with the new caption, command, contexts and images.
		if ( !application.getActionManager().hasAction( internalActionName ) ) {
			Action action = new Action( internalActionName, caption, actionCommand, true, true, enabledContext,
					disabledContext, visibleContext, invisibleContext, image, disabledImage, (byte) 5 );
			application.getActionManager().addAction( action, true );

			return action;
		} else {
			Action action = application.getActionManager().getActionOldStyle( internalActionName );
			// The action returned by updateAction is what callers receive, not the instance
			// fetched on the line before.
			action = application.getActionManager().updateAction( 
                                action.getName(), 
                                caption, 
                                actionCommand, 
                                enabledContext, 
                                disabledContext, 
                                visibleContext,
                                invisibleContext, 
                                image, 
                                disabledImage );

			return action;
		}
	}

	/**
	 * Cuts the name at the first marker found, testing "_b1_", "_i1_", "_16.gif" and "_12.gif" in
	 * that order. Example: "save_16.gif" gives "save", and "open_b1_x_16.gif" gives "open" because
	 * "_b1_" is tested first. Null stays null, and a name without any marker is returned
	 * unchanged.
	 */
	public static String extractIcon( String image ) {
		if ( image == null ) {
			return null;
		}

		int sep = image.indexOf( "_b1_" );
		if ( sep != -1 ) {
			return image.substring( 0, sep );
		}
		sep = image.indexOf( "_i1_" );
		if ( sep != -1 ) {
			return image.substring( 0, sep );
		}
		sep = image.indexOf( "_16.gif" );
		if ( sep != -1 ) {
			return image.substring( 0, sep );
		}
		sep = image.indexOf( "_12.gif" );
		if ( sep != -1 ) {
			return image.substring( 0, sep );
		}

		return image;
	}

	/**
	 * Recurses up to the root, so the path starts with the root's own name. Example: root "main",
	 * child "file" and entry "open" with sep "/" give "main/file/open".
	 */
	public static String getPath( MenuEntry entry, String sep ) {
		MenuEntry parent = entry.getParent();
		String path = entry.getName();
		if ( parent != null ) {
			path = getPath( parent, sep ) + sep + path;
		}
		return path;
	}

	/**
	 * @param useAccessControl
	 *            Pass true to skip entries that are not visible.
	 */
	public static MenuEntry followPath( MenuEntry base, String path, String sep, boolean useAccessControl ) {
		// Consumes one segment per level, looking it up among the direct children of base. So a
		// path like "file/open" is resolved relative to base.
		String first = StringUtils.beforeFirst( path, sep );
                MenuEntry child = (MenuEntry) base.find( first );
		if ( child != null ) {
			// When access control is used, an invisible entry anywhere along the path makes the
			// whole lookup return null.
			if ( useAccessControl && !child.getVisible() ) {
				return null;
			}
			path = StringUtils.afterFirst( path, sep );
			// A null remainder ends the walk and returns the entry matched by the last segment.
			if ( path == null ) {
				return child;
			}
			return followPath( child, path, sep, useAccessControl );
		}
		return null;
	}
}
