package com.cyteto.v20.report.brd;

import com.thoughtworks.xstream.annotations.XStreamAlias;

/**
 * The first object of a BRD file: how many documents the report was made of.
 */
@XStreamAlias("Header")
public class BrdHeader {

    @XStreamAlias("Documents")
    private int documentCount;

    public BrdHeader( int documentCount ) {
        this.documentCount = documentCount;
    }

}
