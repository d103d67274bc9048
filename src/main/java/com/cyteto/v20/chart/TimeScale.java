package com.cyteto.v20.chart;

import com.cyteto.v20.document.Value;
import com.cyteto.v20.locale.Translator;
import com.cyteto.v20.locale.Weekday;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.GraphicsUtils;
import com.cyteto.v20.util.time.Time;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.util.Calendar;

/**
* This class can display a time axis with start and end time shown by four bars:
* One bar showing all the years, one bar showing all the months, one showing all the weeks
* and one bar showing all days between start and end time.
* <p>
* If the total time range is two weeks or less, the bars will be switched to the following:
* One bar showing all the months, one showing all the weeks, one showing all days and
* one bar showing all hours.
* Labels that do not fit into their interval are shortened or left out.
*/
public class TimeScale {

	GraphicsMaker imageMaker;
	
	private Translator translator;

	/**
	* The x coordinate where to draw the time axis.
	*/
	private int x;

	/**
	* The width of the time axis.
	*/
	private int width;

	/**
	* The height of the time axis.
	*/
	private int height;

	/**
	* The start time.
	*/
	private DateTime start;
	
	/**
	* The end time.
	*/
	private DateTime end;
	
	/**
	* The y coordinates of the years bar.
	*/
	private int yYear1;
	private int yYear2;
	
	/**
	* The y coordinates of the months bar.
	*/
	private int yMonth1;
	private int yMonth2;
	
	/**
	* The y coordinates of the weeks bar.
	*/
	private int yWeek1;
	private int yWeek2;
	
	/**
	* The y coordinates of the days bar.
	*/
	private int yDay1;
	private int yDay2;
	
	/**
	* The y coordinates of the hours bar.
	*/
	private int yHour1;
	private int yHour2;
	
	private Color year1Color;
	private Color year2Color;
	private Color month1Color;
	private Color month2Color;
	private Color week1Color;
	private Color week2Color;
	private Color weekdayColor;
	private Color weekendColor;
	private Color nightHourColor;
	private Color dayHourColor;
	private Color noonColor;
	
	/**
	* The inset of the labels within a bar.
	*/
	private static final int inset = 2;

	/**
	* If true, the <I>years</I> bar is not displayed and months are labled
	* with their name and the corresponding year.
	*/
	private boolean monthWithYear = false;
	
	
	private FontMetrics fontMetrics;

	private Time morning;
	private Time evening;
	
	/**
	* Contructs a new <I>TimeScale</I>.
	*
	* @param imageMaker the image maker to generate the graphics
	* @param start the start time of this time axis
	* @param end the end time of this time axis
	* @param x the x offset where to draw the time axis
	* @param y the y offset where to draw the time axis
	* @param width the width of the time axis
	* @param height the height of the time axis
	* @param morning the time when a day begins
	* @param evening the time when a day ends
	*/
	public TimeScale( Translator translator, GraphicsMaker imageMaker, DateTime start, DateTime end, int x, int y, int width, int height, Time morning, Time evening ) {
		// Fills in the default year, month and week colors.
		this( translator, imageMaker, start, end, x, y, width, height, morning, evening,
			new Color( 157, 195, 209 ),		// year 1
			Color.white,					// year 2
			Color.lightGray,				// month 1
			Color.white,					// month 2
			new Color( 87, 199, 182 ),		// week 1
			Color.white );					// week 2
	}
	
