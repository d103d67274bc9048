package com.cyteto.v20.document.format;

import com.cyteto.v20.common.Comparator;
import com.cyteto.v20.document.Expression;

import java.awt.Color;

/**
 * 
 *         A format with black text on a fixed background color
 * 
 */
public class SimpleColorFormat implements ValueBasedFormat {

   private static final long serialVersionUID = 1L;
   private Color color;
   /**
    * Bold and italic are the only settable state. The background color is fixed at construction.
    */
   private boolean bold;
   private boolean italic;
   
   public SimpleColorFormat( Color color ) {
      this.color = color;
   }

	/**
	 * Retrieve the text color
	 * 
	 * @return The text color, always black
	 */
	@Override
	public Color getForegroundColor() {
		// Always black. setForegroundColor does nothing.
		return Color.BLACK;
	}

	@Override
	public void setForegroundColor( Color foregroundColor ) {
	   // not used
	}

	/**
	 * Retrieve the background color
	 * 
	 * @return The background color
	 */
	@Override
	public Color getBackgroundColor() {
		// Returned as passed to the constructor, including null.
		return color;
	}

	/**
	 * The background cannot be changed after construction.
	 */
	@Override
	public void setBackgroundColor( Color backgroundColor ) {
	   // not used
	}

	/**
	 * Tells wether the value shall be bold
	 * 
	 * @return <i>true</i>, if the value shall be bold
	 */
	@Override
	public boolean getBold() {
		return bold;
	}

	/**
	 * Configure wether the value shall be bold
	 * 
	 * @param bold <i>true</i>, to make the value bold
	 */
	@Override
	public void setBold( boolean bold ) {
	   this.bold = bold;
	}

	/**
	 * Tells wether the value shall use an italic font
	 * 
	 * @return <i>true</i>, if the value shall use an italic font
	 */
	@Override
	public boolean getItalic() {
		return italic;
	}

	/**
	 * Configure wether the value shall use an italic font
	 * 
	 * @param italic
	 *            <i>true</i>, to use an italic font
	 */
	@Override
	public void setItalic( boolean italic ) {
	   this.italic = italic;
	}

	/**
	 * The condition getters return null, false or 0. This format carries no text, value,
	 * comparator or expression and is not context sensitive.
	 */
	@Override
	public String getText() {
	   // not used
		return null;
	}

	@Override
	public void setText( String text ) {
	   // not used
	}

	@Override
	public String getValue() {
	   // not used
		return null;
	}

	@Override
	public void setValue( String value ) {
	   // not used
	}

	@Override
	public Comparator.Type getComparator() {
	   // not used
		return null;
	}

	@Override
	public void setComparator( Comparator.Type comparator ) {
	   // not used
	}

	@Override
	public boolean getCaseSensitive() {
	   // not used
		return false;
	}

	@Override
	public void setCaseSensitive( boolean caseSensitive ) {
	   // not used
	}

	@Override
	public String getHidden() {
	   // not used
		return null;
	}

	@Override
	public void setHidden( String hidden ) {
	   // not used
	}

	@Override
	public boolean getNegate() {
	   // not used
		return false;
	}

	@Override
	public void setNegate( boolean negate ) {
	   // not used
	}

	@Override
	public Double getDelta() {
	   // not used
		return null;
	}

	@Override
	public void setDelta( Double delta ) {
	   // not used
	}

	@Override
	public boolean isExpression() {
	   // not used
		return false;
	}

	@Override
	public Expression getExpression() {
	   // not used
		return null;
	}

	@Override
	public boolean isContextSensitive() {
	   // not used
		return false;
	}

	/**
	 * 0 equals ValueBasedFormat.TEXT.
	 */
	@Override
	public int getOperandMode() {
	   // not used
		return 0;
	}

	@Override
	public void setOperandMode( int operandMode ) {
	   // not used
	}

}
