/*
 * Wraps one Value as a node of a navigation tree and classifies it as a root or document link, a
 * collection, a plain value or empty. Children are built on demand. A link node lists the
 * navigatable fields of its linked document, and a collection node lists its elements.
 * loadIfNecessary loads linked documents lazily. On a missing document or denied access it sets a
 * flag and an alternative caption, after which toString shows that caption and childCount returns
 * 0.
 */
package com.cyteto.v20.gui;

import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;

public class NavigatorNode {

	/**
	 * These codes are the values held in type. Because ROOT equals the byte default 0, a node
	 * counts as ROOT until its type is assigned.
	 */
	public static byte ROOT = 0;
	public static byte DOCUMENT = 1;
	public static byte COLLECTION = 2;
	public static byte EMPTY = 3;
	public static byte VALUE = 4;

	protected boolean linkBroken = false;
	protected boolean accessDenied = false;
	protected String alternativeCaption;

	protected byte type;
	protected Application application;
	protected Value value;
	protected String role;
	protected boolean isExpanded = false;

	public NavigatorNode( Application application ) {
		this.application = application;
		this.type = EMPTY;
	}

	/**
	 * A link value becomes ROOT and is loaded immediately. At this point type still holds 0, which
	 * is ROOT, so loadIfNecessary does attempt the load.
	 */
	public NavigatorNode( Application application, Value value ) {
		this.application = application;
		this.value = value;
		if ( value.getType() == 8 ) {
			loadIfNecessary();
			if ( value.documentLinkValue() == null ) {
				type = EMPTY;
			} else {
				type = ROOT;
			}
		} else if ( value.getType() == 7 ) {
			if ( value.collectionValue() == null ) {
				type = EMPTY;
			} else {
				type = COLLECTION;
			}
		} else {
			type = VALUE;
		}
	}

	/**
	 * Child constructor used by get, where role is the field name shown in collection captions. A
	 * link value becomes DOCUMENT and is loaded only when first needed.
	 */
	public NavigatorNode( Application application, Value value, String role ) {
		this.application = application;
		this.value = value;
		this.role = role;
		if ( value.getType() == 8 ) {
			if ( value.documentLinkValue() == null ) {
				type = EMPTY;
			} else {
				type = DOCUMENT;
			}
		} else if ( value.getType() == 7 ) {
			if ( value.collectionValue() == null ) {
				type = EMPTY;
			} else {
				type = COLLECTION;
			}
		} else {
			type = VALUE;
		}
	}

	@Override
	public String toString() {
		return toString( true );
	}

	public String toString( boolean showTypeInLinks ) {
		// The alternative caption takes precedence, for both a broken link and denied access.
		if ( linkBroken ) {
			return alternativeCaption;
		}
		if ( accessDenied ) {
			return alternativeCaption;
		}
		if ( type == ROOT && value.documentLinkValue() != null ) {
			return application.getCaption( value.documentLinkValue(), showTypeInLinks );
		} else if ( type == DOCUMENT ) {
			if ( value.documentLinkValue() != null ) {
				return application.getCaption( value.documentLinkValue(), showTypeInLinks );
			} else {
				return "";
			}
		} else if ( type == COLLECTION ) {
			// Example: a collection of 3 elements with role "Contacts" shows "3" plus " x " plus
			// the application's caption for "Contacts".
			return value.collectionValue().size() + " x " + application.getCaption( this.role );
		} else if ( type == VALUE ) {
			return value.stringValue();
		}

		return "";
	}

	/**
	 * Returns 0 for broken, denied, value and empty nodes. A link node counts the navigatable
	 * fields of its document, and a collection node counts its elements.
	 */
	public int childCount() {
		if ( linkBroken || accessDenied ) {
			return 0;
		}

		int count = 0;
		if ( type == VALUE || type == EMPTY ) {
			count = 0;
		} else if ( type == ROOT || type == DOCUMENT ) {
			loadIfNecessary();
			// If the document still could not be loaded, the count stays 0.
			if ( value.documentLinkValue().checkDocument() != null ) {
				count = value.documentLinkValue().checkDocument().getNavigatableCount();
			}
		} else {
			count = value.collectionValue().size();
		}
		return count;
	}

	public NavigatorNode get( Application application, int index ) {
		NavigatorNode result = null;
		if ( type == VALUE || type == EMPTY ) {
			return null;
		} else if ( type == ROOT || type == DOCUMENT ) {
			loadIfNecessary();
			if ( value.documentLinkValue().checkDocument() != null ) {
				// index counts only navigatable fields and is mapped to the real field index. The
				// child therefore gets that field's value and uses its name as the role.
				int navigatableIndex = value.documentLinkValue().checkDocument().getNavigatable( index );
				result = new NavigatorNode( application, value.documentLinkValue().checkDocument().getValue(
						navigatableIndex ), value.documentLinkValue().checkDocument().getName( navigatableIndex ) );
			}
		} else {
			if ( type == COLLECTION ) {
				// Collection elements use the constructor without a role, so a link element
				// becomes a ROOT node of its own.
				result = new NavigatorNode( application, value.collectionValue().get( index ) );
			}
		}
		return result;
	}

	public byte getType() {
		return type;
	}

	public Value getValue() {
		return value;
	}

	/**
	 * Loads the link first, so it returns null when the value holds no link or the document could
	 * not be loaded.
	 */
	public Document getDocument() {
		loadIfNecessary();
		if ( value.documentLinkValue() == null ) {
			return null;
		}
		return value.documentLinkValue().checkDocument();
	}

	public void setExpanded( boolean what ) {
		this.isExpanded = what;
	}

	public boolean isExpanded() {
		return isExpanded;
	}

	public boolean isBrokenLink() {
		return linkBroken;
	}

	public boolean isAccessDenied() {
		return accessDenied;
	}

	public boolean isReadonly() {
		loadIfNecessary();
		if ( value.documentLinkValue() == null || value.documentLinkValue().checkDocument() == null ) {
			return false;
		}
		return value.documentLinkValue().checkDocument().getAccess() == 2;
	}

	public boolean isExistenceOnly() {
		loadIfNecessary();
		if ( value.documentLinkValue() == null || value.documentLinkValue().checkDocument() == null ) {
			return false;
		}
		return value.documentLinkValue().checkDocument().getAccess() == 1;
	}

	/**
	 * Acts only on link nodes that are neither broken nor denied and that hold a non-null value
	 * whose document is not yet loaded. A successful load stores a new DocumentLink carrying the
	 * document, so later calls find it loaded. A failure sets a flag that stops further attempts.
	 */
	private void loadIfNecessary() {
		if ( type == DOCUMENT || type == ROOT ) {
			if ( linkBroken || accessDenied ) {
			} else {
				if ( value != null && !value.isNull() ) {
					if ( value.documentLinkValue().checkDocument() == null ) {
						try {
							Document document = application.getDocument( value.documentLinkValue() );
							value.setValue( new DocumentLink( document ) );
						} catch ( DataNotFoundException ex ) {
							// A missing document keeps a caption built from the link itself, while
							// denied access uses the generic system caption.
							alternativeCaption = application.getCaption( value.documentLinkValue() );
							linkBroken = true;
						} catch ( AccessException ex ) {
							alternativeCaption = application.getCaption( "System", "AccessDenied" );
							accessDenied = true;
						}
					}
				}
			}
		}
	}
}