	/**
	* Contructs a new <I>TimeScale</I> with the given colors.
	*
	* @param imageMaker the image maker to generate the graphics
	* @param start the start time of this time axis
	* @param end the end time of this time axis
	* @param x the x offset where to draw the time axis
	* @param y the y offset where to draw the time axis
	* @param width the width of the time axis
	* @param height the height of the time axis
	* @param morning the time when a day begins
	* @param evening the time when a day ends
	* @param year1Color color of the days of the first time span (years)
	* @param year2Color color of the days of the second time span (years)
	* @param month1Color color of the days of the first time span (months)
	* @param month2Color color of the days of the second time span (monts)
	* @param week1Color color of the days of the first time span (weeks)
	* @param week2Color color of the days of the second time span (weeks)
	*/
	public TimeScale( Translator translator, GraphicsMaker imageMaker, DateTime start, DateTime end, int x, int y, int width, int height,
		Time morning, Time evening, Color year1Color, Color year2Color, Color month1Color, Color month2Color, Color week1Color, Color week2Color ) {

		// Fills in the default day and hour colors.
		this( translator, imageMaker, start, end, x, y, width, height, morning, evening, year1Color, year2Color, month1Color, month2Color, week1Color, week2Color,
			Color.white,					// weekday color
			new Color( 217, 150, 151 ),		// weekend color
			new Color( 143, 163, 204 ),		// night hour color
			Color.white,					// day hour color
			new Color( 248, 189, 79 ) );	// noon color
	}	
	
	/**
	* Contructs a new <I>TimeScale</I> with the given colors.
	*
	* @param imageMaker the image maker to generate the graphics
	* @param start the start time of this time axis
	* @param end the end time of this time axis
	* @param x the x offset where to draw the time axis
	* @param y the y offset where to draw the time axis
	* @param width the width of the time axis
	* @param height the height of the time axis
	* @param morning the time when a day begins
	* @param evening the time when a day ends
	* @param year1Color color of the days of the first time span (years)
	* @param year2Color color of the days of the second time span (years)
	* @param month1Color color of the days of the first time span (months)
	* @param month2Color color of the days of the second time span (monts)
	* @param week1Color color of the days of the first time span (weeks)
	* @param week2Color color of the days of the second time span (weeks)
	* @param weekdayColor color of the weekdays on the day time span
	* @param weekendColor color of the weekends on the day time span
	* @param nightHourColor color of the night hours
	* @param dayHourColor color of the day hours
	* @param noonColor color of the hour between noon and 1pm
	*/
	public TimeScale( Translator translator, GraphicsMaker imageMaker, DateTime start, DateTime end, int x, int y, int width, int height,
		Time morning, Time evening, Color year1Color, Color year2Color, Color month1Color, Color month2Color, Color week1Color, Color week2Color,
		Color weekdayColor, Color weekendColor, Color nightHourColor, Color dayHourColor, Color noonColor ) {


		this.translator = translator;
		this.imageMaker = imageMaker;
		// Copies are kept, so the scale does not share the caller's DateTime objects.
		this.start = new DateTime( start.getTime().getTime() );
		this.end   = new DateTime( end.getTime().getTime() );
		this.x = x;
		this.width = width;
		this.height = height;
		this.morning = morning;
		this.evening = evening;
		this.year1Color = year1Color;
		this.year2Color = year2Color;
		this.month1Color = month1Color;
		this.month2Color = month2Color;
		this.week1Color = week1Color;
		this.week2Color = week2Color;
		this.weekdayColor = weekdayColor;
		this.weekendColor = weekendColor;
		this.nightHourColor = nightHourColor;
		this.dayHourColor = dayHourColor;
		this.noonColor = noonColor;
		
		// A negative y is clamped to 0 before the bars are laid out.
		y = Math.max( y, 0 );
		
		// Calculate the y values (start and height) of every time span:
		calculateYs( y );
	
		// Draw the years bar:
		drawYearScale();
		
		// Draw the months bar:
		drawMonthScale();
		
		// Draw the weeks bar:
		drawWeekScale();
		
		// Draw the days bar:
		drawDayScale();
		
		// Draw the hours bar:
		drawHourScale();

		// The outer frame is drawn last so it lies over the bar edges. The minus one keeps it
		// within the width and height.
		imageMaker.setColor( Color.black );
		imageMaker.drawRect( x, y, width-1, height-1 );
	}
	

