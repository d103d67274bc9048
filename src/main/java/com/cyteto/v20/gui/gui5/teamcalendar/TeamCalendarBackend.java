package com.cyteto.v20.gui.gui5.teamcalendar;

import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.gui.gui5.protocol.Reply;
import com.cyteto.v20.gui.gui5.views.Gui5EnabledView;
import com.cyteto.v20.util.DateTime;

import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Team calendar backend.
 */
public interface TeamCalendarBackend {

	/**
	 * Main user.
	 * 
	 * @return Main user.
	 */
	public DocumentLink getMainUser();
	
	/**
	 * Users.
	 * 
	 * @return Users.
	 */
	public ValueList getUsers();
	
	/**
	 * Users.
	 * 
	 * @param users Users.
	 */
	public void setUsers( ValueList users );
	
	/**
	 * View mode.
	 * 
	 * @return View mode.
	 */
	public String getViewMode();
	
	/**
	 * Set view mode.
	 * 
	 * @param viewMode View mode.
	 */
	public void setViewMode( Value viewMode );
	
	/**
	 * View config.
	 * 
	 * @return View config.
	 */
	public DocumentLink getViewConfig();
	
	/**
	 * Set view config.
	 * 
	 * @param viewConfig View config.
	 */
	public void setViewConfig( DocumentLink viewConfig );
	
	/**
	 * Available view modes.
	 * 
	 * @return View modes.
	 */
	public ValueList getViewModes();

	/**
	 * Interval.
	 * 
	 * @return Interval.
	 */
	public String getInterval();
	
	/**
	 * Set interval.
	 * 
	 * @param interval Interval.
	 */
	public void setInterval( String interval );

	/**
	 * Period.
	 * 
	 * @return Period.
	 */
	public String getPeriod();

	/**
	 * Entry types.
	 * 
	 * @return Entry types.
	 */
	public ValueList getEntryTypes();

	/**
	 * From now.
	 * 
	 * @return From now.
	 */
	public boolean getFromNow();
	
	/**
	 * Compact view.
	 * 
	 * @return Compact view.
	 */
	public boolean getCompactView();
	
	/**
	 * Color for user.
	 * 
	 * @param userName User name.
	 * @return Color.
	 */
	public String getColor( String userName );
		
	/**
	 * Start of the time line.
	 * 
	 * @return Date.
	 */
	public DateTime getStart();
	
	/**
	 * Collection name.
	 * 
	 * @return Collection name.
	 */
	public String getCollectionNameViewModes();
	
	/**
	 * Collection name.
	 * 
	 * @return Collection name.
	 */
	public String getCollectionNameViewConfigs();
	
	/**
	 * Collection name.
	 * 
	 * @return Collection name.
	 */
	public String getCollectionNameVisibleTypes();
	
	/**
	 * Entries for given users in given interval as objects to be rendered in the view.
	 * 
	 * @param users Users.
	 * @param start Start.
	 * @param end End.
	 * @return Entries for users.
	 */
	public ValueList getEntries( ValueList users, DateTime start, DateTime end );
	
	/**
	 * Create edit view.
	 * 
	 * @param id Appointment id.
	 * @param startDate Start date.
	 * @return View.
	 */
	public Gui5EnabledView createEditView( String id, DateTime startDate );
	
	/**
	 * Create create view.
	 * 
	 * @param fromDate Start date.
	 * @param toDate End date.
	 * @param names User names.
	 * @return View.
	 */
	public Gui5EnabledView createCreateView( Date fromDate, Date toDate, ValueList names );
	
	/**
	 * Set calender view.
	 * 
	 * @param calendar Calendar.
	 */
	public void setTeamCalendar( TeamCalendar calendar );
	
	/**
	 * Move an entry.
	 * 
	 * @param entry Entry.
	 * @param newStart New start date.
	 * @param newEnd New end date.
	 * @param newResource New resource.
	 * @param oldStart Old start date.
	 * @param reply Reply.
	 */
	public void move( 
			DocumentLink entry, 
			DateTime newStart, 
			DateTime newEnd, 
			ValueList newResource, 
			DateTime oldStart, 
			Reply reply );
	
	/**
	 * Resize an entry.
	 * 
	 * @param entry Entry.
	 * @param days Days.
	 * @param sizeStart Size start.
	 * @param oldResource Old resource.
	 * @param reply Reply.
	 */
	public void resize( DocumentLink entry, int days, boolean sizeStart, ValueList oldResource, Reply reply );

	
	/**
	 * Set user.
	 * 
	 * @param user User.
	 */
	public void setUser( DocumentLink user );
	
	/**
	 * Rows are days.
	 * 
	 * @return Rows are days.
	 */
	public boolean getRowsAreDays();
	
	/**
	 * Set rows are days.
	 * 
	 * @param rowsAreDays Rows are days.
	 */
	public void setRowsAreDays( Boolean rowsAreDays );
	
	/**
	 * Set entry types.
	 * 
	 * @param entryTypes Entry types.
	 */
	public void setEntryTypes( ValueList entryTypes );
	
	/**
	 * Template.
	 * 
	 * @return Template.
	 */
	public String getViewConfigTemplate();
	
	/**
	 * Template.
	 * 
	 * @return Template.
	 */
	public String getTypeTemplate();

	/**
	 * Get holidays.
	 * 
	 * @param userNames User names.
	 * @param start Start date.
	 * @param end End date.
	 * @return Holidays.
	 */
	public List< Holiday > getHoliday( ValueList userNames, DateTime start, DateTime end );
	
	/**
	 * Get calendar.
	 * 
	 * @param userNames User names.
	 * @return Calendar.
	 */
	public Map< Value, String > getCalendar( ValueList userNames );

	
	/**
	 * Create view config.
	 * 
	 * @param color Color.
	 * @param icon Icon.
	 * @param primary Primary.
	 * @param types Types.
	 * @param users Users.
	 * @param mainUser Main user.
	 */
	public void createViewConfig( String color, String icon, boolean primary, ValueList types, ValueList users, DocumentLink mainUser );
	
	/**
	 * Reload data.
	 */
	public void reload();
	
	
	/**
	 * For internal use.
	 */
	public void updateChanges();
	
	/**
	 * For internal use.
	 */
	public void beforeUpdateChanges();

}
