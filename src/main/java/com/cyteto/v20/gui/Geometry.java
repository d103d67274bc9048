/*
 * Immutable rectangle with an integer width and height, placed at an integer x,y. Grids use it as
 * a cell's position and size. Every operation that moves, resizes, scales or combines returns a
 * new instance. Geometries parse from and print to the form WxH+X+Y, where each offset carries its
 * own sign. They sort by row and then by column through compareTo, and they can be merged into a
 * bounding box or tested for overlap.
 */
package com.cyteto.v20.gui;

public class Geometry implements Comparable<Geometry> {

    /**
     * Step kinds taken by move(Move); NONE leaves the position unchanged.
     */
    public enum Move {
        NONE,
        NEXT, // Next in the row
        NEWLINE, // CR + LF
    }

    // dimension
    private final int w;
    private final int h;

    // location
    private final int x;
    private final int y;


    /**
     * Create a default geometry. This is a 1x1 cell at 0,0
     */
    public Geometry() {
        this( 1, 1, 0, 0 );
    }


    /**
     * Create a geometry
     *
     * @param w width
     * @param h height
     * @param x x-coordinate (left)
     * @param y y-coordinate (top)
     */
    public Geometry( int w, int h, int x, int y ) {
        this.w = w;
        this.h = h;

        this.x = x;
        this.y = y;

        // The check runs after the fields are set: a negative width or height is rejected, while
        // zero is allowed.
        if ( w < 0 || h < 0 ) {
            throw new ArrayIndexOutOfBoundsException(
                    "Negative values for w or h are not allowed. Your values w=" + w + " h=" + h );
        }
    }


    /**
     * Create a new geometry, based on an existing one.
     * x and y values are added
     *
     * @param origin Origin for origin relative coordinates
     * @param w      width
     * @param h      height
     * @param x      x-coordinate (left)
     * @param y      y-coordinate (top)
     */
    public Geometry( Geometry origin, int w, int h, int x, int y ) {
        // The origin shifts only the position and the size is used as given; e.g. origin 5,2 with
        // x=1, y=3 gives position 6,5.
        this( w, h, origin.x + x, origin.y + y );
    }


    /**
     * Copy constructor
     */
    public Geometry( Geometry geometry ) {
        this( geometry.w, geometry.h, geometry.x, geometry.y );
    }


    /**
     * Create an <b>absolute</b> geometry
     */
    public Geometry( Geometry origin, Geometry geometry ) {
        // The second geometry's x,y are read as relative to origin, so the result sits at their
        // sum.
        this( origin, geometry.w, geometry.h, geometry.x, geometry.y );
    }


    /**
     * <b>Absolute</b> geometry from String
     *
     * @param in Geometry in the format <width>x<height>+<x-pos>+<y-pos> (e.g. 100x200+10+100, 4x4-0-0)
     */
    public Geometry( String in ) {
        // A null origin makes the parsed offsets start from 0,0.
        this( null, in );
    }