	/**
	* Calculates the y values of each bar. The bars are stacked from top to bottom
	* (from "Year" to "Hour") starting at <I>y</I>. "...1" is the top and "...2" the
	* bottom of a bar. The top of a bar that is not displayed is -1.
	*
	* @param y the y corodinate to draw the time axis at
	*/
	private void calculateYs( int y ) {
	
		// Integer division drops partial hours, so 14 days and 59 minutes count as 336 h and still
		// take the short-range layout.
		long timeSpan = end.getTime().getTime() - start.getTime().getTime();
		timeSpan /= 3600000L;	// convert ms to h
	
		// Assume no bar is drawn (will be changed in the following statements):
		yYear1  = -1;
		yYear2  = -1;
		yMonth1 = -1;
		yMonth2 = -1;
		yWeek1  = -1;
		yWeek2  = -1;
		yDay1   = -1;
		yDay2   = -1;
		yHour1  = -1;
		yHour2  = -1;
	
		// Years are shown instead of hours for longer time spans:
		boolean drawYear  = true;
		
		// Two week and less should show days and hours. In this case months are labeled with the year:
		if( timeSpan <= 14*24 ) {
			drawYear  = false;
			monthWithYear = true;
		}
	
		// With height 60 each bar is 15 px high. Rounding can make the four bars together slightly
		// taller or shorter than height.
		int scaleHeight = (int)Value.round( height/4., 0 );
		
		// The font must fit the bar minus the inset. It is null when no size fits, and every label
		// step checks for null before drawing.
		fontMetrics = createFontForHeight( scaleHeight-inset );

		
		int currentY = y;
		if( drawYear  ) { yYear1  = currentY; currentY += scaleHeight; }
		yMonth1 = currentY; currentY += scaleHeight;
		yWeek1  = currentY; currentY += scaleHeight;
		yDay1   = currentY; currentY += scaleHeight;
		if( !drawYear ) { yHour1  = currentY; currentY += scaleHeight; }
		
		
		// The bottom is set for every bar, so a hidden bar gets -1 + scaleHeight. Only the top
		// value of -1 marks a bar as hidden, and each draw method tests only that.
		yYear2  = yYear1 + scaleHeight;
		yMonth2 = yMonth1 + scaleHeight;
		yWeek2  = yWeek1 + scaleHeight;
		yDay2   = yDay1 + scaleHeight;
		yHour2  = yHour1 + scaleHeight;
	}
	
	/**
	* Renders the year scale into the bitmap.
	*/
	private void drawYearScale() {
		if( yYear1 == -1 ) return;
		
		DateTime thisStart = new DateTime( start.getTime().getTime() );
		DateTime thisEnd   = new DateTime( start.getTime().getTime() );
		thisEnd.add( Calendar.YEAR, 1 );
		thisEnd.set( Calendar.MONTH, 0 );
		thisEnd.set( Calendar.DAY_OF_YEAR, 1 );
		thisEnd.set( Calendar.HOUR, 0 );
		thisEnd.set( Calendar.MINUTE, 0 );
		thisEnd.set( Calendar.SECOND, 0 );
		
		// The loop runs while an interval begins before end. The last interval may reach past end,
		// so its x2 can lie beyond x+width.
		while( thisStart.compare( end ) < 0 ) {
			int x1 = timeToPixel( thisStart );
			int x2 = timeToPixel( thisEnd );
			
			Color color = year1Color;
			// Neighbouring intervals alternate colors by the parity of the field value. Even
			// values take the second color.
			if( isEven( thisStart, Calendar.YEAR ) ) {
				color = year2Color;
			}

			imageMaker.setColor( color );
			imageMaker.fillRect( x1, yYear1, x2-x1, yYear2-yYear1 );
			imageMaker.setColor( Color.black );
			imageMaker.drawRect( x1, yYear1, x2-x1, yYear2-yYear1 );

			if( fontMetrics != null ) {
				imageMaker.setFont( fontMetrics.getFont() );
				String name = getNameOfYear( thisStart );
				int stringWidth = fontMetrics.stringWidth( name );
				// A label is drawn only if it fits within the interval minus 4 px, two insets.
				// Otherwise it is left out.
				if( x2-x1-4 >= stringWidth ) {
					imageMaker.setColor( Color.black );
					// The baseline sits just above the bar's bottom edge, inset plus one pixel.
					imageMaker.drawString( name, x1+inset, yYear2-inset-1 );
				}
			}			
			
			// A new object is made so thisStart and thisEnd never share one instance. thisEnd is
			// then advanced in place.
			thisStart = new DateTime( thisEnd.getTime().getTime() );
			thisEnd.add( Calendar.YEAR, 1 );
		}
	}
	
