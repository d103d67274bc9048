package com.cyteto.v20.document.format;

import com.cyteto.v20.common.Comparator;
import com.cyteto.v20.document.Expression;

import java.awt.Color;
import java.io.Serializable;

/**
 * Serializable, so fields of implementations must be serializable too. java.awt.Color, which
 * SimpleColorFormat holds, is serializable.
 */
public interface ValueBasedFormat extends Serializable {
	
	/**
	 * Operand mode constants. SimpleColorFormat's getOperandMode returns 0, which equals TEXT.
	 */
	public static final int TEXT = 0;
	public static final int EXPRESSION = 1;

	
	/**
	 * Retrieve the text color
	 * 
	 * @return The text color
	 */
	public Color getForegroundColor();

	
	/**
	 * Set the foreground (text) color
	 * 
	 * @param foregroundColor The text color
	 */
	public void setForegroundColor( Color foregroundColor );
	

	/**
	 * Retrieve the background color
	 * 
	 * @return The background color
	 */
	public Color getBackgroundColor();

	
	/**
	 * Set the background color
	 * 
	 * @param backgroundColor The background
	 */
	public void setBackgroundColor( Color backgroundColor );
	

	/**
	 * Tells wether the value shall be bold
	 * 
	 * @return <i>true</i>, if the value shall be bold
	 */
	public boolean getBold();

	
	/**
	 * Configure wether the value shall be bold
	 * 
	 * @param bold <i>true</i>, if the value shall be bold
	 */
	public void setBold( boolean bold );
	

	/**
	 * Tells wether the value shall use an italic font
	 * 
	 * @return <i>true</i>, if the value shall use an italic font
	 */
	public boolean getItalic();

	
	/**
	 * Configure wether the value shall use an italic font
	 * 
	 * @param italic <i>true</i>, to use an italic font
	 */
	public void setItalic( boolean italic );

	
	/**
	 * Retrieve the format text
	 * 
	 * @return The format text
	 */
	public String getText();

	
	/**
	 * Set the format text
	 * 
	 * @param text The format text
	 */
	public void setText( String text );

	
	/**
	 * Retrive the value of this format
	 * 
	 * @return The value
	 */
	public String getValue();
	
	
	/**
	 * Configure the value of this format
	 * 
	 * @param value The value
	 */
	public void setValue( String value );
	
	
	/**
	 * Implementations without a comparison return null, as SimpleColorFormat does.
	 */
	public Comparator.Type getComparator();
	
	
	public void setComparator( Comparator.Type comparator );


	/**
	 * Get how to treat the {@link ValueBasedFormat#getValue()}
	 * @return 
	 */
	public int getOperandMode();


	/**
	 * Set how to treat the {@link ValueBasedFormat#getValue()}
	 * @param operandMode
	 */
	public void setOperandMode( int operandMode );


	public boolean getCaseSensitive();
	
	
	public void setCaseSensitive( boolean caseSensitive );
	
	
	public String getHidden();
	
	
	public void setHidden( String hidden );


	public boolean getNegate();
	

	public void setNegate( boolean negate );
	

	/**
	 * Boxed so that it can be null. SimpleColorFormat returns null.
	 */
	public Double getDelta();
	

	public void setDelta( Double delta );

	
	public boolean isExpression();
	
	
	public Expression getExpression();


   /**
    * Tells if this format depends on a context, e.g. another value within the same line
    * 
    * @return true, if the format depends on a context
    */
   public boolean isContextSensitive();

}
