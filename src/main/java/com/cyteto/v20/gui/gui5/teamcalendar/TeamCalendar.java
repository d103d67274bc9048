/*
 * Builds a team calendar view from one document: toolbar fields named by the instance id plus a
 * suffix, one entry list per shown employee, and holiday and calendar data as JSON strings for the
 * client-side script. The constructor installs the toolbar and loads entries for a range computed
 * from the configured interval. Toolbar edits arrive in setFieldValue, which updates the backend
 * first and then either reloads everything through load or only pushes changes through
 * beforeUpdateChanges and updateChanges. Client actions in performAction hand editing, creating,
 * moving and resizing to the backend, and widen the loaded range on request. Entry save, change
 * and delete callbacks patch only the affected per-employee lists and send just those fields.
 */
package com.cyteto.v20.gui.gui5.teamcalendar;

import com.cyteto.bsm.api.document.FieldProperty;
import com.cyteto.v20.J;
import com.cyteto.v20.ajax.Severity;
import com.cyteto.v20.ajax.json.JSONException;
import com.cyteto.v20.application.ServerCollectionManager;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.template.DocumentField;
import com.cyteto.v20.document.template.impl.DocumentBasedField;
import com.cyteto.v20.gui.Geometry;
import com.cyteto.v20.gui.ListStyle;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.ViewEvent;
import com.cyteto.v20.gui.gui5.GUI5;
import com.cyteto.v20.gui.gui5.Gui5Application;
import com.cyteto.v20.gui.gui5.Gui5Ref;
import com.cyteto.v20.gui.gui5.buffer.CommitBuffer;
import com.cyteto.v20.gui.gui5.buffer.CommitBufferEntry;
import com.cyteto.v20.gui.gui5.json.JSONMaker;
import com.cyteto.v20.gui.gui5.json.Style;
import com.cyteto.v20.gui.gui5.protocol.DropDownOptions;
import com.cyteto.v20.gui.gui5.protocol.Problem;
import com.cyteto.v20.gui.gui5.protocol.Reply;
import com.cyteto.v20.gui.gui5.protocol.Values;
import com.cyteto.v20.gui.gui5.views.Gui5EnabledView;
import com.cyteto.v20.gui.gui5.views.Gui5JavascriptView;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.locale.LocalizeableObject;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.locale.Phrase;
import com.cyteto.v20.pojo.Pojos;
import com.cyteto.v20.util.ActionListenerHelper;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.TimePeriod;
import com.cyteto.v20.util.time.PureDate;

import java.awt.event.ActionEvent;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 *
 * This is the team calendar itself, the Gui5 view
 * 
 * - a toolbar with configurable fields
 * - when fields are changed, the view loads the values
 *  for the calendar (and reloads when the calendar asks for
 *  a range outside the loaded window)
 * 
 * The calendar backend handles creating, editing, moving and resizing
 * calendar entries (via callbacks from the calendar).
 * 
 */
public class TeamCalendar extends Gui5JavascriptView implements UpdateCallback {
  
  static public final Gui5Ref REF = new Gui5Ref( "TeamCalendar" );
  static public final String ICON = "calendar";
  static public final LocalizeableObject CAPTION = Loc.name( "TeamCalendar" );
  
  
  // the backend for dealing with the calls from the calendar
  private TeamCalendarBackend backend;
    
  // every team calendar gui-view gets an instance id, to uniquely identify
  // the ui elements
  private String instanceId;

  /**
   * The date window whose entries are in the document. createLoadRange sets it once, on the first
   * load. After that only the "load" action changes it, moving the start earlier or the end later,
   * so it never shrinks.
   */
  private TimePeriod rangeLoaded;
  
  
  public TeamCalendar( Gui5Application application, TeamCalendarBackend backend, String instanceId ) {
    
    super( application, REF );
    
    this.backend = backend;
    this.instanceId = instanceId;
    
    setType( "p-teamcalendar" );

    setJavascriptBaseClass( "projectile.tc.TeamCalendar" );
    setJavascriptProperty( "compactView", new Value( backend.getCompactView() ) );
    setJavascriptProperty( "colorToday", new Value( backend.getColor( "Today" ) ) );
    
    setIcon( ICON );
    setCaption( CAPTION );
    setRecreatable( true );
    
    setActionListener( new ActionListenerHelper( this ) );
    
    // Registers the TeamCalendarInterval collection before load(true) installs the _Interval
    // field, whose Collection property names that collection.
    initTeamCalendar();
    
    // The backend gets this view before the first load(true), which builds the toolbar fields and
    // fills the entry lists for the initial range.
    backend.setTeamCalendar( this );
    
    load( true );
    
  }

  
  /**
   * A flat copy of a Holiday that loadEntries turns into a JSON string with Pojos.createJson. The
   * date is converted to a PureDate.
   */
  class HolidayEntry {
    
    public String calendar;
    public PureDate date;
    public String text;
    public Boolean half;
    