	/**
	* Renders the month scale into the bitmap.
	*/
	private void drawMonthScale() {
		if( yMonth1 == -1 ) return;

		DateTime thisStart = new DateTime( start.getTime().getTime() );
		DateTime thisEnd   = new DateTime( start.getTime().getTime() );

		thisEnd.add( Calendar.MONTH, 1 );
		thisEnd.set( Calendar.DAY_OF_MONTH, 1 );
		thisEnd.set( Calendar.HOUR, 0 );
		thisEnd.set( Calendar.MINUTE, 0 );
		thisEnd.set( Calendar.SECOND, 0 );
		
		while( thisStart.compare( end ) < 0 ) {
			int x1 = timeToPixel( thisStart );
			int x2 = timeToPixel( thisEnd );
			
			Color color = month1Color;
			if( isEven( thisStart, Calendar.MONTH ) ) {
				color = month2Color;
			}

			imageMaker.setColor( color );
			imageMaker.fillRect( x1, yMonth1, x2-x1, yMonth2-yMonth1 );
			imageMaker.setColor( Color.black );
			imageMaker.drawRect( x1, yMonth1, x2-x1, yMonth2-yMonth1 );

			if( fontMetrics != null ) {
				imageMaker.setFont( fontMetrics.getFont() );
				String name = getNameOfMonth( thisStart, monthWithYear );
				int stringWidth = fontMetrics.stringWidth( name );

				boolean shortName = false;

				// First fallback: the month name without the year.
				if( x2-x1-4 < stringWidth ) {
					name = getNameOfMonth( thisStart, false );
					stringWidth = fontMetrics.stringWidth( name );
				}

				// Drops one character at a time, measuring with a trailing "." so the dot is
				// counted. For example "ABCDEF" becomes "ABC." when that is the longest form that
				// fits. The loop stops at an empty name, and the lone "." is then drawn only if it
				// fits.
				while( x2-x1-4 < stringWidth && name.length() != 0 ) {
					name = name.substring( 0, name.length()-1 );
					stringWidth = fontMetrics.stringWidth( name+"." );
					shortName = true;
				}
				
				if( shortName ) name = name+".";
				
				if( x2-x1-4 >= stringWidth ) {
					imageMaker.setColor( Color.black );
					imageMaker.drawString( name, x1+inset, yMonth2-inset-1 );
				}				
			}			
			
			thisStart = new DateTime( thisEnd.getTime().getTime() );
			thisEnd.add( Calendar.MONTH, 1 );
		}
	}

	/**
	* Renders the weeks scale into the bitmap.
	*/
	private void drawWeekScale() {
		if( yWeek1 == -1 ) return;

		DateTime thisStart = new DateTime( start.getTime().getTime() );
		DateTime thisEnd   = new DateTime( start.getTime().getTime() );
		// One week ahead, then back to a Monday, makes week boundaries fall on Mondays. A Monday
		// start gives a full first week; a Tuesday start gives six days.
		thisEnd.add( Calendar.WEEK_OF_YEAR, 1 );
		while( thisEnd.get( Calendar.DAY_OF_WEEK ) != Calendar.MONDAY ) {
			thisEnd.add( Calendar.DATE, -1 );
		}
		thisEnd.set( Calendar.HOUR, 0 );
		thisEnd.set( Calendar.MINUTE, 0 );
		thisEnd.set( Calendar.SECOND, 0 );

		
		while( thisStart.compare( end ) < 0 ) {
			int x1 = timeToPixel( thisStart );
			int x2 = timeToPixel( thisEnd );
			
			Color color = week1Color;
			if( isEven( thisStart, Calendar.WEEK_OF_YEAR ) ) {
				color = week2Color;
			}

			imageMaker.setColor( color );
			imageMaker.fillRect( x1, yWeek1, x2-x1, yWeek2-yWeek1 );
			imageMaker.setColor( Color.black );
			imageMaker.drawRect( x1, yWeek1, x2-x1, yWeek2-yWeek1 );

			if( fontMetrics != null && x2-x1 > 4 ) {
				imageMaker.setFont( fontMetrics.getFont() );
				String name = getNameOfWeek( thisStart, true );
				int stringWidth = fontMetrics.stringWidth( name );

				if( x2-x1-4 >= stringWidth ) {
					imageMaker.setColor( Color.black );
					imageMaker.drawString( name, x1+inset, yWeek2-inset-1 );
				} else {
					name = getNameOfWeek( thisStart, false );
					stringWidth = fontMetrics.stringWidth( name );
					if( x2-x1-4 >= stringWidth ) {
						imageMaker.setColor( Color.black );
						imageMaker.drawString( name, x1+inset, yWeek2-inset-1 );
					}
				}
			}
			
			
			thisStart = new DateTime( thisEnd.getTime().getTime() );
			thisEnd.add( Calendar.WEEK_OF_YEAR, 1 );
		}
	}
	
