/*
 * Builds one row of a GUI5 form layout as an ordered list of elements. Entries are bare caption
 * strings, Labels, Fields, Buttons, RowActions, nested field sets, sub-views, watch elements and
 * JSON producers, and are serialized by default as a JSON array. A row can be linked to a rowAbove
 * that holds captions. Most add methods append a matching entry there, which keeps the two rows
 * aligned cell by cell: an empty Label, or a caption label when a field has an above-caption. A
 * field caption also sets hasCaptionsAbove on that upper row. addView, addWatch and
 * addJsonProducer leave rowAbove untouched.
 */
package com.cyteto.v20.gui.gui5.protocol;

import com.cyteto.v20.J;
import com.cyteto.v20.action.impl.SimpleAction;
import com.cyteto.v20.ajax.json.JSONEntity;
import com.cyteto.v20.ajax.json.JSONObject;
import com.cyteto.v20.gui.JsonProducer;
import com.cyteto.v20.gui.gui5.GUI5;
import com.cyteto.v20.gui.gui5.Gui5Ref;
import com.cyteto.v20.gui.gui5.action.ActionString;
import com.cyteto.v20.gui.gui5.json.Style;
import com.cyteto.v20.gui.gui5.views.Gui5EnabledView;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.locale.Translator;
import com.cyteto.v20.pojo.CanCreateJSON;
import com.cyteto.v20.pojo.FieldName;
import com.cyteto.v20.pojo.Pojos;

import java.util.ArrayList;
import java.util.List;

public class Row implements CanCreateJSON {

	@FieldName("elements") private final List<Object> entries = new ArrayList<>();
	@FieldName("hasCaptionsAbove") private Row rowAbove;
	@FieldName("hasCaptionsAbove") private boolean hasCaptionsAbove = false;
	@FieldName("bsmTableName") private String bsmTableName;
	
	
	/**
	 * Same as the full form with no actions, no ref and no translator.
	 */
	public void addLabel( String caption, String tooltip, boolean requiredField, Style style, String rawHtml ) {
		addLabel( caption, tooltip, requiredField, style, rawHtml, null, null, null );
	}


	public void addLabel( String caption, String tooltip, boolean requiredField, Style style, String rawHtml, 
						  List<SimpleAction> actions, Gui5Ref ref, Translator translator ) {
		// Raw HTML replaces the caption text, and the label is then told its caption is raw HTML.
		if ( rawHtml != null ) {
			caption = rawHtml;
		}
		
		boolean hasActions = actions != null && !actions.isEmpty();
		
		// A Label object is only built when something beyond the text is needed. If the field is
		// not required, has no actions and no tooltip, and Style.isDefault(style) holds, the
		// caption is stored as a bare string instead.
		if ( requiredField || hasActions || tooltip != null || !Style.isDefault( style ) ) {
			Label label = new Label();
			label.setCaption( caption, rawHtml != null );
			label.setTooltip( tooltip );
			
			if ( requiredField ) {
				label.required = true;
			}
			
			// Style flags are copied only when true, and other style values only when non-null, so
			// label defaults stay in place otherwise.
			if ( style != null ) {
				if ( style.bold ) {
					label.setBold( style.bold );
				}
				
				if ( style.italic ) {
					label.setItalic( style.italic );
				}
				
				if ( style.underline ) {
					label.setUnderline( style.underline );
				}
				
				if ( style.textAlign != null ) {
					label.setTextAlign( style.textAlign );
				}
				
				if ( style.whiteSpace != null ) {
					label.setWhiteSpace( style.whiteSpace );
				}
				
				if ( style.fgColor != null ) {
					label.setColor( style.fgColor );
				}

				if ( style.bgColor != null ) {
					label.setBackgroundColor( style.bgColor );
				}

				if ( style.colspan != null ) {
					label.setColspan( style.colspan );
				}

				if ( style.rowspan != null ) {
					label.setRowspan( style.rowspan );
				}
			}
			
			if ( hasActions ) {
				List<Action> list = new ArrayList<>( actions.size() );
				for ( SimpleAction action : actions ) {
					// Each action becomes an Action whose action string is built from ref, the
					// action's field name and "FieldAction_" plus its name.
					Action actionJson = new Action(
						ActionString.fieldAction(
							ref, 
							action.getFieldName(),
							"FieldAction_" + action.getName()
						)
					);
					// The button caption defaults to the label caption. It is replaced by the
					// action's localized caption only when a translator is given and the action
					// has a caption.
					String actionCaption = caption;
					if ( translator != null ) {
						LocalizedString loc = action.getCaption();
						if ( loc != null ) {
							actionCaption = loc.toString( translator );
						}
					}
					actionJson.setCaption( actionCaption );
					actionJson.setIcon( GUI5.iconUrl( action.getIcon(), false ) );
					actionJson.setConfirm( action.getConfirmOnFrontend() );
					list.add( actionJson );
				}
				if ( !list.isEmpty() ) {
					label.actions = list;
				}
			}
			
			entries.add( label );

			if ( rowAbove != null ) {
				// The empty Label keeps the caption row aligned. Since that call goes through the
				// upper row's own addLabel, it climbs further up if that row has its own rowAbove.
				rowAbove.addLabel();
			}
		} else {
			addSimpleLabel( caption );
		}
	}
	
	
	public void addSimpleLabel( String caption ) {
		entries.add( caption );
		
		if ( rowAbove != null ) {
			rowAbove.addLabel();
		}
	}
	
	
	public Label addLabel() {
		Label label = new Label();
		addLabel( label );
		return label;
	}
	
	
	public void addLabel( Label label ) {
		entries.add( label );
		
		if ( rowAbove != null ) {
			rowAbove.addLabel();
		}
	}


