package com.cyteto.v20.util;

import com.cyteto.v20.J;
import com.cyteto.v20.util.time.PureDate;

import java.sql.Time;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * The BSM DateTime implementation. It is based on FixDateTime.
 * <p>
 * BSM functionality may require a somewhat different behavior. For instance,
 * LocalDateTime is not intended to be modified. This class is.
 */
public class DateTime extends FixDateTime
{
    private static final long serialVersionUID = 1L;
    
    public static final DateTimeFormatter DATE_TIME_FORMAT = DateTimeFormatter.ofPattern( "dd.MM.yyyy HH:mm", Locale.GERMANY );
    public static final DateTimeFormatter DATE_FORMAT = DateTimeFormatter.ofPattern( "dd.MM.yyyy", Locale.GERMANY );
    
    
    public DateTime() {
    }
    

    public DateTime( FixDateTime anotherDateTime )
    {
        super(anotherDateTime);
    }
    

    public DateTime(LocalDate localDate)
    {
        super(localDate);
    }

    
    public DateTime( LocalDateTime localDateTime )
    {
        super(localDateTime);
    }
    
    
    public DateTime( LocalTime localTime )
    {
        super(localTime);
    }


    public DateTime(Date date)
    {
        super(date);
    }


    public DateTime(Timestamp timestamp)
    {
        super(timestamp);
    }
    

    public DateTime(Time time)
    {
        super(time);
    }

    
    public DateTime(com.cyteto.v20.util.time.Time time)
    {
        super(time);
    }


    public DateTime( String dateString ) throws Exception
    {
        super( dateString );
    }
    
    
    public DateTime( String day, String month, String year, String hour, String minute, String second ) throws Exception
    {
        super(day, month, year, hour, minute, second);
    }
    
    
    public DateTime(long time) {
        super(time);
    }


    public DateTime( int year, int month, int day, int hour, int minute, int second, int msecond )
    {
        super(year, month + 1, day, hour, minute, second, msecond);
    }
    

    public DateTime( int year, int month, int day )
    {
        super(year, month + 1, day);
    }
    
    
    public DateTime( PureDate date, com.cyteto.v20.util.time.Time time ) {
        super( date, time );
    }

    
    public DateTime( PureDate date ) {
        super( date );
    }

    
    
    public void setTime( Date date )
    {
        this.setTimeImpl(date);
    }
    
    
    public void setTime(Timestamp timestamp)
    {
        this.setTimeImpl(timestamp);
    }
    
    
    public void setTime(Time time)
    {
        this.setTimeImpl(time);
    }
    
    
    public void setTime(long time)
    {
        this.setTimeImpl( time );
    }

    
    public void set( int year, int month, int day, int hour, int minute, int second, int millisecond)
    {
        set( Calendar.YEAR, year);
        set( Calendar.MONTH, month);
        set( Calendar.DAY_OF_MONTH, day);
        set( Calendar.HOUR_OF_DAY, hour);
        set(Calendar.MINUTE, minute);
        set(Calendar.SECOND, second);
        set(Calendar.MILLISECOND, millisecond);
    }
    
    
    public void add( int field, int delta )
    {
        super.addImpl( field, delta );
    }
    
    
    public void set( int field, int value )
    {
        setImpl( field, value );
    }
    
    
    /**
     * Gets the number of days between this and the other DateTimes. O means,
     * the days are the same, -1 means this is on the other is one day after,
     * 1 means this is on day before etc.
     * <p>
     * @return The number of days. If this is null, this returns 0.
     */
    public long daysTill( DateTime other )
    {
        return daysUntil(other);
    }

    
    /**
     * Gets the number of days between this and the other DateTimes. O means,
     * the days are the same, -1 means this is on the other is one day after,
     * 1 means this is on day before etc.
     * <p>
     * @param other The other DateTime to compare to.
     * @return The number of days. If this or the other is null, this returns 0.
     */
    public long daysUntil( DateTime other )
    {
        if(isNull() || other== null || other.isNull()) return 0;
        
        DateTime iterator = new DateTime( this );
        long result = 0;
        if(iterator.compare( other )<=0 ) {
            while(iterator.compare( other )<0) {
                ++result;
                iterator.add(Calendar.DAY_OF_MONTH, 1);
            }
        }
        else {
            while(iterator.compare( other )>0) {
                --result;
                iterator.add(Calendar.DAY_OF_MONTH, -1);
            }
        }
        
        return result;
    }
    
    
    public void setMidnight( boolean goToNextDay )
    {
        setMidnightImpl(goToNextDay);
    }
    