	/**
	* Renders the days scale into the bitmap.
	*/
	private void drawDayScale() {
		if( yDay1 == -1 ) return;
	
		DateTime thisStart = new DateTime( start.getTime().getTime() );
		DateTime thisEnd   = new DateTime( start.getTime().getTime() );
		thisEnd.add( Calendar.DAY_OF_YEAR, 1 );
		thisEnd.set( Calendar.HOUR, 0 );
		thisEnd.set( Calendar.MINUTE, 0 );
		thisEnd.set( Calendar.SECOND, 0 );
		
		boolean firstInterval = true;
		while( thisStart.compare( end ) < 0 ) {
		
			int x1 = timeToPixel( thisStart );
			int x2 = timeToPixel( thisEnd );
			
			Color color = weekdayColor;
			
			int dayOfWeek = thisStart.get( Calendar.DAY_OF_WEEK );
			if( dayOfWeek == Calendar.SATURDAY || dayOfWeek == Calendar.SUNDAY ) {
				color = weekendColor;
			}			

			// The first interval starts at start and may be only a sliver, so its width says
			// nothing about the other days. From the second day on, a day narrower than 3 px
			// clears the whole bar to white and stops the loop.
			if( x2-x1 < 3 && !firstInterval ) {
				// The days are too narrow to be drawn: clear the whole bar and stop.
				imageMaker.setColor( Color.white );
				imageMaker.fillRect( x, yDay1, width, yDay2-yDay1 );
				break;
			}
			firstInterval = false;
			
			imageMaker.setColor( color );
			imageMaker.fillRect( x1, yDay1, x2-x1, yDay2-yDay1 );
			
			// Outlines are drawn only on intervals wider than 4 px, so narrow ones stay plain
			// fills.
			if( x2-x1 > 4 ) {
				imageMaker.setColor( Color.black );
				imageMaker.drawRect( x1, yDay1, x2-x1, yDay2-yDay1 );
			}

			if( fontMetrics != null && x2-x1 > 4 ) {
				Font metricsFont = fontMetrics.getFont();
				// Day labels use a fixed 8 pt font of the same family, not the height-fitted font.
				Font headerFont = new Font( metricsFont.getName(), metricsFont.getStyle(), 8 );
				FontMetrics headerMetrics = GraphicsUtils.getFontMetrics( headerFont );
				imageMaker.setFont( headerFont );
				
				String name = getNameOfDay( thisStart, true );
				int stringWidth = headerMetrics.stringWidth( name );

				if( x2-x1-4 < stringWidth ) {
					name = getNameOfDay( thisStart, false );
					stringWidth = headerMetrics.stringWidth( name );
				}

				
				if( x2-x1-4 >= stringWidth ) {
					imageMaker.setColor( Color.black );
					imageMaker.drawString( name, x1+inset, yDay2-inset-1 );
				}
			}
			
			thisStart = new DateTime( thisEnd.getTime().getTime() );
			thisEnd.add( Calendar.DAY_OF_YEAR, 1 );
		}
		
		// The frame around the whole bar is redrawn because outlines may be missing after a break
		// or on narrow days.
		imageMaker.setColor( Color.black );
		imageMaker.drawRect( x, yDay1, width, yDay2-yDay1 );
	}

