package com.cyteto.v20.application.impl;

import java.text.NumberFormat;
import java.util.Locale;

import org.junit.After;
import org.junit.Assert;
import org.junit.Test;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.BareApplication;
import com.cyteto.v20.application.MoneyExchange;
import com.cyteto.v20.application.NoExchangeRateException;

/**
 * The session's money exchange as the program finds it: money values shown in the default currency
 * with its precision, and conversion only within one currency while no rates are known.
 */
public class DefaultMoneyExchangeTest
{

    private final Application application = new BareApplication( false );

    @After
    public void clearCurrency()
    {
        System.clearProperty( DefaultMoneyExchange.DEFAULT_CURRENCY_PROPERTY );
    }

    @Test
    public void moneyIsShownWithThePrecisionOfTheDefaultCurrency()
    {
        NumberFormat us = NumberFormat.getNumberInstance( Locale.US );
        System.setProperty( DefaultMoneyExchange.DEFAULT_CURRENCY_PROPERTY, "JPY" );
        Assert.assertEquals( "1,235", application.formatInDefaultCurrency( 1234.5, us ) );
        // Not an ISO code: two decimals.
        System.setProperty( DefaultMoneyExchange.DEFAULT_CURRENCY_PROPERTY, "Fr." );
        Assert.assertEquals( "1,234.50", application.formatInDefaultCurrency( 1234.5, us ) );
    }

    @Test
    public void convertsOnlyWithinOneCurrency() throws Exception
    {
        MoneyExchange exchange = application.getComponentOfType( MoneyExchange.class );
        Assert.assertEquals( 12.5, exchange.convert( 12.5, "EUR", "EUR", null ), 0 );
        try {
            exchange.convert( 12.5, "EUR", "USD", null );
            Assert.fail( "converted without a rate" );
        } catch ( NoExchangeRateException expected ) {
            // expected
        }
    }

}