    public HolidayEntry( Holiday h ) {
      calendar = h.getCalendar();
      date = new PureDate( h.getDate() );
      text = h.getText();
      half = h.getHalf();
    }
    
  }

  
  private void initTeamCalendar() {
    ServerCollectionManager.getInstance().add( TeamCalendarInterval.class );
  }
  
  
  /**
   * Fills the current transaction's caption map. Each key is an employee value's string form, and
   * each value is that employee's caption.
   */
  private void updateInitialReply( Gui5Application application ) {
    Reply reply = application.getCurrentTransaction();
    Map<String, String> captions = reply.getCaptions();
    ValueList employees = getDocument().collectionValue( instanceId + "_Employees" );
    for ( Value lEmployee : employees ) {
      captions.put( lEmployee.stringValue(), application.getCaption( lEmployee.documentLinkValue(), false ) );
    }
  }
  

  /**
   * Copies every value of a freshly loaded entry into the document of the view the commit buffer
   * holds for that entry. This keeps an open editor in line with reloaded data. If no buffered
   * view exists, nothing happens.
   */
  private void updateEntryView( Document pEntry, CommitBuffer pCommitBuffer ) {
    CommitBufferEntry bufferEntry = pCommitBuffer.get( new Gui5Ref( pEntry ) );
    if ( bufferEntry != null ) {
      Document doc = bufferEntry.getView().getDocument();
      for ( String lName : pEntry.names() ) {
        doc.setValue( lName, pEntry.getValue( lName ) );
      }
    }
    
  }
  

