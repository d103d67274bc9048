/*
 * Sparse grid that maps rectangular Geometry cells to values and finds the cell covering any unit
 * coordinate. A sorted map holds each Geometry with its value in row-then-column order. A second
 * map records, for every unit a geometry covers, which geometry covers it; put, remove and clear
 * update both maps. Bounds and size are computed lazily over all stored geometries and cached
 * until a change nulls them.
 */
package com.cyteto.v20.gui;

import com.cyteto.v20.util.CollectionUtils;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

public class Grid<T> {

    /**
     * Ordered by Geometry.compareTo, so keys that share a position replace each other whatever
     * their size.
     */
    private SortedMap<Geometry, T> cells;

    /**
     * Cached bounds and size; null means they have not been computed since the last change.
     */
    private Integer minX;

    private Integer maxX;

    private Integer minY;

    private Integer maxY;

    private Integer width;

    private Integer height;

    /**
     * Keys are unit positions written as "<x>x<y>", e.g. "3x4"; each value is the geometry
     * covering that unit.
     */
    private Map<String, Geometry> overlaps;


    public Grid() {
        this( false );
    }


    /**
     * With synced set, both maps are wrapped in the synchronized views from Collections.
     */
    public Grid( boolean synced ) {
        if ( synced ) {
            this.cells = Collections.synchronizedSortedMap( new TreeMap<>() );
            this.overlaps = Collections.synchronizedMap( new HashMap<>() );
        } else {
            this.cells = new TreeMap<Geometry, T>();
            this.overlaps = new HashMap<>();
        }
    }


    public void put( Geometry geometry, T data ) {

        if ( geometry == null ) {
            throw new NullPointerException( "Geometry may not be null" );
        }

        // Remove overlapping geometry
        {
            int y0 = geometry.getY();
            int x0 = geometry.getX();

            // Every stored geometry that touches any unit of the new one is removed whole, not
            // just in the overlapping units; e.g. putting 1x1+1+0 over a stored 3x1+0+0 deletes
            // the 3x1 entirely.
            for ( int y1 = 0; y1 < geometry.getH(); y1++ ) {
                for ( int x1 = 0; x1 < geometry.getW(); x1++ ) {
                    remove( x0 + x1, y0 + y1 );
                }
            }

            invalidateSize();
        }


        // A geometry with zero width or height is stored here but gets no unit entries below, so
        // get(x,y) never finds it.
        cells.put( geometry, data );

        {
            int y0 = geometry.getY();
            int x0 = geometry.getX();

            for ( int y1 = 0; y1 < geometry.getH(); y1++ ) {
                for ( int x1 = 0; x1 < geometry.getW(); x1++ ) {
                    overlaps.put( x0 + x1 + "x" + ( y0 + y1 ), geometry );
                }
            }
        }
    }


    public Geometry getKey( int x, int y ) {
        // Returns null when no stored geometry covers the unit.
        return overlaps.get( x + "x" + y );
    }


    public T get( int x, int y ) {
        Geometry geometry = getKey( x, y );
        if ( geometry == null ) {
            return null;
        } else {
            return cells.get( geometry );
        }
    }


    /**
     * The map matches keys through compareTo, so only the position decides the match.
     */
    public T get( Geometry geometry ) {
        return cells.get( geometry );
    }


    public Set<Geometry> getOverlap( Geometry geometry ) {
        // Collects each distinct stored geometry that covers at least one unit of the given area;
        // the set is empty if there are none.
        HashSet<Geometry> result = new HashSet<Geometry>();

        int y0 = geometry.getY();
        int x0 = geometry.getX();

        for ( int y1 = 0; y1 < geometry.getH(); y1++ ) {
            for ( int x1 = 0; x1 < geometry.getW(); x1++ ) {
                Geometry overlap = getKey( x0 + x1, y0 + y1 );
                if ( overlap != null ) {
                    result.add( overlap );
                }
            }
        }

        return result;
    }


    public T remove( Geometry geometry ) {
        invalidateSize();

        {
            int y0 = geometry.getY();
            int x0 = geometry.getX();

            for ( int y1 = 0; y1 < geometry.getH(); y1++ ) {
                for ( int x1 = 0; x1 < geometry.getW(); x1++ ) {
                    overlaps.remove( x0 + x1 + "x" + ( y0 + y1 ) );
                }
            }
        }

        // Unit entries for the given area are cleared even when no stored geometry matches it.
        return cells.remove( geometry );
    }


