package com.cyteto.v20.util.lang;

public class Sizeof {


	/**
	 * Estimates the average heap bytes per object by building 100000 instances and comparing used
	 * heap before and after, with forced GC around both measurements. The factory must return a
	 * new instance on every call; reusing one object gives a delta near zero. The result is
	 * approximate, rounded to whole bytes.
	 */
	public static int sizeof( ObjectFactory factory ) {

		Runtime runtime = Runtime.getRuntime();

		// run the GC to clean up before starting
        runGC( runtime );

        // and get our 'before' heap usage
        long heap1 = usedMemory( runtime );

        // setup the 'after' heap variable
        long heap2 = 0;

        // Create an object array big enough so that it allocates some space
        final int nrObjects = 100000;
        // The array is allocated before the 'before' measurement in the i == -1 round, so its own
        // size appears in both readings and cancels out.
        Object[] objects = new Object[nrObjects];

        // it will be this type of object we will
        // calculate the approximate size of.
        Object object = null;

        // now create the objects
        for ( int i = -1; i < nrObjects; ++i ) {

            // for the first loop, i equals -1 not 0.
            // Create a throwaway object first, so that any
            // static overhead related to the first
            // object is discounted.
            object = null;

            // create the object to be sized
            object = factory.create();

            // the first time round make the 'before'
            // measurement. This is so that any 'static'
            // overhead from the test itself is removed.
            if ( i < 0 ) {

                // null the test object
                object = null;

                // run GC
                runGC( runtime );

                // and store the 'before' size
                heap1 = usedMemory( runtime );

            } else {
                // after the first loop, add the created
                // objects to the array.
                objects[i] = object;
            }
        }

        // null the test object
        object = null;

        // run gc
        runGC( runtime );

        // get our 'after' heap size
        heap2 = usedMemory( runtime );

        // divide the delta (the combined size of all objects in the array)
		// by the number of objects
		int size = Math.round( (heap2 - heap1) / (float) nrObjects );

        // print out our 'before' heap size
        System.out.println( "'before' heap: " + heap1 + ", 'after' heap: " + heap2 );

        // print out the delta between the 'before' and 'after' heap sizes
        System.out.println( "heap delta: " + (heap2 - heap1) + ", {" + objects[0].getClass() + "} size = " + size + " bytes" );

        // clear the objects array
		for ( int i = 0; i < nrObjects; ++i ) {
			objects[i] = null;
		}

        // null our object array
		objects = null;

        return size;
    }


	private static void runGC( Runtime runtime ) {
        // Four rounds, because a single settled round may still leave collectable objects.
        for ( int r = 0; r < 4; ++r ) {
			_runGC( runtime );
		}
    }


    private static void _runGC( Runtime runtime ) {

        long usedMem1 = usedMemory( runtime );
        // Starting at Long.MAX_VALUE makes sure the loop runs gc at least once.
        long usedMem2 = Long.MAX_VALUE;
        int i = 0;

        // Repeats until used memory stops shrinking, with at most 500 attempts.
        while ( ( usedMem1 < usedMem2 ) && ( i < 500 ) ) {
            runtime.gc();
            Thread.yield();
            usedMem2 = usedMem1;
            usedMem1 = usedMemory( runtime );
			++i;
		}
    }


    /**
     * Counts only the heap reserved so far, not up to the maximum.
     */
    private static long usedMemory( Runtime runtime ) {
        return runtime.totalMemory() - runtime.freeMemory();
    }


}
