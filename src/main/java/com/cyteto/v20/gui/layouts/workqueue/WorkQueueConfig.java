package com.cyteto.v20.gui.layouts.workqueue;

import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.gui.gui5.Gui5Ref;
import com.cyteto.v20.locale.LocalizeableObject;

import java.util.ArrayList;
import java.util.List;

/**
 * What a WorkQueueView shows: its levels from the top down, the query offered first for the top
 * level, and the column configuration of the lists.
 */
public class WorkQueueConfig {

  private final Gui5Ref ref;
  private final LocalizeableObject displayName;
  private final Query defaultQuery;
  private final String columnConfig;
  private final List<WorkQueueLevel> levels = new ArrayList<WorkQueueLevel>();


  /**
   * @param ref          the ref of the view
   * @param displayName  the caption of the view; null to keep the view's own
   * @param defaultQuery offered besides the stored queries; may be null
   * @param columnConfig the "ColumnConfig" of the lists; null for the default columns
   */
  public WorkQueueConfig( Gui5Ref ref, LocalizeableObject displayName, Query defaultQuery,
      String columnConfig ) {
    this.ref = ref;
    this.displayName = displayName;
    this.defaultQuery = defaultQuery;
    this.columnConfig = columnConfig;
  }


  /**
   * Appends a level below the ones added before.
   */
  public void add( WorkQueueLevel level ) {
    levels.add( level );
  }


  public WorkQueueLevel get( int index ) {
    return levels.get( index );
  }


  public int getLevelCount() {
    return levels.size();
  }


  public Gui5Ref getRef() {
    return ref;
  }


  public LocalizeableObject getDisplayName() {
    return displayName;
  }


  public Query getDefaultQuery() {
    return defaultQuery;
  }


  public String getColumnConfig() {
    return columnConfig;
  }

}