	/**
	* Renders the hours scale into the bitmap.
	*/
	private void drawHourScale() {
		if( yHour1 == -1 ) return;

		DateTime thisStart = new DateTime( start.getTime().getTime() );
		DateTime thisEnd   = new DateTime( start.getTime().getTime() );
		thisEnd.add( Calendar.HOUR, 1 );
		thisEnd.set( Calendar.MINUTE, 0 );
		thisEnd.set( Calendar.SECOND, 0 );
		
		boolean firstInterval = true;
		
		while( thisStart.compare( end ) < 0 ) {
			int x1 = timeToPixel( thisStart );
			int x2 = timeToPixel( thisEnd );
		
			Color color = nightHourColor;
			
			int hourOfDay = thisStart.get( Calendar.HOUR_OF_DAY );
			
			// Day hours are the half-open range from morning to evening in whole hours; minutes
			// are ignored.
			if( hourOfDay >= morning.getHours() && hourOfDay < evening.getHours() ) {
				color = dayHourColor;
			}
			
			// Noon overrides both the day and the night color.
			if( hourOfDay == 12 ) {
				color = noonColor;
			}

			// As in the day bar, only intervals after the first are tested. The whole hour bar
			// then takes the color of the current hour and the loop ends.
			if( x2-x1 < 3 && !firstInterval ) {
				// The hours are too narrow to be drawn: fill the whole bar with the current color and stop.
				imageMaker.setColor( color );
				imageMaker.fillRect( x, yHour1, width, yHour2-yHour1 );
				break;
			}
			firstInterval = false;
			
			imageMaker.setColor( color );
			imageMaker.fillRect( x1, yHour1, x2-x1, yHour2-yHour1 );

			if( x2-x1 > 4 ) {
				imageMaker.setColor( Color.black );
				imageMaker.drawRect( x1, yHour1, x2-x1, yHour2-yHour1 );
			}
			
			// Unlike the other bars, labels are tried at every width; the fit check below still
			// decides.
			if( fontMetrics != null ) {
				imageMaker.setFont( fontMetrics.getFont() );
				String name = getNameOfHour( thisStart );
				int stringWidth = fontMetrics.stringWidth( name );

				if( x2-x1-4 >= stringWidth ) {
					imageMaker.setColor( Color.black );
					imageMaker.drawString( name, x1+inset, yHour2-inset-1 );
				}
			}
			
			thisStart = new DateTime( thisEnd.getTime().getTime() );
			thisEnd.add( Calendar.HOUR, 1 );
		}
		
		imageMaker.setColor( Color.black );
		imageMaker.drawRect( x, yHour1, width, yHour2-yHour1 );
	}
	
	

	/**
	* Returns the name of the year (the year) from the time passed as argument.
	*
	* @param date the time to get the year number from
	* @return The year (number)
	*/
	private static String getNameOfYear( DateTime date ) {
		int number = date.get( Calendar.YEAR );
		return number+"";
	}
	
	/**
	* Returns the translated name of the month from the time passed as argument.
	*
	* @param date the time to get the name of
	* @param withYear append the year to the name of the month
	* @return The name of the month (January to December), optionally followed by the year
	*/
	private String getNameOfMonth( DateTime date, boolean withYear ) {
		int number = date.get( Calendar.MONTH );
		String result = "";
		switch( number ) {
			case 0: result = translator.getCaption( "System", "JANUARY" ); break;
			case 1: result = translator.getCaption( "System", "FEBRUARY" ); break;
			case 2: result = translator.getCaption( "System", "MARCH" ); break;
			case 3: result = translator.getCaption( "System", "APRIL" ); break;
			case 4: result = translator.getCaption( "System", "MAY" ); break;
			case 5: result = translator.getCaption( "System", "JUNE" ); break;
			case 6: result = translator.getCaption( "System", "JULY" ); break;
			case 7: result = translator.getCaption( "System", "AUGUST" ); break;
			case 8: result = translator.getCaption( "System", "SEPTEMBER" ); break;
			case 9: result = translator.getCaption( "System", "OCTOBER" ); break;
			case 10: result = translator.getCaption( "System", "NOVEMBER" ); break;
			case 11: result = translator.getCaption( "System", "DECEMBER" ); break;
		}
		
		if( withYear ) {
			result = result + " " + getNameOfYear( date );
		}

		return result;
	}
	