    /**
     * Create a new geometry, based on an existing one.
     *
     * @param in Geometry as a string in the format <width>x<height>+<x-pos>+<y-pos> (e.g. 100x200+10+100, 4x4-0-0)
     */
    public Geometry( Geometry origin, String in ) {
        final int ox;
        final int oy;

        if ( origin != null ) {
            ox = origin.x;
            oy = origin.y;
        } else {
            ox = 0;
            oy = 0;
        }

        // Parsed offsets are added to or subtracted from the origin position, depending on their
        // sign characters.
        int x = ox;
        int y = oy;

        int times = in.indexOf( 'x' );
        int firstPlus = in.indexOf( '+' );
        int secondPlus = in.lastIndexOf( '+' );
        int firstMinus = in.indexOf( '-' );
        int secondMinus = in.lastIndexOf( '-' );

        int endx = -1;
        int endy = -1;

        boolean xPositive = true;
        boolean yPositive = true;


        // Two '+' signs mean both offsets are positive; in 100x200+10+100, endx is the first '+'
        // and endy the second.
        if ( firstPlus != -1 && secondPlus != -1 && firstPlus != secondPlus ) {
            endx = firstPlus;
            endy = secondPlus;
            xPositive = true;
            yPositive = true;

        } else if ( firstMinus != -1 && secondMinus != -1 && firstMinus != secondMinus ) {
            // Two '-' signs mean both offsets are subtracted, so 4x4-0-0 lands exactly on the
            // origin.
            endx = firstMinus;
            endy = secondMinus;
            xPositive = false;
            yPositive = false;

        } else if ( firstPlus != -1 && firstMinus != -1 && firstPlus < firstMinus ) {
            // One of each with '+' first: 10x20+3-4 puts endx at '+' and endy at '-', giving x=+3,
            // y=-4.
            endx = firstPlus;
            endy = secondMinus;
            xPositive = true;
            yPositive = false;

        } else if ( firstMinus != -1 && firstPlus != -1 && firstMinus < firstPlus ) {
            // One of each with '-' first: 2x2-3+4 gives x=-3, y=+4, the form toString prints for a
            // negative x.
            endx = firstMinus;
            endy = secondPlus;
            xPositive = false;
            yPositive = true;

        } else {
            // Fewer than two sign characters, as in 10x20+3, cannot supply both offsets.
            throw new NumberFormatException(
                    in + " is not a correct geometry format: " + "WxH+X+Y (also WxH-X-Y ...)" );
        }

        // Every parse failure becomes the same NumberFormatException, including a missing 'x',
        // whose index of -1 makes substring fail.
        try {
            if ( xPositive ) {
                x += Integer.parseInt( in.substring( endx + 1, endy ) );
            } else {
                x -= Integer.parseInt( in.substring( endx + 1, endy ) );
            }

            if ( yPositive ) {
                y += Integer.parseInt( in.substring( endy + 1 ) );
            } else {
                y -= Integer.parseInt( in.substring( endy + 1 ) );
            }

            // Width runs up to 'x', and height runs from 'x' to the first offset sign.
            this.w = Integer.parseInt( in.substring( 0, times ) );
            this.h = Integer.parseInt( in.substring( times + 1, endx ) );

            this.x = x;
            this.y = y;
        } catch ( Exception e ) {
            throw new NumberFormatException(
                    in + " is not a correct geometry format: " + "WxH+X+Y (also WxH-X-Y ...)" );
        }

        if ( w < 0 || h < 0 ) {
            throw new ArrayIndexOutOfBoundsException(
                    "Negative values for w or h are not allowed. Your values w=" + w + " h=" + h );
        }
    }


    public int getW() {
        return w;
    }


    public int getH() {
        return h;
    }


    public int getX() {
        return x;
    }


    public int getY() {
        return y;
    }


    /**
     * Same size, new location.
     */
    public Geometry move( int x, int y ) {
        // Offsets are relative to the current position, unlike moveTo.
        return new Geometry( w, h, this.x + x, this.y + y );
    }


    /**
     * Same size, new location
     */
    public Geometry move( Move... moves ) {
        // Moves apply left to right, each to the previous result; with no moves, this same
        // instance is returned.
        Geometry g = this;
        for ( Move move : moves ) {
            g = g.move( move );
        }
        return g;
    }


    public Geometry move( Move move ) {
        if ( move == Move.NEXT ) {
            // NEXT steps one unit to the right, not one width; next() steps by the width.
            return move( 1, 0 );
        } else if ( move == Move.NEWLINE ) {
            return newLine();
        } else {
            // NONE, and also a null move, yields an equal copy in the same place.
            return move( 0, 0 );
        }
    }


    /**
     * Same size, new location.
     */
    public Geometry moveTo( int x, int y ) {
        return new Geometry( w, h, x, y );
    }


    /**
     * Carriage return
     */
    public Geometry cr() {
        // The column resets to 0 itself, not to any origin.
        return new Geometry( w, h, 0, y );
    }


    /**
     * Line feed
     */
    public Geometry lf() {
        // Steps down by this geometry's own height, so rows of equal height stack without gaps.
        return new Geometry( w, h, x, y + h );
    }


