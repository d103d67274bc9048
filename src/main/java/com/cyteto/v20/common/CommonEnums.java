/*
 * Registers the application's shared enumeration classes with the ServerCollectionManager
 * singleton when the component container starts the server components. start() and reload() run
 * the same registration list, so a reload repeats every add call. No state is held in this class.
 * stop() releases nothing because start() allocates nothing of its own.
 */
package com.cyteto.v20.common;

import com.cyteto.bsm.api.document.SubType;
import com.cyteto.bsm.api.document.ValueType;
import com.cyteto.bsm.api.gui.FieldTooltipPosition;
import com.cyteto.v20.application.GuiLevel;
import com.cyteto.v20.application.ServerCollectionManager;
import com.cyteto.v20.application.components.Reloadable;
import com.cyteto.v20.application.components.ServerComponent;
import com.cyteto.v20.archive.ArchiveType;
import com.cyteto.v20.background.async.DefaultTaskType;
import com.cyteto.v20.common.constants.ChangeRepeatingEntries;
import com.cyteto.v20.common.constants.DayOfMonth;
import com.cyteto.v20.common.constants.WeekOfMonth;
import com.cyteto.v20.document.flag.FlagType;
import com.cyteto.v20.document.format.HiddenMode;
import com.cyteto.v20.event2.ActionType;
import com.cyteto.v20.exchange.DefaultExchangeFolders;
import com.cyteto.v20.flyer2.FlyerFieldButtons;
import com.cyteto.v20.format.PaperSize;
import com.cyteto.v20.format.block.BlockValueTypes;
import com.cyteto.v20.gui.HelpMenuViews;
import com.cyteto.v20.importing.EmptyCellImport;
import com.cyteto.v20.importing.ExternalEntities;
import com.cyteto.v20.report.CollectionDisplay;
import com.cyteto.v20.report.CollectionSort;
import com.cyteto.v20.report.base.ShowSum;
import com.cyteto.v20.report.chart.gui5.ChartType;
import com.cyteto.v20.sql.MysqlEngine;
import com.cyteto.v20.timedaction.TimedActionExecutionType;
import com.cyteto.v20.timedaction.TimedActionState;
import com.cyteto.v20.util.fo.FopOutputFormat;
import com.cyteto.v20.util.time.RecurringPeriod;
import com.cyteto.v20.workflow.admin.DebugListOutputFormat;

import org.picocontainer.Startable;

public class CommonEnums implements ServerComponent, Reloadable, Startable
{

	/**
	 * Makes thirty add calls on the singleton returned by ServerCollectionManager.getInstance().
	 * Twenty-eight pass only the class. Two also pass an explicit name string, CollectionDisplay
	 * and CollectionSort, which match the simple class names. The calls are not grouped by
	 * package, so a new type can be appended anywhere in the list. It must also be imported here
	 * unless it sits in this package.
	 */
	@Override
	public void reload()
	{
		ServerCollectionManager.getInstance().add( ActionType.class );
		ServerCollectionManager.getInstance().add( ArchiveType.class );
		ServerCollectionManager.getInstance().add( "CollectionDisplay", CollectionDisplay.class );
		ServerCollectionManager.getInstance().add( "CollectionSort", CollectionSort.class );
		ServerCollectionManager.getInstance().add( DefaultExchangeFolders.class );
		ServerCollectionManager.getInstance().add( EmptyCellImport.class );
		ServerCollectionManager.getInstance().add( ExternalEntities.class );
		ServerCollectionManager.getInstance().add( SubType.class );
		ServerCollectionManager.getInstance().add( ShowSum.class );
		ServerCollectionManager.getInstance().add( GuiLevel.class );
		ServerCollectionManager.getInstance().add( MysqlEngine.class );
		ServerCollectionManager.getInstance().add( FlagType.class );
		ServerCollectionManager.getInstance().add( FlyerFieldButtons.class );
		ServerCollectionManager.getInstance().add( PaperSize.class );
		ServerCollectionManager.getInstance().add( BlockValueTypes.class );
		ServerCollectionManager.getInstance().add( DebugListOutputFormat.class );
		ServerCollectionManager.getInstance().add( TimedActionExecutionType.class );
		ServerCollectionManager.getInstance().add( ChartType.class );
		ServerCollectionManager.getInstance().add( TimedActionState.class );
		ServerCollectionManager.getInstance().add( ValueType.class );

		ServerCollectionManager.getInstance().add( HiddenMode.class );
		ServerCollectionManager.getInstance().add( RecurringPeriod.class );
		// Weekday has no import, so Java resolves it in this class's own package,
		// com.cyteto.v20.common.
		ServerCollectionManager.getInstance().add( Weekday.class );
		ServerCollectionManager.getInstance().add( FopOutputFormat.class );

		ServerCollectionManager.getInstance().add( DefaultTaskType.class );
		ServerCollectionManager.getInstance().add( HelpMenuViews.class );

		ServerCollectionManager.getInstance().add( FieldTooltipPosition.class );
		ServerCollectionManager.getInstance().add( DayOfMonth.class );
		ServerCollectionManager.getInstance().add( WeekOfMonth.class );
		ServerCollectionManager.getInstance().add( ChangeRepeatingEntries.class );

	}

	/**
	 * Called by the container through the picocontainer Startable interface; delegating to
	 * reload() keeps startup and later reloads on one list.
	 */
	@Override
	public void start()
	{
		reload();
	}

	/**
	 * Left empty, since registration holds no resources here that would need releasing at
	 * shutdown.
	 */
	@Override
	public void stop()
	{
	}
}