	public Label addSpacer() {
		Label label = new Label();
		entries.add( label );
		
		if ( rowAbove != null ) {
			rowAbove.addLabel();
		}

		return label;
	}
	
	
	/**
	 * With a non-empty above-caption, the upper row gets a caption label with no style plus the
	 * hasCaptionsAbove flag; otherwise it gets an empty Label.
	 */
	public void addField( Field field, String aboveCaption, String aboveTooltip ) {
		entries.add( field );
		
		if ( rowAbove != null ) {
			if ( J.notEmpty( aboveCaption ) ) {
				rowAbove.addLabel( aboveCaption, aboveTooltip, false, null, null );
				rowAbove.setHasCaptionsAbove( true );  // we know at this point for sure that there are captions above.
			} else {
				// no caption
				rowAbove.addLabel();
			}
		}
	}


	/**
	 * Like the three-argument form, but the caption label above also gets the style, the field
	 * actions, the ref and the translator.
	 */
	public void addField(
						Field field,
						String aboveCaption,
						String aboveTooltip,
						Style aboveStyle,
						List<SimpleAction> actions,
						Gui5Ref ref,
						String name,
						Translator translator ) {
		entries.add( field );

		if ( rowAbove != null ) {
			if ( J.notEmpty( aboveCaption ) ) {
				rowAbove.addLabel( aboveCaption, aboveTooltip, false, aboveStyle, null, actions, ref, translator );
				rowAbove.setHasCaptionsAbove( true );  // we know at this point for sure that there are captions above.
			} else {
				// no caption
				rowAbove.addLabel();
			}
		}
	}


	public void addActions( RowActions rowActions ) {
		entries.add( rowActions );
		
		if ( rowAbove != null ) {
			rowAbove.addLabel();
		}
	}

	
	@Override
	public JSONEntity createJSON() {
		// With the devuser system property true, the row is emitted as an object holding table
		// name, elements, flag and rowAbove, and any failure is rethrown as RuntimeException.
		// Otherwise only the element list is serialized.
		if ( com.cyteto.v20.document.Value.toBoolean(System.getProperty("devuser","0"))) {
			final JSONObject json = new JSONObject();
			try {
				json.put( "bsmTableName", bsmTableName );
				json.put( "elements", Pojos.createJson( entries ) );
				json.put( "hasCaptionsAbove", hasCaptionsAbove );
				json.put( "rowAbove", rowAbove );
				return json;
			} catch ( Exception e ) {
				throw new RuntimeException( e );
			}
		} else {
			return Pojos.createJson( entries );
		}
	}

	
	@Override
	public String toString() {
		return "" + Pojos.createJson( this );
	}


	public Button addButton() {
		Button entry = new Button();
		addButton( entry );
		return entry;
	}


	public void addButton( Button entry ) {
		entries.add( entry );
		
		if ( rowAbove != null ) {
			rowAbove.addLabel();
		}
	}


	/**
	 * The row stores the field set wrapped in a NestedFieldSet but returns the inner FieldSet,
	 * which is what callers fill.
	 */
	public FieldSet addFieldSet( String name ) {
		FieldSet fieldSet = new FieldSet();
		NestedFieldSet nestedFieldSet = new NestedFieldSet( fieldSet );
		entries.add( nestedFieldSet );
		
		if ( rowAbove != null ) {
			rowAbove.addLabel();
		}
		
		return fieldSet;
	}


	/**
	 * Unlike most add methods, it adds nothing to rowAbove, so the caption row gets no matching
	 * cell for the sub-view.
	 */
	public View addView( Gui5EnabledView subView ) {
		View view = new View( subView );
		entries.add( view );
		return view;
	}


	/**
	 * Counts every kind of entry, including spacers and empty labels.
	 */
	public boolean isEmpty() {
		return entries.isEmpty();
	}


	public Row getRowAbove() {
		return rowAbove;
	}


	public void setRowAbove( Row rowAbove ) {
		this.rowAbove = rowAbove;
	}


	public boolean hasCaptionsAbove() {
		return hasCaptionsAbove;
	}


	public void setHasCaptionsAbove( boolean hasCaptionsAbove ) {
		this.hasCaptionsAbove = hasCaptionsAbove;
	}


	public String getBsmTableName() {
		return bsmTableName;
	}


	public void setBsmTableName( String bsmTableName ) {
		this.bsmTableName = bsmTableName;
	}


	public void addWatch( WatchElement watch ) {
		entries.add( watch );
	}


	public void addJsonProducer( JsonProducer producer ) {
		entries.add( producer );
	}

}