  /**
   * Load the entries
   * @param pRange 
   */
  private void loadEntries( TimePeriod pRange ) {
    
    // Writes the results into the view's document under keys that start with instanceId. There is
    // one "_Entries_<employee>" list per employee, plus "_Holiday" and "_Calendar".
    Document doc = getDocument();
    
    ValueList employees = doc.collectionValue( instanceId + "_Employees" );
    
    Map<Value,ValueList> userEntries = new HashMap<Value,ValueList>();
    CommitBuffer commitBuffer = ( ( Gui5Application ) application ).getCommitBuffer();
    
    ValueList entries = new ValueList();
    
    // With no employees, the backend is not asked for entries and the list stays empty. Holidays
    // and calendars are still requested with the empty list.
    if ( employees.size() > 0 ) {
      entries = backend.getEntries( employees, 
      pRange.getStart(), pRange.getEnd() );
    }
    
    // An entry is added to the list of every user in its "User" collection. For example, an entry
    // for users A and B lands in both A's and B's lists.
    for ( Value lEntry : entries ) {
      
      Document teamCalendarEntry = lEntry.documentLinkValue().checkDocument();
      updateEntryView( teamCalendarEntry, commitBuffer );
      
      Value users = teamCalendarEntry.getValue( "User" );
      for ( Value user : users.collectionValue() ) {
        ValueList userList = userEntries.get( user );
        if ( userList == null ) {
          userList = new ValueList();
          userEntries.put( user, userList );
        }
        userList.add( lEntry );
      }
    }
    
    String propName = instanceId + "_Entries_";
    // Iterates over the employees, not over userEntries. Entries of users outside the employee
    // list get no field. An employee with no entries still gets an empty list. The key suffix is
    // the employee Value's string form, which getDisplayValue later parses back into a link.
    for ( Value lUser : employees ) {
      ValueList lEntry = userEntries.get( lUser );
      if ( lEntry == null ) {
        lEntry = new ValueList();
      }
      doc.set( propName + lUser, new Value( lEntry ) );
    }
    
    List<Holiday> holiday = backend.getHoliday( employees, pRange.getStart(), pRange.getEnd() );
    
    ValueList holidayEntries = new ValueList();
    for ( Holiday lHoliday : holiday ) {
      holidayEntries.add( new Value( Pojos.createJson( new HolidayEntry( lHoliday ) ).toString() ) );
    }
    
    doc.set( instanceId + "_Holiday", new Value( holidayEntries ) );
    
    // The calendar map is keyed by employee value and sent as a single JSON string.
    Map<Value,String> calendar = backend.getCalendar( employees );
    doc.set( instanceId + "_Calendar", new Value( Pojos.createJson( calendar ).toString() ) );
    
  }
    
  
  /**
   * pInstall is true only from the constructor: it rebuilds every field. Later calls only
   * overwrite values with setValues. Both paths set _Employees from backend.getUsers() before
   * loadEntries reads it. The range is computed only on the first call, and later loads reuse the
   * possibly widened one.
   */
  private void load( boolean pInstall ) {
    
    if ( rangeLoaded == null ) {
      rangeLoaded = createLoadRange();
    }
    
    if ( pInstall ) {
      install();
    } else {
      setValues();
    }
    loadEntries( rangeLoaded );
    
  }
  
  
  /**
   * Given the interval (quarter, week, otherwise months), what
   * should be loaded initially?
   */
  private TimePeriod createLoadRange() {
    // Returns a window around today with a margin on both sides. A "Quarter" or "Week" interval
    // has its own rule. Any other non-null interval string is cleared in the backend and, like
    // null, falls back to the monthly window.
    TimePeriod range = null;

    DateTime start = application.getLocalTime().today();
    DateTime end = new DateTime( start );
        
    String interval = backend.getInterval();
    if ( interval != null ) {
    
      if ( interval.equals( "Quarter" ) ) {
        
        int month = start.get( Calendar.MONTH );
        // (month / 3) * 3 gives the first month of the quarter. Example: August is month 7, giving
        // 6 (July). The start becomes June 1, one month earlier, and the end becomes January 1 of
        // the next year, six months after July 1.
        int quarter = ( month / 3 ) * 3;

        start.set( Calendar.DATE, 1 );
        start.set( Calendar.MONTH, quarter );
        start.add( Calendar.MONTH, -1 );

        end.set( Calendar.DATE, 1 );
        end.set( Calendar.MONTH, quarter );
        end.add( Calendar.MONTH, 6 );
        
        range = new TimePeriod( start, end );
        
      } else if ( interval.equals( "Week" ) ) {
        
        // The start moves to Monday and then back one week. The end moves to Sunday and then
        // forward three weeks.
        start.set( Calendar.DAY_OF_WEEK, Calendar.MONDAY );
        start.add( Calendar.WEEK_OF_MONTH, -1 );

        end.set( Calendar.DAY_OF_WEEK, Calendar.SUNDAY );
        end.add( Calendar.WEEK_OF_MONTH, 3 );

        range = new TimePeriod( start, end );
        
      } else {
        backend.setInterval( null );
      }
    }
    
    // The monthly default runs from the first of the previous month to the first of the month two
    // ahead. Example: March 15 gives February 1 to May 1.
    if ( range == null ) {
      start.set( Calendar.DATE, 1 );
      start.add( Calendar.MONTH, -1 );

      end.set( Calendar.DATE, 1 );
      end.add( Calendar.MONTH, 2 );
      range = new TimePeriod( start, end );      
    }
    
    return range;
    
  }
  
  
  /**
   * install sets the AfterShow property of the document to this action. The handler lets the
   * backend prepare and then push its changes.
   */
  public void afterShow( ActionEvent pEvent, View pView ) {
    beforeUpdateChanges();
    updateChanges();
  }
  
  
  /**
   * Clears the document and the view's fields, then adds each toolbar field on its own line in a
   * fixed order. setValues must stay in step with this list, or a field keeps a stale value when a
   * later load runs.
   */
  private void install() {
    
    Document doc = getDocument();
    doc.clear();
    
    clear();
    
    Geometry geometry = new Geometry();

    doc.setProperty( ViewEvent.AfterShow.name(), "actionEvent:AfterShow" );
    
    String propName = instanceId;
    doc.addValue( propName, new Value( "" ) );
    addField( geometry, propName );    
    
    geometry = geometry.newLine();
    propName = instanceId + "_ViewConfig";
    doc.addValue( propName, new Value( backend.getViewConfig() ) );
    doc.setProperty( propName, "AllowedDocumentType", backend.getViewConfigTemplate() );
    doc.setProperty( propName, "NewAction", new Value( "actionEvent:CreateViewConfig" ) );
    doc.setProperty( propName, "Collection", backend.getCollectionNameViewConfigs() );
    addField( geometry, propName );
    
    geometry = geometry.newLine();
    propName = instanceId + "_View";
    doc.addValue( propName, new Value( backend.getViewMode() ) );
    addField( geometry, propName );
    
    geometry = geometry.newLine();
    propName = instanceId + "_Interval";
    doc.addValue( propName, new Value( backend.getInterval() ) );
    doc.setProperty( propName, "CaptionsCategory", "Timeline" );
    doc.setProperty( propName, "Collection", "TeamCalendarInterval" );
    doc.setProperty( propName, "Null", "0" );
    addField( geometry, propName );

    geometry = geometry.newLine();
    propName = instanceId + "_RowsAreDays";
    doc.addValue( propName, new Value( backend.getRowsAreDays() ) );
    addField( geometry, propName );

    geometry = geometry.newLine();
    propName = instanceId + "_Period";
    doc.addValue( propName, new Value( "" ) );
    addField( geometry, propName );

    geometry = geometry.newLine();
    propName = instanceId + "_Start";
    doc.addValue( propName, new Value( application.now(), ( byte ) 4 ) );
    addField( geometry, propName );
    
    geometry = geometry.newLine();
    propName = instanceId + "_Types";
    doc.addValue( propName, new Value( backend.getEntryTypes() ) );
    doc.setProperty( propName, "Collection", backend.getCollectionNameVisibleTypes() );
    doc.setProperty( propName, "AllowedDocumentType", backend.getTypeTemplate() );
    // _Types and _Employees are read-only lists. Removals from them arrive as the "remove" action
    // in performAction.
    doc.setProperty( propName, FieldProperty.ForceReadOnlyList, new Value( true ) );
    addField( geometry, propName );

    geometry = geometry.newLine();
    propName = instanceId + "_Employee";
    // The single main employee. Its Null property is false, unlike the interval field.
    doc.addValue( propName, new Value( backend.getMainUser() ) );
    doc.setProperty( propName, "Query", "Employees" );
    doc.setProperty( propName, "AllowedDocumentType", new Value( "Employee" ) );
    doc.setProperty( propName, "Null", false );
    addField( geometry, propName );

    geometry = geometry.newLine();
    propName = instanceId + "_Employees";
    doc.addValue( propName, new Value( backend.getUsers() ) );
    doc.setProperty( propName, "Query", "Employees" );
    doc.setProperty( propName, "AllowedDocumentType", new Value( "Employee" ) );
    doc.setProperty( propName, FieldProperty.ForceReadOnlyList, new Value( true ) );
    addField( geometry, propName );
    
    geometry = geometry.newLine();
  }
  
  
  /**
   * Resets the values of the fields install created, without recreating them. Every value is read
   * from the backend, which is why callers update the backend before calling load(false).
   */
  private void setValues() {
    Document doc = getDocument();
    doc.setValue( instanceId, new Value( "" ) );
    doc.setValue( instanceId + "_ViewConfig", new Value( backend.getViewConfig() ) );
    doc.setValue( instanceId + "_View", new Value( backend.getViewMode() ) );
    doc.setValue( instanceId + "_Interval", new Value( backend.getInterval() ) );
    doc.setValue( instanceId + "_RowsAreDays", new Value( backend.getRowsAreDays() ) );
    doc.setValue( instanceId + "_Period", new Value( "" ) );
    doc.setValue( instanceId + "_Start", new Value( application.now(), ( byte ) 4 ) );
    doc.setValue( instanceId + "_Types", new Value( backend.getEntryTypes() ) );
    doc.setValue( instanceId + "_Employee", new Value( backend.getMainUser() ) );
    doc.setValue( instanceId + "_Employees", new Value( backend.getUsers() ) );
  }


