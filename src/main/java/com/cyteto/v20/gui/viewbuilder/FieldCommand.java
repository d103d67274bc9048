/*
 * Describes one document field together with its on-screen control. In the document phase it adds
 * the field with the configured type if the field is missing. Depending on the context mode, it
 * also fills in the default value only where the document holds null, and copies the stored
 * properties. In the view phase it adds an optional caption label, then the field control, each in
 * its own cell of the current table. The fluent setters can be chained in any order before the
 * builder runs.
 */
package com.cyteto.v20.gui.viewbuilder;

import com.cyteto.bsm.api.document.FieldProperty;
import com.cyteto.bsm.api.document.ValueType;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.locale.LocalizeableObject;

import java.util.HashMap;
import java.util.Map;

public class FieldCommand implements Command {


  private final String name;
  private Value value;
  private LocalizeableObject label;
  /**
   * Legacy byte type code. It stays 0 until set through type() or taken from a value.
   */
  private byte type = 0;
  /**
   * Keyed by property name, so setting the same property again replaces the earlier value.
   */
  private final Map<String,Value> properties;

  public FieldCommand( String name ) {
    this.name = name;
    this.properties = new HashMap<>();
  }


  public FieldCommand( String name, Value value ) {
    this.name = name;
    this.value = value;
    // The type is taken from the value, so passing a null value here throws NullPointerException.
    this.type = value.getType();
    this.properties = new HashMap<>();
  }


  @Override
  public void view( ViewBuilder.ViewContext context ) {
    // When present, the label takes its own cell just before the field.
    if ( label != null ) {
      context.view.addLabel( context.geometry, label, context.peekTable() );
      context.geometry = context.geometry.next();
    }
    context.view.addField( context.geometry, name, context.peekTable() );
    context.geometry = context.geometry.next();
  }


  @Override
  public void document( ViewBuilder.DocumentContext context ) {
    // A field that already exists keeps its type, because the type is used only when adding the
    // field.
    if ( ! context.document.hasValue( name ) ) {
      context.document.addValue( name, type );
    }
    if ( context.mode.isValues() ) {
      // Fills only a null document value, so a value already in the document is never overwritten
      // by the default.
      if ( Value.notNull( value ) && context.document.isNull( name ) ) {
        context.document.setValue( name, value );
      }
    }
    if ( context.mode.isProperties() ) {
      for ( Map.Entry<String,Value> property : properties.entrySet() ) {
        context.document.setProperty( name, property.getKey(), property.getValue() );
      }
    }
  }

  public FieldCommand type( ValueType type ) {
    // A null type falls back to STRING before it is converted to the legacy byte code.
    if ( type == null ) {
      type = ValueType.STRING;
    }
    return type( type.toLegacy() );
  }

  public FieldCommand type( byte type ) {
    this.type = type;
    return this;
  }

  public FieldCommand value( Value value ) {
    if ( value == null ) {
      throw new NullPointerException( "Given value instance is null." );
    }
    this.value = value;
    // Setting a value overwrites any type set earlier. A later type() call overrides it again.
    this.type = value.getType();
    return this;
  }

  public FieldCommand property( FieldProperty property, Value value ) {
    // Enum properties are stored under their toString() text, so they share keys with the string
    // overloads.
    return property( property.toString(), value );
  }

  public FieldCommand property( FieldProperty property, int value ) {
    return property( property.toString(), value );
  }

  public FieldCommand property( FieldProperty property, boolean value ) {
    return property( property.toString(), value );
  }

  public FieldCommand property( FieldProperty property, String value ) {
    return property( property.toString(), value );
  }

  public FieldCommand property( String property, Value value ) {
    properties.put( property, value );
    return this;
  }

  public FieldCommand property( String property, String value ) {
    properties.put( property, new Value( value ) );
    return this;
  }

  public FieldCommand property( String property, double value ) {
    properties.put( property, new Value( value ) );
    return this;
  }

  public FieldCommand property( String property, int value ) {
    properties.put( property, new Value( value ) );
    return this;
  }

  public FieldCommand property( String property, boolean value ) {
    properties.put( property, new Value( value ) );
    return this;
  }

  /**
   * Uses the field name as the caption key in the "Document" category.
   */
  public FieldCommand caption() {
    return caption( "Document", name );
  }

  public FieldCommand caption( String caption ) {
    return caption( "Document", caption );
  }

  public FieldCommand caption( String category, String caption, String... replacement ) {
    // A null caption falls back to the field name, so caption(category, null) behaves like
    // caption() for that category.
    if ( caption == null ) {
      caption = name;
    }
    // The cast passes the array as the varargs array itself rather than as a single element.
    label =  Loc.local( category, caption, (Object[]) replacement );
    return this;
  }
}
