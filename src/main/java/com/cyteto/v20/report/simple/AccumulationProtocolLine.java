package com.cyteto.v20.report.simple;

import com.cyteto.v20.util.DateTime;

/**
 * A line of an accumulation protocol: a dated value, the running total after it and a message.
 */
public class AccumulationProtocolLine
{


    private DateTime date;
    private Double sum;
    private Double value;
    private String message;


    public AccumulationProtocolLine( DateTime date, Double sum, Double value, String message )
    {
        this.date = date;
        this.sum = sum;
        this.value = value;
        this.message = message;
    }


    public DateTime getDate()
    {
        return date;
    }


    public Double getSum()
    {
        return sum;
    }


    public void setSum( Double sum )
    {
        this.sum = sum;
    }


    public Double getValue()
    {
        return value;
    }


    public String getMessage()
    {
        return message;
    }


}