  /**
   * Copies ViewMode, Interval and RowsAreDays from the selected view config into the backend. A
   * ViewMode is taken only if it is one of the backend's view modes. Null values leave the backend
   * setting as it was. Any exception ends the copy silently, and settings already copied stay
   * applied.
   */
  private void updateViewConfig() {
    
    try {
      
      Document config = application.getDocument( backend.getViewConfig() );
      
      Value value = config.getValue( "ViewMode" );
      if ( ! value.isNull() ) {
        if ( backend.getViewModes().contains( value ) ) {
          backend.setViewMode( value );
        }
      }
      
      value = config.getValue( "Interval" );
      if ( ! value.isNull() ) {
        backend.setInterval( value.stringValue() );
      }

      value = config.getValue( "RowsAreDays" );
      if ( ! value.isNull() ) {
        backend.setRowsAreDays( value.booleanValue() );
      }

    } catch ( Exception ex ) {
      // ignore
    }
    
  }
  
  
  /**
   * Dispatches on the field suffix. A changed view config, employee set or type set triggers a
   * full reload. Unchanged sets, the interval and the rows-are-days flag only refresh. Every
   * branch updates the backend before load(false), because setValues rewrites all fields from the
   * backend. Other fields, such as _View, _Period and _Start, only reach super, with no refresh.
   */
  @Override
  public void setFieldValue( String pFieldName, Value pFieldValue ) {

    boolean doLoad = false;
    boolean doUpdateChanges = false;
    
    if ( pFieldName.equals( instanceId + "_ViewConfig" ) ) {
      
      backend.setViewConfig( pFieldValue.documentLinkValue() );
      updateViewConfig();
      doLoad = true;
      
    } else if ( pFieldName.equals( instanceId + "_Employees" ) ) {
      
      ValueList oldEmployees = backend.getUsers();
      ValueList employees    = pFieldValue.collectionValue();
      
      DocumentLink mainUser  = backend.getMainUser();
      // The main user is put back if the client dropped it. Example: the user picks [A, B] with
      // main user M, and the list becomes [A, B, M].
      if ( ! employees.contains( new Value( mainUser ) ) ) {
        employees.add( mainUser ); // the main user always stays in the list
      }
      // The comparison runs after the main user is put back, so a selection that differs only by
      // dropping the main user causes no reload.
      if ( ! oldEmployees.equals( employees ) ) {
        setUsers( employees );
        doLoad = true;
      } else {
        doUpdateChanges = true;
      }
      
    } else if ( pFieldName.equals( instanceId + "_Employee" ) ) {
      
      // A new main user missing from the employee list is added to it. The _Employees field is
      // rewritten so the toolbar shows the longer list, and a reload follows. Otherwise only
      // changes are pushed.
      DocumentLink user = pFieldValue.documentLinkValue();
      backend.setUser( user );

      ValueList employees = backend.getUsers();
      if ( ! employees.contains( new Value( user ) ) ) {
        employees.add( user );
        setUsers( employees );
        getDocument().setValue( instanceId + "_Employees", employees );
        doLoad = true;
      } else {
        doUpdateChanges = true;
      }
      
    } else if ( pFieldName.equals( instanceId + "_Types" ) ) {
      
      ValueList oldEntryTypes = backend.getEntryTypes();
      if ( ! oldEntryTypes.equals( pFieldValue.collectionValue() ) ) {
        backend.setEntryTypes( pFieldValue.collectionValue() );
        doLoad = true;
      } else {
        doUpdateChanges = true;
      }
      
    } else if ( pFieldName.equals( instanceId + "_Interval" ) ) {
      
      // The interval and rows-are-days flag only change the display. Entries are not reloaded, and
      // rangeLoaded is not recomputed for the new interval.
      backend.setInterval( pFieldValue.stringValue() );
      doUpdateChanges = true;
      
    } else if ( pFieldName.equals( instanceId + "_RowsAreDays" ) ) {
      
      backend.setRowsAreDays( pFieldValue.booleanValue() );
      doUpdateChanges = true;
      
    }
    
    super.setFieldValue( pFieldName, pFieldValue );
    
    if ( doLoad ) {
      load( false );
    } else if ( doUpdateChanges ) {
      beforeUpdateChanges();
      updateChanges();
    }
    
  }


