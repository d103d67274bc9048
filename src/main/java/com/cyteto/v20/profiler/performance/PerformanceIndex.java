/*
 * Combines Meter scores into one weighted average, cached until the next meter is added.
 */
package com.cyteto.v20.profiler.performance;

import java.util.ArrayList;
import java.util.List;

public class PerformanceIndex {

	private List<Meter> meters = new ArrayList<>();

	private Float index;


	public void addResult( Meter meter ) {

		meters.add( meter );
		index = null;
	}


	public float getIndex() {

		if( index == null ) {

			final float totalWeight = meters.stream().map( Meter::getWeight ).reduce( 0, Integer::sum );

			final float totalIndex = meters.stream()
					.map( meter -> {

						final float index = meter.getIndex();
						// Float division turns weights into fractions: indices 2000 and 1000 with
						// weights 1 and 3 give 2000*0.25 + 1000*0.75 = 1250.
						final float weight = meter.getWeight() / totalWeight;
						return index * weight;
					} )
					.reduce( 0.0f, Float::sum );

			this.index = totalIndex;
		}
		return index;
	}

}
