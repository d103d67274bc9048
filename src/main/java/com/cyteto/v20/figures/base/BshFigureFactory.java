package com.cyteto.v20.figures.base;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.BsmLogger;
import com.cyteto.v20.application.BsmRuntimeException;
import com.cyteto.v20.common.constants.TimeInterval;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentId;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.figures.FigureAgeDefinition;
import com.cyteto.v20.figures.FigureFactory;
import com.cyteto.v20.figures.FigureId;
import com.cyteto.v20.figures.FigureParam;
import com.cyteto.v20.figures.FiguresManager;
import com.cyteto.v20.figures.Result;
import com.cyteto.v20.figures.constants.FigureRange;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.scripting.bsh.BshUtils;
import com.cyteto.v20.util.TimePeriod;

import java.io.File;
import java.util.Collection;
import java.util.Date;

/**
 * Computes a figure by running a bsh script file against a FigureContext.
 */
public class BshFigureFactory implements FigureFactory {
	
	private File bshFile;
	private BshFigureId figureId;
	

    public BshFigureFactory( File bshFile, BshFigureId figureId ) {
		this.bshFile = bshFile;
		this.figureId = figureId;
    }
    
    
	/**
	 * Runs the bsh script and returns its result <br>
	 * Errors in the script are logged <br>
	 * If the script produced no result, a BsmRuntimeException is thrown <br> 
	 * 
	 * @param clientId
	 * @param figureParam
	 * @param figuresManager
	 * @param maxAge
	 * 
	 * @return Result : not null
	 */
	public Result create( String clientId, FigureParam figureParam, FiguresManager figuresManager, FigureAgeDefinition maxAge ) {
		
		// The context carries the inputs to the script. The script hands back its result by
		// storing it in the same context.
		FigureContext context = new FigureContext( clientId, 
			figureId, 
			figureParam, 
			figuresManager,
			maxAge );
		
		// Script errors are only logged. A script that set a result before failing still returns
		// it.
		try {
			BshUtils.runAsClass( bshFile, context );
		}
		catch( Exception ex ) {
			BsmLogger.logger.fatal( "Error in execution of bsh based figure", ex );
		}
		
		Result result = context.getResult();
		
        // No result at all, whether after an error or a normal run, is turned into a runtime
        // exception.
        if (result == null) {
			throw new BsmRuntimeException( Loc.error( "Figure without result is not allowed '$0'", 
			        figureId ) );
		}
		
		return result;
		
	}

	 
	/**
	 * Create special kind of result <br>
	 * Computes the total of the document and wraps its value in an initial total result
	 */
	public Result createInitialTotal( DocumentId documentId, Document document ) {
	    
	    FigureAgeDefinition age = new FigureAgeDefinition( 0.00 );
	    // The initial total is always computed as a non-flat TOTAL parameter.
	    FigureParam param = BasicParam.total( document, false );
	    
        Application application = document.getApplication();
        
        FiguresManager figuresManager = application.getComponentOfType( FiguresManager.class ); 
        Result result = create( document.getClientId(), param, figuresManager, age);
        
        Value value = null;
        
        if (result != null && result.getValue() != null) {
            value = result.getValue().getValue();
        }
	    
        // value stays null when the result carries no value. The InitialTotalResult is still
        // created in that case.
        Result total = new InitialTotalResult( figureId, documentId, value );

        return total;
        
	}


    /* 
     * @see com.cyteto.v20.figures.FigureFactory#getFigureId()
     */
    public FigureId getFigureId() {
        return figureId;
    }


    /* 
     * @see com.cyteto.v20.figures.FigureFactory#supportsFlatFigure()
     */
    public boolean supportsFlatFigure() {
        return true;
    }

    /* 
     * @see com.cyteto.v20.figures.FigureFactory#createBulk(java.lang.String, com.cyteto.v20.figures.constants.FigureRange, com.cyteto.v20.common.constants.TimeInterval, java.util.Collection, java.util.Collection, com.cyteto.v20.figures.FiguresManager, com.cyteto.v20.figures.FigureAgeDefinition, boolean)
     */
    @Override
    public Collection<Result> createBulk( String clientId, FigureRange range,
            TimeInterval interval, Collection<Document> documents,
            Collection<TimePeriod> timePeriods, FiguresManager figuresManager,
            FigureAgeDefinition maxAge, boolean isFlat ) {
        return null;
    }


    @Override
    public Date getAccumulationBegin(FigureParam param) {
        return null;
    }

}