    public void round(int field, boolean down)
    {
        final int LOWEST_FIELD = Calendar.MILLISECOND;
        
        if(field==LOWEST_FIELD) {
            throw new ArrayIndexOutOfBoundsException("Cannot round Milliseconds");
        }
                
        int lower = LOWEST_FIELD; // milliseconds
        
        if(field==Calendar.SECOND) lower = Calendar.MILLISECOND;
        else if(field==Calendar.MINUTE) lower = Calendar.SECOND;
        else if(field==Calendar.HOUR_OF_DAY) lower = Calendar.MINUTE;
        else if(field==Calendar.DAY_OF_MONTH) lower = Calendar.HOUR_OF_DAY;
        else if(field==Calendar.MONTH) lower = Calendar.DAY_OF_MONTH;
        else if(field==Calendar.YEAR) lower = Calendar.MONTH;
        else {
            throw new ArrayIndexOutOfBoundsException("Cannot round field '" + field + "'");
        }
        
        // Prepare the lower fields. In case that they are 0, do nothing
        int value = this.get( lower );
        if(!down && value != 0) this.add(field, 1);
        
        if(field==Calendar.SECOND) {
            set( Calendar.MILLISECOND, 0 );
        }
        else if(field==Calendar.MINUTE) { 
            set( Calendar.MILLISECOND, 0 );
            set( Calendar.SECOND, 0 );
        }
        else if(field==Calendar.HOUR_OF_DAY) { 
            set( Calendar.MILLISECOND, 0 );
            set( Calendar.SECOND, 0 );
            set( Calendar.MINUTE, 0 );
        }
        else if(field==Calendar.DAY_OF_MONTH) { 
            set( Calendar.MILLISECOND, 0 );
            set( Calendar.SECOND, 0 );
            set( Calendar.MINUTE, 0 );
            set( Calendar.HOUR_OF_DAY, 0 );
        }
        else if(field==Calendar.MONTH) { 
            set( Calendar.MILLISECOND, 0 );
            set( Calendar.SECOND, 0 );
            set( Calendar.MINUTE, 0 );
            set( Calendar.HOUR_OF_DAY , 0 );
            set( Calendar.DAY_OF_MONTH, 1 );
        }
        else if(field==Calendar.YEAR) { 
            set( Calendar.MILLISECOND, 0 );
            set( Calendar.SECOND, 0 );
            set( Calendar.MINUTE, 0 );
            set( Calendar.HOUR_OF_DAY, 0 );
            set( Calendar.DAY_OF_MONTH, 1 );
            set( Calendar.MONTH , 0 );
        }
    }
    
    
    /**
     * Sets the time of the date of this DateTime.
     * 
     * @param time The new value.
     */
    public void setTime( com.cyteto.v20.util.time.Time time )
    {
        this.set( Calendar.HOUR, time.getHours() );
        this.set( Calendar.MINUTE, time.getMinutes() );
        this.set( Calendar.SECOND, time.getSeconds() );
        this.set( Calendar.MILLISECOND, time.getMillis() );
    }
    
    
    /**
     * Rounds the minutes in steps of the granularity using
     * {@link J#roundInt(int, int)}. When the rounding gives 60 minutes,
     * the minutes are set to 0 and the hour is incremented.
     * <p>
     * @param granularity The granularity.
     * @return This date time.
     */
    public DateTime roundMinutes( int granularity ) {
        int minutes = get(Calendar.MINUTE);
        minutes = J.roundInt(minutes, granularity);
        if(minutes==60) {
            minutes = 0;
            add(Calendar.HOUR_OF_DAY, 1);
        }
        set(Calendar.MINUTE, minutes);
        return this;
    }
    
    
    @Override
    public int compare( DateTimeBase other )
    {
        return super.compare( other );
    }
    
    
    public int compare( DateTime other )
    {
        return super.compare( other );
    }

}
