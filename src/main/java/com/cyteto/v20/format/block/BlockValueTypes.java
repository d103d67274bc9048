package com.cyteto.v20.format.block;

/**
 * Kinds of content of a numbered block field, as ViewBasedBlock interprets them. The names are
 * stored in the Type fields of a block definition.
 */
public enum BlockValueTypes {

    text,
    image,
    pagenumber,
    creator,
    date,
    datetime;

}