  /**
   * Stores the new list in the backend and removes the "_Entries_" fields of employees no longer
   * listed, so their old lists are not left behind. Employees who were added get their lists on
   * the load that callers run next.
   */
  private void setUsers( ValueList pEmployees ) {

    ValueList oldEmployees = backend.getUsers();
    backend.setUsers( pEmployees );
        
    String propName = instanceId + "_Entries_";
    for ( Value oldEmployee : oldEmployees ) {
      if ( ! pEmployees.contains( oldEmployee ) ) {
        getDocument().removeValue( propName + oldEmployee );
      }
    }
    
  }


  @Override
  public void performAction( Gui5Application pApplication, String pAction, Gui5Ref pRef, String pFieldName, Map<String, Value> pParameters, Reply pReply ) {
   
    if ( pAction.equals( "edit" ) ) {
      
      // For "edit", selectedDate is optional. If it cannot be parsed, a problem goes into the
      // reply and no edit view opens.
      String entry = pParameters.get( "entry" ).stringValue();
      
      DateTime date       = null;
      boolean  viewCheck  = true;
      
      if ( pParameters.get( "selectedDate" ) != null ) {
        try {
          date = new DateTime( GUI5.parseDate( pParameters.get( "selectedDate" ).stringValue(), true, false ) );
        } catch ( ParseException ex ) {
          pReply.addProblem( new Problem( ex, pApplication ) );
          viewCheck = false;
        }
      }
      
      if ( viewCheck ) {
        Gui5EnabledView view = backend.createEditView( entry, date );
        if ( view != null ) {
          pApplication.show( view );
        }
      }
      
    } else if ( pAction.equals( "create" ) ) {

      try {
        
        // For "create", the users come as values and are turned into document links before the
        // backend builds the create view.
        Date start = GUI5.parseDate( pParameters.get( "start" ).stringValue(), true, false );
        Date end   = GUI5.parseDate( pParameters.get( "end" ).stringValue(), true, false );
        
        ValueList users = pParameters.get( "users" ).collectionValue();
        
        ValueList list = new ValueList();
        for ( Value user : users ) {
          list.add( user.documentLinkValue() );
        }
        
        Gui5EnabledView view = backend.createCreateView( start, end, list );
        if ( view != null ) {
          pApplication.show( view );
        }
        
      } catch ( ParseException ex ) {
        pReply.addProblem( new Problem( ex, pApplication ) );
      }

    } else if ( pAction.equals( "load" ) ) {

      try {

        // The client reports the range it shows. A side outside rangeLoaded widens that side and
        // forces a reload of the whole widened range. Example: loaded February 1 to May 1, asked
        // for January 15 to March 1, reloads January 15 to May 1. rangeLoaded is never null here,
        // because the constructor's load set it.
        Date start = GUI5.parseDate( pParameters.get( "start" ).stringValue(), true, false );
        Date end   = GUI5.parseDate( pParameters.get( "end" ).stringValue(), true, false );
        
        boolean reloadEntries = pParameters.get( "refresh" ).booleanValue();
        
        if ( start != null && start.before( rangeLoaded.getStart().getTime() ) ) {
          rangeLoaded.setStart( start );
          reloadEntries = true;
        }
        
        if ( end != null && end.after( rangeLoaded.getEnd().getTime() ) ) {
          rangeLoaded.setEnd( end );
          reloadEntries = true;
        }
        
        if ( reloadEntries ) {
          reloadToolbar( pApplication );
          loadEntries( rangeLoaded );
        } else {
          // With no reload needed, the snapshot of this view's commit buffer entry is cleared
          // before changes are pushed.
          CommitBuffer commitBuffer = pApplication.getCommitBuffer();
          CommitBufferEntry entry = commitBuffer.get( getRef() );
          entry.clearSnapshot();
          beforeUpdateChanges();
          updateChanges();
        }
        
      } catch ( ParseException ex ) {
        pReply.addProblem( new Problem( ex, pApplication ) );
      }
      
    } else if ( pAction.equals( "move" ) ) {
      
      try {

        DocumentLink entryLink = pParameters.get( "entry" ).documentLinkValue();
        DateTime start = new DateTime( GUI5.parseDate( pParameters.get( "target" ).stringValue(), true, false ) );

        DateTime selectedDate = null;
        if ( pParameters.get( "selectedDate" ) != null ) {
          selectedDate = new DateTime( GUI5.parseDate( pParameters.get( "selectedDate" ).stringValue(), true, false ) );
        }
        
        // The target date is moved back by the offset in days. Example: target the 10th with
        // offset 2 gives a start on the 8th. The end of the loaded range goes to the backend as
        // well.
        int decrement = pParameters.get( "offset" ).intValue();
        start.add( Calendar.DATE, -decrement );

        ValueList users = pParameters.get( "users" ).collectionValue();

        ValueList list = new ValueList();
        for ( Value user : users ) {
          list.add( user.documentLinkValue() );
        }
        
        backend.move( entryLink, selectedDate, start, list, rangeLoaded.getEnd(), pReply );
        
      } catch ( ParseException ex ) {
        pReply.addProblem( new Problem( ex, pApplication ) );
      }
      
    } else if ( pAction.equals( "resize" ) ) {
      
      // The resize parameters and users are passed straight to the backend, and so is the reply.
      // No dates are parsed here.
      DocumentLink entryLink = pParameters.get( "entry" ).documentLinkValue();
      int length             = pParameters.get( "length" ).intValue();
      boolean isEnd          = pParameters.get( "isEnd" ).booleanValue();
      
      ValueList users = pParameters.get( "users" ).collectionValue();

      ValueList list = new ValueList();
      for ( Value user : users ) {
        list.add( user.documentLinkValue() );
      }
      
      backend.resize( entryLink, length, isEnd, list, pReply );
      
    } else if ( pAction.equals( "New" ) && pFieldName.equals( instanceId + "_ViewConfig" ) ) {
      
      // "New" on the view config field creates a view config from the current toolbar values
      
      Document doc = getDocument();
      backend.createViewConfig( 
        doc.stringValue( instanceId + "_View" ),
        doc.stringValue( instanceId + "_Interval" ),
        doc.booleanValue( instanceId + "_RowsAreDays" ),
        doc.collectionValue( instanceId + "_Types" ),
        doc.collectionValue( instanceId + "_Employees" ),
        doc.documentLinkValue( instanceId + "_Employee" )
      );
      
    } else if ( pAction.equals( "remove" ) && ( pFieldName.equals( instanceId + "_Employees" ) || pFieldName.equals( instanceId + "_Types" ) ) ) {
      
      // If the collection has a selection, the current collection is sent back through
      // setFieldValue. The same rules then apply, such as putting the main user back and reloading
      // only on change.
      ValueList collection = getDocument().collectionValue( pFieldName );
      if ( collection.getSelected( true ).size() > 0 ) {
        setFieldValue( 
          pFieldName,
          new Value( collection )
        );
      }
      
    } else {
      
      // Actions not handled above, and "New" or "remove" on other fields, go to the superclass.
      super.performAction( pApplication, pAction, pRef, pFieldName, pParameters, pReply );
      
    }
          
  }
  