	/**
	* Returns the week number from the time passed as argument.
	*
	* @param date the time to get the week number from
	* @param longName prepends the translated caption for "week" to the number
	* @return The week number
	*/
	private String getNameOfWeek( DateTime date, boolean longName ) {
		int number = date.get( Calendar.WEEK_OF_YEAR );
		if( longName ) {
			return translator.getCaption( "System", "WEEK" ) + " " + number;
		} else {
			return number + "";
		}
	}

	/**
	* Returns the date number like "1", "2", "3", ..., optionally followed by the short weekday, from the time passed as argument.
	*
	* @param date the time to get the name of the day of
	* @param withWeekday return "1 Thu" instead of "1"
	* @return The date number
	*/
	private String getNameOfDay( DateTime date, boolean withWeekday ) {
		int number = date.get( Calendar.DAY_OF_MONTH );
		if( withWeekday ) {
			return number+" "+Weekday.forDate(date).getShortCaption().toString(translator);
		} else {
			return number+"";
		}
	}
	
	/**
	* Returns the hour number from the time passed as argument, prepended with "0" if below 10.
	*
	* @param date the time to get the hour number of
	* @return The hour number (00 to 23)
	*/
	private static String getNameOfHour( DateTime date ) {
		// Hours use the 24-hour field and two digits, so 9 becomes "09".
		int number = date.get( Calendar.HOUR_OF_DAY );
		if( number < 10 ) {
			return "0" + number;
		} else {
			return "" + number;
		}
	}
	
	/**
	* Linearly maps a time to a x coordinate of the image.
	*
	* @param date the time to convert to a x coordinate
	* @return The x coordinate corresponding to the time
	*/
    private int timeToPixel( DateTime date ) {
    	long totalTimeSpan = end.getTime().getTime() - start.getTime().getTime();
    	long dateTimeSpan  = date.getTime().getTime() - start.getTime().getTime();
    	double pixelPerMSec = 0;
    	// A zero time span maps every time to x instead of dividing by zero.
    	if( totalTimeSpan != 0 ) pixelPerMSec = width / (double)totalTimeSpan;
    	// Example: width 700 over 7 days is 100 px per day, so a time 1.5 days after start maps to
    	// x + 150.
    	int result = x + (int)Value.round( pixelPerMSec * dateTimeSpan, 0 );
    	return result;
    }

	/**
	* Returns whether the date in its corresponding field is an even number.
	*
	* @param date the date to check
	* @param unit the field to check (e.g. Calendar.MONTH or Calendar.DAY_OF_YEAR)
	* @return whether the unit value of the date is even
	*/
	private boolean isEven( DateTime date, int unit ) {
		int value = date.get( unit );
		// Integer division drops the remainder: 7/2*2 = 6, which differs from 7, so 7 is odd.
		if( (value/2)*2 == value ) return true;
		
		return false;
	}

	/**
	* Returns the metrics of the largest font with a height of not more than <I>fontHeight</I>.
	*
	* @param fontHeight the maximal height of the returned font metrics
	* @return The font metrics, or null if no font is small enough
	*/
    private FontMetrics createFontForHeight( int fontHeight ) {
        // The font family can be chosen by the system property; "Dialog" is the fallback.
        String fontName = System.getProperty( "DefaultGraphicsFont" );
        if( fontName == null ) fontName = "Dialog";
        
        Font font = new Font( fontName, Font.PLAIN, fontHeight );

        int size = fontHeight;
        // The font shrinks one point at a time until its full line height, including leading,
        // fits. A fontHeight of 0 or less skips the loop and returns null.
        while( size > 0 ) {
        	FontMetrics fontMetrics = GraphicsUtils.getFontMetrics( font );
        	if( fontMetrics.getHeight() <= fontHeight ) {
        		return fontMetrics;
        	}
        	
        	size--;
        	font = new Font( font.getName(), Font.PLAIN, size );
        }
    
        return null;
    }
    

}
