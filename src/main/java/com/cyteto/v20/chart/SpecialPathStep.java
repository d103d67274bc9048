package com.cyteto.v20.chart;

import com.cyteto.v20.document.CollectionDocument;

/**
 * A path step with its own way of finding the documents reached from the input documents,
 * registered with PathStep.register under a name.
 */
public interface SpecialPathStep {

    CollectionDocument doStep( CollectionDocument input, boolean checkAccess );

}