  @Override
  public ValueList getOptions( String pFieldName ) {
    return super.getOptions( pFieldName );
  }

  
  /**
   * Reload the toolbar in the GUI.
   * @param application
   */
  public void reloadToolbar( Gui5Application application ) {
    
    // Called from the "load" action before loadEntries. After the backend reloads, the view config
    // dropdown is refreshed in the client.
    backend.reload();
    
    // Reflect the change to the view config dropdown
    application.updateDropdown( this, instanceId + "_ViewConfig" );
    
  }


  /**
   * Reload all fields.
   * 
   * @param reply 
   */
  @Override
  public void reloadAll( Reply reply ) {
    
    // Resets the values from the backend and reloads entries, then sends every field of the
    // document, including the per-employee lists.
    load( false );
    
    List<String> fields = new ArrayList<String>();
    for ( DocumentField field : getDocument().getFields() ) {
      fields.add( field.getName() );
    }
    
    updateFields( fields, reply );
    
  }


  /**
   * Removes the entry only from lists of its users who are shown, because other users have no
   * field. Only those fields are sent. updateChanges then runs without beforeUpdateChanges.
   */
  @Override
  public void entryDeleted( Document pEntry, Reply pReply ) {
    
    ValueList userList = pEntry.collectionValue( "User" );
    
    ValueList employees = backend.getUsers();
    List<String> fields = new ArrayList<String>();
    
    for ( Value lUser : userList ) {
      
      if ( employees.contains( lUser ) ) {

        String fieldName = instanceId + "_Entries_" + lUser; // the entries for that user
        fields.add( fieldName );

        ValueList entries = getDocument().collectionValue( fieldName );
        entries.remove( new Value( pEntry ) );
        
      }
      
    }
    
    updateFields( fields, pReply );

    updateChanges();

  }

  
  
