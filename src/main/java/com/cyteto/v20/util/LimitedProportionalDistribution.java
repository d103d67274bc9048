package com.cyteto.v20.util;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * Distributes a quantity among a number of buckets proportionally to their
 * shares, such that each bucket has an upper limit. In addition to the upper
 * level - described by #addBucket() - this class also allows to define minimum
 * levels for each bucket. Buckets which cannot reach their minimum level are
 * excluded and end up with a level of 0. The result contains an entry for
 * every bucket, including the excluded ones.
 */
public class LimitedProportionalDistribution
   extends ProportionalDistribution {

   private Map<Object, Double> sizes = new HashMap<>();
   private Map<Object, Double> mins = new HashMap<>();
   private int maxResultSize;

   /**
    * This method cannot be used, as we need minimum and maximum sizes
    * for each bucket;)
    */
   @Override
   public void addBucket(Object key, double size) {
      // Every bucket needs entries in sizes and mins as well, because distribute() unboxes both
      // for every bucket key. A bucket added with only a share would fail there, so this overload
      // is blocked.
      throw new RuntimeException(
         "Cannot use addBucket(Object,double) in class LimitedProportionalDistribution");
   }

   /**
    * Adds a bucket, and defines the upper fill size for the bucket.
    */
   public void addBucket(Object key, double share, double size) {
      // The share goes into the inherited buckets map, and the limit and minimum go into sizes and
      // mins under the same key. All three maps must always hold the same keys.
      buckets.put(key, share);
      sizes.put(key, size);
      // A minimum of 0 can never be underrun, so this bucket is never excluded for missing its
      // minimum.
      mins.put(key, 0.0);
   }

   /**
    * Adds a bucket, and defines upper as well as minimum fill size for
    * the bucket.
    */
   public void addBucket(Object key, double share, double size, double min) {
      buckets.put(key, share);
      sizes.put(key, size);
      mins.put(key, min);
   }

   /**
    * Distributes the quantity.
    */
   @Override
   public void distribute(double total) {
      result = new HashMap<>();
      overflow = total;

      int unsatisfiedBuckets = buckets.size();
      boolean maxMinsOk = false;
      Set<Object> maxMinExcluded = new HashSet<>();
      for (Object key : buckets.keySet()) {
         result.put(key, 0.0);
      }

      while (!maxMinsOk) {
         // Each pass hands out the current overflow in proportion to the shares of the buckets
         // that still have space. Whatever exceeds a bucket's space goes back into overflow for
         // the next pass. Example: total 10, A (share 1, size 2) and B (share 1, size 100). Pass 1
         // offers 5 each, A is capped at 2 and 3 flows back, then pass 2 gives B those 3, so B
         // ends at 8.
         while ((overflow > 0) && (unsatisfiedBuckets > 0)) {
            double currentOverflow = overflow;
            overflow = 0.0;
            double sum = 0;
            Iterator i = buckets.keySet().iterator();
            while (i.hasNext()) {
               Object key = i.next();
               if (!maxMinExcluded.contains(key)) {
                  double share = buckets.get(key);
                  double size = sizes.get(key);
                  Double d = result.get(key);
                  double level = (d == null) ? 0.0 : d;
                  double space = size - level;
                  if (space > 0) {
                     // Only buckets with space count towards sum, so full buckets don't dilute the
                     // shares of the others.
                     sum += share;
                  }
               }
            }

            unsatisfiedBuckets = 0;
            i = buckets.keySet().iterator();
            while (i.hasNext()) {
               Object key = i.next();
               if (!maxMinExcluded.contains(key)) {
                  double share = buckets.get(key);
                  double size = sizes.get(key);
                  Double d = result.get(key);
                  double level = (d == null) ? 0.0 : d;
                  double space = size - level;
                  if (space > 0) {
                     double add = (share / sum) * currentOverflow;
                     if (add > space) {
                        overflow += add - space;
                        add = space;
                     }

                     result.put(key, level + add);
                     if ((level + add) < size) {
                        unsatisfiedBuckets++;
                     }
                  }
               }
            }
         }

         // find the bucket with the largest underrun.
         double maxUnderrun = 0.0;
         // Only the single worst underrun is excluded per round. Its level is returned to overflow
         // and redistributed first, which may lift other buckets above their minimums.
         Object maxUnderrunKey = null;
         maxMinsOk = true;
         Iterator i = buckets.keySet().iterator();
         while (i.hasNext()) {
            Object key = i.next();
            if (!maxMinExcluded.contains(key)) {

               Double d = result.get(key);
               double level = (d == null) ? 0.0 : d;
               double min = mins.get(key);
               double underrun = min - level;
               if (underrun > maxUnderrun) {
                  maxUnderrun = underrun;
                  maxUnderrunKey = key;
                  maxMinsOk = false;
               }
            }
         }

         // if we found an underrun, exclude the bucket and give its
         // level back to the overflow
         if (maxUnderrun > 0.0) {
            double size = sizes.get(maxUnderrunKey);
            Double d = result.get(maxUnderrunKey);
            double level = (d == null) ? 0.0 : d;
            if (level < size) {
               // Only a bucket that was not yet full was counted as unsatisfied.
               unsatisfiedBuckets--;
            }
            maxMinExcluded.add(maxUnderrunKey);
            overflow += level;
            // Excluded buckets keep an entry with level 0 in result.
            result.put(maxUnderrunKey, 0.0);
         }

         if (maxMinsOk) {

            // if we are here, then the distribution algorithm might have
            // sorted out some buckets, but the others are fine. Reduce
            // the result to at most maxResultSize entries, keep the largest
            // ones.
            
            SortedMap<Comparable, Object> sortedByLevel = new TreeMap<>();
            int resultSize = 0;
            Iterator i2 = result.keySet().iterator();
            while (i2.hasNext()) {
               Object key = i2.next();
               Double d = result.get(key);
               double level = (d == null) ? 0.0 : d;
               Double share = buckets.get(key);

               if (level > 0.0) {
                  resultSize++;
                  Comparable sortKey =
                     new SimpleCompoundComparable(share, Integer.valueOf(sortedByLevel.size()));
                  sortedByLevel.put(sortKey, key);
               }
            }

            Iterator i3 = sortedByLevel.values().iterator();
            while ((maxResultSize > 0) && (resultSize > maxResultSize)
               && i3.hasNext()) {
               // Clearing maxMinsOk makes the outer loop redistribute the freed levels among the
               // remaining buckets. The size limit is then checked again.
               maxMinsOk = false;
               Object key = i3.next();
               double size = sizes.get(key);
               Double d = result.get(key);
               double level = (d == null) ? 0.0 : d;
               if (level < size) {
                  unsatisfiedBuckets--;
               }
               maxMinExcluded.add(key);
               overflow += level;
               result.put(key, 0.0);
               resultSize--;
            }
         }
      }
   }

   public int getMaxResultSize() {
      return maxResultSize;
   }

   /**
    * If this is set to any value > 0, the #distribute() will reduce
    * the result such that there are no more than #getMaxResultSize() buckets
    * left.
    * 
    * Buckets with larger shares are prefered.
    * 
    * @param maxResultSize the maximum number of filled buckets, 0 for no limit
    */
   public void setMaxResultSize(int maxResultSize) {
      this.maxResultSize = maxResultSize;
   }

}
