package com.cyteto.v20.infomarket.base;

import com.cyteto.v20.infomarket.SoftLink;

import java.util.Comparator;

/**
 * Decides how strongly the InfoMarket remembers its soft links: the strongest come first.
 */
public interface MemoryModel extends Comparator<SoftLink> {

}
