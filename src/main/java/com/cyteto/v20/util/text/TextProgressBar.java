package com.cyteto.v20.util.text;

/**
 * A progress bar drawn with characters, e.g. "[======>       ]" or "#####_____ 50%". toString()
 * draws the current progress.
 */
public class TextProgressBar
{

	private final int width;

	private boolean showBrackets;

	private boolean showPercentNumber;

	private char full = '=';

	private char empty = ' ';

	private char arrow = '>';

	private double progressPercent;



	/**
	 * @param width
	 *            number of characters of the bar itself, brackets not counted.
	 */
	public TextProgressBar( int width )
	{
		this.width = width;
	}



	public TextProgressBar( int width, boolean showBrackets, char full, char empty, char arrow )
	{
		this( width );
		this.showBrackets = showBrackets;
		this.full = full;
		this.empty = empty;
		this.arrow = arrow;
	}



	public void setShowBrackets( boolean showBrackets )
	{
		this.showBrackets = showBrackets;
	}



	public void setShowPercentNumber( boolean showPercentNumber )
	{
		this.showPercentNumber = showPercentNumber;
	}



	public void setFull( char full )
	{
		this.full = full;
	}



	public void setEmpty( char empty )
	{
		this.empty = empty;
	}



	/**
	 * The character at the head of the bar while progress is below 100%.
	 */
	public void setArrow( char arrow )
	{
		this.arrow = arrow;
	}



	/**
	 * Values outside 0..100 (and NaN) are drawn as 0 or 100.
	 */
	public void setProgressPercent( double progressPercent )
	{
		this.progressPercent = progressPercent;
	}



	@Override
	public String toString()
	{
		double percent = Double.isNaN( progressPercent ) ? 0 : Math.max( 0, Math.min( 100, progressPercent ) );
		int filled = (int)Math.round( width * percent / 100 );
		StringBuilder result = new StringBuilder( width + 8 );
		if ( showBrackets ) {
			result.append( '[' );
		}
		for ( int i = 0; i < width; i++ ) {
			if ( i < filled - 1 || ( i == filled - 1 && filled == width ) ) {
				result.append( full );
			}
			else if ( i == filled - 1 ) {
				result.append( arrow );
			}
			else {
				result.append( empty );
			}
		}
		if ( showBrackets ) {
			result.append( ']' );
		}
		if ( showPercentNumber ) {
			result.append( ' ' ).append( (int)Math.round( percent ) ).append( '%' );
		}
		return result.toString();
	}

}