  @Override
  public void entrySaved( Document pOld, Document pNew, Reply pReply ) {
    
    // A saved entry is handled exactly like a changed one.
    entryChanged( pOld, pNew, pReply );
    
  }
  
  
  @Override
  public void entryChanged( Document pOld, Document pNew, Reply pReply ) {
    
    // Send the entry's own fields (names without '_') to the client
    
    List<String> fields = new ArrayList<String>();
    for ( DocumentField field : pNew.getFields() ) {
      if ( field.getName().indexOf( '_' ) == -1 ) {
        fields.add( field.getName() );
      }
    }
    
    // The entry's fields are sent under the entry's own ref, not this view's ref, before the
    // per-employee lists are patched.
    updateEntryFields( pNew, fields, pReply );
    
    updateTeamCalenderEntries( pOld, pNew, pReply );
    
    updateChanges();
    
  }
  

  @Override
  public void beforeUpdateChanges() {
    backend.beforeUpdateChanges();
  }
  
  
  private void updateChanges() {
    backend.updateChanges();
  }
  
  
  /**
   * Moves an entry between per-employee lists. A null pOld means a new entry: referenceKeyChanged
   * stays true and the entry is added for every shown user. Example: users change from [A, B] to
   * [B, C] with the same keys, all shown. A's list loses the entry, C's list gains it, and B is
   * touched only if the entry is missing from its list. Only A and C are sent.
   */
  private void updateTeamCalenderEntries( Document pOld, Document pNew, Reply pReply ) {
    
    List<String> fields = new ArrayList<String>();
    
    ValueList employees = backend.getUsers();
    
    ValueList newEmployees = pNew.collectionValue( "User" );
    ValueList oldEmployees = new ValueList();
    
    boolean referenceKeyChanged = true;
    
    if ( pOld != null ) {
      oldEmployees = pOld.collectionValue( "User" );
      // When the keys differ, the old value is removed for every old shown user and the new one is
      // added for every new shown user.
      referenceKeyChanged = ! pOld.equalKeys( pNew );
    }
    
    for ( Value oldEmployee : oldEmployees ) {
      
      if ( employees.contains( oldEmployee ) ) {
        
        if ( ! newEmployees.contains( oldEmployee ) || referenceKeyChanged ) {

          String fieldName = instanceId + "_Entries_" + oldEmployee;
          if ( ! fields.contains( fieldName ) ) {
            fields.add( fieldName );
          }
          ValueList entries = getDocument().collectionValue( fieldName );
          entries.remove( new Value( pOld ) );        

        }

      }
            
    }
    
    for ( Value newEmployee : newEmployees ) {
      
      if ( employees.contains( newEmployee ) ) {
      
        String fieldName = instanceId + "_Entries_" + newEmployee;
        ValueList entries = getDocument().collectionValue( fieldName );
        if ( ! oldEmployees.contains( newEmployee ) || referenceKeyChanged || ! entries.contains( new Value( pNew ) ) ) {
          if ( ! fields.contains( fieldName ) ) {
            fields.add( fieldName );
          }
          entries.add( new Value( pNew ) );
        }

      }
      
    }
    
    // If no list changed, nothing is sent.
    if ( ! fields.isEmpty() ) {
      updateFields( fields, pReply );
    }
  
  }
  
  
  private void updateEntryFields( Document pEntry, List<String> pFields, Reply pReply ) {
    formatValuesForGui5( ( Gui5Application ) application, pEntry, new Gui5Ref( pEntry ), pFields, pReply );
  }
  
  
  /**
   * Sends the named fields of this view's document under the view's ref. A JSON failure becomes a
   * problem in the reply.
   */
  private void updateFields( List<String> pFields, Reply pReply ) {
    try {
      getValues( ( Gui5Application ) application, getRef(), pFields, pReply );
    } catch ( JSONException ex ) {
      pReply.addProblem( new Problem( ex, application ) );
    }
  }
  