    public T remove( int x, int y ) {
        // Removes the whole geometry covering this unit and returns its value, or null if nothing
        // covers it.
        Geometry geometry = getKey( x, y );
        if ( geometry == null ) {
            return null;
        } else {
            return remove( geometry );
        }
    }


    public List<Geometry> removeAll( T data ) {
        // Cached bounds are dropped before the removal is handed to CollectionUtils.
        invalidateSize();
        return CollectionUtils.removeAll( cells, data );
    }


    public List<Geometry> findAll( T data ) {
        return CollectionUtils.findAll( cells, data );
    }


    public Set<Geometry> keySet() {
        // Returns the backing map's live views.
        return cells.keySet();
    }


    public Set<Map.Entry<Geometry, T>> entrySet() {
        return cells.entrySet();
    }


    public int getMinX() {
        // Computed on demand; on an empty grid the bounds stay null, so 0 is returned.
        if ( minX == null ) {
            calculateSize();
            if ( minX == null ) {
                return 0;
            }
        }
        return minX;
    }


    public int getMaxX() {
        if ( maxX == null ) {
            calculateSize();
            if ( maxX == null ) {
                return 0;
            }
        }
        return maxX;
    }


    public int getMinY() {
        if ( minY == null ) {
            calculateSize();
            if ( minY == null ) {
                return 0;
            }
        }
        return minY;
    }


    public int getMaxY() {
        if ( maxY == null ) {
            calculateSize();
            if ( maxY == null ) {
                return 0;
            }
        }
        return maxY;
    }


    public int getWidth() {
        // An empty grid answers 0 directly.
        if ( cells.size() == 0 ) {
            return 0;
        }
        if ( width == null ) {
            calculateSize();
        }
        return width;
    }


    public int getHeight() {
        if ( cells.size() == 0 ) {
            return 0;
        }
        if ( height == null ) {
            calculateSize();
        }
        return height;
    }


    private void invalidateSize() {
        this.minX = null;
        this.maxX = null;
        this.minY = null;
        this.maxY = null;
        this.width = null;
        this.height = null;
    }


    /**
     * Relies on invalidateSize having nulled every bound first, because values already set are
     * kept and only ever widened.
     */
    private void calculateSize() {
        Integer maxXNoNull = null;
        Integer maxYNoNull = null;

        for ( Geometry g : keySet() ) {

            int w = g.getW();
            int h = g.getH();

            int x1 = g.getX();
            // Maxima are the inclusive last units: 2x3+1+1 gives x1=1, x2=2, y1=1, y2=3; with zero
            // width, x2 stays at x.
            int x2 = g.getX() + w;
            if ( w > 0 ) {
                x2--;
            }
            int y1 = g.getY();
            int y2 = g.getY() + h;
            if ( h > 0 ) {
                y2--;
            }

            if ( minX == null ) {
                minX = x1;
            } else if ( x1 < minX ) {
                minX = x1;
            }

            // The first geometry seeds maxX whatever its width; after that, only a geometry with
            // positive width can raise it.
            if ( maxX == null ) {
                maxX = x2;
            } else if ( w > 0 && x2 > maxX ) {
                maxX = x2;
            }

            if ( minY == null ) {
                minY = y1;
            } else if ( y1 < minY ) {
                minY = y1;
            }

            if ( maxY == null ) {
                maxY = y2;
            } else if ( h > 0 && y2 > maxY ) {
                maxY = y2;
            }

            // Maxima counting only geometries with a non-zero extent
            if ( w > 0 ) {
                if ( maxXNoNull == null ) {
                    maxXNoNull = maxX;
                } else if ( maxX > maxXNoNull ) {
                    maxXNoNull = maxX;
                }
            }
            if ( h > 0 ) {
                if ( maxYNoNull == null ) {
                    maxYNoNull = maxY;
                } else if ( maxY > maxYNoNull ) {
                    maxYNoNull = maxY;
                }
            }
        }

        // Width spans from the smallest x to the largest last unit of a geometry with positive
        // width; 2x3+1+1 alone gives 2-1+1 = 2. If only zero-width geometries are stored, the
        // width is 0.
        if ( maxXNoNull == null || minX == null ) {
            width = 0;
        } else {
            width = maxXNoNull - minX + 1;
        }

        if ( maxYNoNull == null || minY == null ) {
            height = 0;
        } else {
            height = maxYNoNull - minY + 1;
        }
    }


    public void clear() {
        cells.clear();
        overlaps.clear();
        invalidateSize();
    }


    public Collection<T> values() {
        return cells.values();
    }


    public String toString() {
        return cells.toString();
    }
}
