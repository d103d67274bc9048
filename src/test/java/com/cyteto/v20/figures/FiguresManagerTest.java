/*
 * Covers two parts that work together: an id manager that turns names into cached FigureIds, and a
 * figures manager that calculates through a memory cache. The test figure One returns 1 and logs
 * the period start it was asked for into a static list, so the tests can tell from that list when
 * a calculation really ran. A probe call reads only the cache. An accumulated request sums one
 * calculation per period, plus one more for the span before the report begin.
 */
package com.cyteto.v20.figures;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

import com.cyteto.v20.application.BareApplication;
import com.cyteto.v20.common.constants.TimeInterval;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.base.SimpleDatedValue;
import com.cyteto.v20.figures.base.BasicIdManager;
import com.cyteto.v20.figures.base.BasicParam;
import com.cyteto.v20.figures.base.BasicResult;
import com.cyteto.v20.figures.base.JavaFigure;
import com.cyteto.v20.figures.base.ResultType;
import com.cyteto.v20.figures.base.SimpleResultId;
import com.cyteto.v20.figures.cache.MemoryFigureCache;
import com.cyteto.v20.figures.config.DefaultFiguresConfig;
import com.cyteto.v20.figures.constants.FigureAgeMode;
import com.cyteto.v20.figures.constants.FigureRange;
import com.cyteto.v20.figures.exceptions.InvalidIdException;

/**
 * Figures by name: the id manager parses "type_source_doctype" and "java:" names, and the figures
 * manager calculates a figure once, serves it from the cache while it is young
 * enough, and sums accumulated figures period by period.
 */
public class FiguresManagerTest
{

    /** The start dates of the periods the Java figure was asked for. */
    private static final List<String> calculated = new ArrayList<String>();

    /**
     * Formats the period starts that One logs and parses the dates the tests build parameters
     * from.
     */
    private static final SimpleDateFormat DAY = new SimpleDateFormat( "yyyy-MM-dd" );

    /** A figure worth 1 in every period. */
    public static class One extends JavaFigure
    {
        /**
         * Logs "total" when the parameter has no first date, otherwise that date as yyyy-MM-dd,
         * then returns the value 1 dated now.
         */
        @Override
        public Result create( String clientId, FigureParam param, FiguresManager figuresManager, FigureAgeDefinition maxAge )
        {
            calculated.add( param.getDate1() == null ? "total" : DAY.format( param.getDate1() ) );
            return new BasicResult( new SimpleResultId( getFigureId(), param.getId() ),
                new SimpleDatedValue( new Value( 1L ), new java.util.Date() ) );
        }
    }

    private BasicIdManager ids;

    private FiguresManager manager;

    private Document customer;

    @Before
    public void setUp()
    {
        // The log is static and outlives each test instance, so it must be cleared or entries from
        // an earlier test would remain.
        calculated.clear();
        ids = new BasicIdManager( new FigureType(), new FigureSource() );
        // A fresh memory cache per test, so no figure is cached at the start.
        manager = new FiguresManager( ids, new MemoryFigureCache( null ), new DefaultFiguresConfig() );
        customer = new Document( new BareApplication( false ) );
        customer.setType( "Customer" );
    }

    @Test
    public void namesAreParsedIntoFigureIds() throws Exception
    {
        // The type_source_doctype form: sum, doc, Invoice.
        FigureId sum = ids.getId( "sum_doc_Invoice" );
        Assert.assertEquals( "sum_doc_Invoice", sum.toString() );
        // The same name gives back the same instance, so ids are cached by name.
        Assert.assertSame( sum, ids.getId( "sum_doc_Invoice" ) );
        // A "java:" name becomes "java_figure_" followed by the class name, with its query string
        // kept.
        Assert.assertEquals( "java_figure_" + One.class.getName() + "?x=1",
            ids.getId( "java:" + One.class.getName() + "?x=1" ).toString() );

        // Two names with too few parts, one with a hyphen in the type, one with a dot in the
        // source, and one naming a class that does not exist.
        String[] invalid = { "sum_doc", "sum", "su-m_doc_Invoice", "sum_do.c_Invoice", "java:no.such.Figure" };
        for ( String name : invalid ) {
            try {
                ids.parse( name );
                Assert.fail( name );
            } catch ( InvalidIdException expected ) {
                // refused
            }
        }
    }

    @Test
    public void figureIsCalculatedOnceAndProbesDoNotCalculate() throws Exception
    {
        FigureId one = ids.getId( "java:" + One.class.getName() );
        FigureAgeDefinition age = new FigureAgeDefinition( FigureAgeMode.VIEW_DISPLAY );

        // With false as the last argument the manager only consults the cache; nothing is cached
        // yet, so the answer is Outdated and One never runs.
        Result probe = manager.getFigure( "0", one, BasicParam.total( customer, false ), age, false );
        Assert.assertEquals( ResultType.Outdated, probe.getType() );
        Assert.assertTrue( calculated.isEmpty() );

        // The four-argument call does calculate, as both the flag on the result and the log show.
        Result first = manager.getFigure( "0", one, BasicParam.total( customer, false ), age );
        Assert.assertTrue( first.getCalculated() );
        // A probe right after the calculation returns the very same cached result, and the log
        // still holds one entry.
        Assert.assertSame( first, manager.getFigure( "0", one, BasicParam.total( customer, false ), age, false ) );
        Assert.assertEquals( Arrays.asList( "total" ), calculated );
    }

    @Test
    public void accumulationSumsPeriodsAndFoldsThoseBeforeTheReportBegin() throws Exception
    {
        // An accumulated monthly figure for March 2024. Accumulation begins in November 2023, and
        // the report begins in February 2024.
        BasicParam param = new BasicParam( customer, FigureRange.ACCUMULATED, TimeInterval.MONTHLY,
            DAY.parse( "2024-03-01" ), DAY.parse( "2024-03-31" ), false );
        param.setAccumulationBegin( DAY.parse( "2023-11-01" ) );
        param.setReportBegin( DAY.parse( "2024-02-01" ) );

        Result result = manager.getFigure( "0", ids.getId( "java:" + One.class.getName() ), param,
            new FigureAgeDefinition( FigureAgeMode.VIEW_DISPLAY ) );

        // The result is March plus February, plus a single calculation starting at 2023-11-01 for
        // the months before the report begin. That makes 1 + 1 + 1 = 3.
        Assert.assertEquals( Arrays.asList( "2024-03-01", "2024-02-01", "2023-11-01" ), calculated );
        Assert.assertEquals( 3L, result.getValue().getValue().longValue() );

        // without a report begin there is nothing to accumulate
        param = new BasicParam( customer, FigureRange.ACCUMULATED, TimeInterval.MONTHLY,
            DAY.parse( "2024-03-01" ), DAY.parse( "2024-03-31" ), false );
        // Only an accumulation begin is set here; with no report begin the manager answers Error
        // instead of a value.
        param.setAccumulationBegin( DAY.parse( "2023-10-01" ) );
        Assert.assertEquals( ResultType.Error, manager.getFigure( "0", ids.getId( "java:" + One.class.getName() ), param,
            new FigureAgeDefinition( FigureAgeMode.VIEW_DISPLAY ) ).getType() );
    }
}