    /**
     * Line feed AND carriage return
     */
    public Geometry newLine() {
        // E.g. 2x3+5+4 becomes 2x3+0+7.
        return cr().lf();
    }


    /**
     * Same location, new size
     */
    public Geometry scale( int x, int y ) {
        return new Geometry( w * x, h * y, this.x, this.y );
    }


    /**
     * Same location, new size
     */
    public Geometry resize( int w, int h ) {
        return new Geometry( w, h, x, y );
    }


    /**
     * Apply something like a mathematical function
     */
    public Geometry map( int xFactor, int yFactor, int xShift, int yShift ) {
        // E.g. 2x1+3+4 with factors 10,20 and shifts 1,2 gives 20x20+31+82.
        return new Geometry( w * xFactor, h * yFactor, xShift + x * xFactor, yShift + y * yFactor );
    }


    public String toString() {
        // Prints the form the String constructor parses, choosing the sign for each offset; e.g.
        // x=-3, y=4 prints 2x2-3+4, which parses back to the same values.
        StringBuffer result = new StringBuffer();

        result.append( w + "x" + h );
        result.append( x >= 0 ? '+' : '-' );
        result.append( "" + Math.abs( x ) );
        result.append( y >= 0 ? '+' : '-' );
        result.append( "" + Math.abs( y ) );

        return result.toString();
    }


    public boolean equals( Object obj ) {
        Geometry geometry = (Geometry) obj;
        return x == geometry.getX() && y == geometry.getY() && w == geometry.getW() && h == geometry.getH();
    }


    @Override
    public int hashCode() {
        // The hash comes from the printed form, which encodes the same four values equals
        // compares, so equal geometries hash alike.
        return toString().hashCode();
    }


    public Geometry next() {
        // Neighbour one full width to the right; prev() is the mirror step to the left.
        return move( w, 0 );
    }


    public Geometry prev() {
        return move( -w, 0 );
    }


    /**
     * Add two geometries. The result is the smallest common superset geometry
     */
    public Geometry add( Geometry geometry ) {
        // Bounding box of both: 2x2+0+0 and 1x1+3+1 give 4x2+0+0.
        int minx = Math.min( x, geometry.x );
        int miny = y < geometry.y ? y : geometry.y;
        int maxx = Math.max( x + w, geometry.x + geometry.w );
        int maxy = Math.max( y + h, geometry.y + geometry.h );

        return new Geometry( maxx - minx, maxy - miny, minx, miny );
    }


    @Override
    public int compareTo( Geometry geometry ) {
        // Orders by y and then x only; width and height are ignored, so two geometries at the same
        // position compare as 0, and a sorted map treats them as one key.
        if ( y != geometry.getY() ) {
            return y - geometry.getY();
        } else {
            return x - geometry.getX();
        }
    }


    public boolean overlaps( int x, int y ) {
        // Both ends are inclusive, so a geometry with zero width or height covers no point.
        return x >= this.x && x <= this.x + w - 1 && y >= this.y && y <= this.y + h - 1;
    }


    /**
     * Are the two cells overlapping?
     */
    public boolean overlaps( Geometry geometry ) {
        // Tests each corner of each rectangle against the other rectangle.
        return geometry.overlaps( x, y )
               || geometry.overlaps( x + w - 1, y )
               || geometry.overlaps( x, y + h - 1 )
               || geometry.overlaps( x + w - 1, y + h - 1 )
               ||

               overlaps( geometry.getX(), geometry.getY() )
               || overlaps( geometry.getX() + geometry.getW() - 1, geometry.getY() )
               || overlaps( geometry.getX(), geometry.getY() + geometry.getH() - 1 )
               || overlaps( geometry.getX() + geometry.getW() - 1, geometry.getY() + geometry.getH() - 1 );
    }


    public Geometry home() {
        return moveTo( 0, 0 );
    }


    public static String errorMessage( String geometry ) {
        // Builds a message that quotes the input next to the expected WxH+X+Y syntax.
        return "Error parsing geometry: '" + geometry + "'. Syntax is: WxH+X+Y ";
    }
}
