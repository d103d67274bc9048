/*
 * Counts info nodes per owner and per category while a query's results are iterated, and serves
 * the totals as ranked lists. Each document is wrapped in a DocumentBasedInfoNode only to read its
 * owner and category. Each count lives in a plain map, while a reverse-ordered sorted map keyed by
 * count and value gives the ranking. The two must change together, because the sorted key is
 * rebuilt from the stored count to find and replace the old entry.
 */
package com.cyteto.v20.infomarket.persistence;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.datastore.QueryResultIterator;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.infomarket.DetailedStatistics;
import com.cyteto.v20.infomarket.InfoNode;
import com.cyteto.v20.util.CompoundComparable;
import com.cyteto.v20.util.SimpleCompoundComparable;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

public class DetailedStatisticsImpl extends QueryResultIterator implements DetailedStatistics {
  
  private SortedMap<CompoundComparable,Integer> users = new TreeMap<>( Collections.reverseOrder() );  
  private Map<Integer,Integer> userCounts = new HashMap<>();  
  
  private SortedMap<CompoundComparable,String> categories = new TreeMap<>( Collections.reverseOrder() ); 
  private Map<String,Integer> categoryCounts = new HashMap<>();  
  
  
  
  public DetailedStatisticsImpl( Application application, Query query ) {
    super( application, query );
  }


  

  @Override
  public boolean iterateImpl( Document document ) {
    InfoNode node = new DocumentBasedInfoNode( document, null, false );
    Integer ownerId = node.getOwnerId();
    String category = node.getCategory();

    // user count
    Integer count = userCounts.get( ownerId );
    if (count == null) {
      count = 1;
      CompoundComparable key = new SimpleCompoundComparable( count, ownerId );
      users.put( key, ownerId );
    } else {
      CompoundComparable key = new SimpleCompoundComparable( count, ownerId );
      users.remove( key );
      ++count;
      key = new SimpleCompoundComparable( count, ownerId );
      users.put( key, ownerId );
    }
    userCounts.put( ownerId, count );
    
    // category count
    count = categoryCounts.get( category );
    if (count == null) {
      count = 1;
      CompoundComparable key = new SimpleCompoundComparable( count, category );
      categories.put( key, category );
    } else {
      CompoundComparable key = new SimpleCompoundComparable( count, category );
      categories.remove( key );
      ++count;
      key = new SimpleCompoundComparable( count, category );
      categories.put( key, category );
    }
    categoryCounts.put( category, count );
    
    return true;
  }




  @Override
  public Collection<Integer> getUserTopList() {
    // Values come out in the reverse map's key order, highest count first, and the returned
    // collection is a live view of the map.
    return users.values();
  }




  @Override
  public int getNodeCountForUser( Integer userId ) {
    Integer count = userCounts.get( userId );
    // Owners never seen during iteration count as zero.
    if (count == null)
      return 0;
    return count;
  }




  @Override
  public Collection<String> getCategoryTopList() {
    return categories.values();
  }




  @Override
  public int getNodeCountForCategory( String category ) {
    Integer count = categoryCounts.get( category );
    if (count == null)
      return 0;
    return count;
  }




}