  @Override
  public boolean showInTimeline() {
    return true;
  }
  
  
  /**
   * With pFields null, every name in the document is sent. Each missing name adds an Error
   * problem, but "*" is exempt and goes to createJSON. The method is static so that both the view
   * document and entry documents can be sent under their own refs.
   */
  public static void formatValuesForGui5( Gui5Application pApplication, Document pDocument, Gui5Ref pRef, List<String> pFields, Reply pReply ) {
    
    Values lValues = pReply.getValues();
    
    if ( pFields == null ) {
      pFields = new ArrayList<String>();
      J.addAll( pFields, pDocument.getNames() );
    }
    
    for ( String lName : pFields ) {
      if ( ! pDocument.has( lName ) && ! lName.equals( "*" ) ) {
        Problem problem = new Problem();
        problem.ref = pRef;
        problem.message = Phrase.notAvailable( Loc.name( "field" ).append( lName ) ).toString( pApplication );
        problem.setSeverity( Severity.Error );
        pReply.addProblem( problem );
      } else {
        com.cyteto.v20.gui.gui5.protocol.Value valueAsJSON = createJSON( pApplication, pDocument, lName );
        lValues.addValue( pRef, valueAsJSON );
      }
    }
    
  }

  
  /**
   * Wrapper around JSONMaker.createJSON to avoid calling it with all parameters
   * 
   * @param application
   * @param pDocument
   * @param pField 
   * @return  
   */
  static public com.cyteto.v20.gui.gui5.protocol.Value createJSON( Gui5Application application, Document pDocument, String pField ) {
    
    // Gathers the field's value and metadata and calls JSONMaker with the other parameters fixed.
    // When the field has no index (-1), autoselect is false and the secret and select-box
    // properties are null. The reply comes from the application's current transaction, not from
    // the caller.
    Value value = pDocument.get( pField );
    
    int index = pDocument.getIndex( pField );
    LocalizeableObject displayValue = pDocument.getDisplayValue( index );
    boolean editable = pDocument.isEnabled( pField );
    boolean nullable = ! pDocument.isRequired( pField );
    
    boolean hasOptions = new DocumentBasedField( pDocument, pField ).hasValueSelection();
    boolean asSafeHtml = false;
    
    boolean autoselect = ( index != -1 ? pDocument.isDescriptive( index ) : false ); 
    
    boolean readableWithExistenceCheck = pDocument.isReadableWithExistence( index );
    
    Value subType = pDocument.getProperty( pField, "SubType" );
    Value defaultValue = pDocument.getProperty( pField, "DefaultType" );
    Style style = JSONMaker.getStyle( pDocument, pField, application, null );
    
    Value secret = ( index != -1 ? pDocument.getProperty( index, FieldProperty.Secret ) : null );
    Value selectbox = ( index != -1 ? pDocument.getProperty( index, FieldProperty.IsSelectBox ) : null );
    
    // If the field is a collection with an editable list style,
    // tell the client so.
    Boolean listStyleSupportedElements = null;
    if ( value.getType() == 7 ) {
      ListStyle listStyle = new DocumentBasedField( pDocument, pField ).getListStyle();
      if ( listStyle != null && listStyle.isEditable() ) {
        listStyleSupportedElements = true;
      }
    }
    
    Reply reply = application.getCurrentTransaction();
    
    return JSONMaker.createJSON( 
      application,
      value, displayValue, pField, index, editable, nullable, autoselect, asSafeHtml, hasOptions, null, listStyleSupportedElements, reply, null, null, null, ( byte ) 5, null, subType, defaultValue, secret, selectbox, style, null, null, readableWithExistenceCheck );
    
  }
  
  
  /**
   * Only the view config field gets custom options, built from this view. All other names use the
   * default options.
   */
  @Override
  public DropDownOptions getDropDownOptions( String pName ) {
    if ( pName.equals( instanceId + "_ViewConfig" ) ) {
      return new ViewConfigDropDownOptions( this, pName );
    } else {
      return super.getDropDownOptions( pName );
    }
  }
  

  @Override
  public LocalizeableObject getDisplayValue( String pField ) {
    
    // For the view config, the link is first resolved with checkDocument and then fetched if
    // needed, ignoring failures. A config marked Default is shown with the
    // "Value.CalendarViewMode" string and its Name. Any other config falls through to the default
    // display.
    if ( pField.equals( instanceId + "_ViewConfig" ) ) {
      
      DocumentLink docLink = getDocument().documentLinkValue( pField );
      if ( docLink != null ) {
        
        Document doc = docLink.checkDocument();
        if ( doc == null ) {
          try {
            doc = application.getDocument( docLink );
          } catch ( Exception ex ) {
            // Ignore
          }
        }
        
        if ( doc != null ) {
          
          if ( doc.booleanValue( "Default" ) ) {
            return new LocalizedString( "Value.CalendarViewMode", doc.stringValue( "Name" ) );
          }
          
        }
        
      }
      
    }
    
    // The text after "_Entries_" is the employee Value's string form written by loadEntries. It is
    // turned back into a link, and that employee's caption is returned untranslated.
    String prefix = instanceId + "_Entries_";
    if ( pField.startsWith( prefix ) ) {
      Value vLink = new Value( pField.substring( prefix.length() ) );
      return Loc.untranslated( application.getCaption( vLink.documentLinkValue(), false ) );
    }
    
    return super.getDisplayValue( pField );
    
  }

  
  /**
   * Every field reports not dirty, whatever its value.
   */
  @Override
  public boolean isDirty( String pField ) {
    return false;
  }
  
}
