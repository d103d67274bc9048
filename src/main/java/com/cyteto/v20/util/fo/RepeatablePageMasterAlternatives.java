/*
 * Holds conditional page master references; the list is implicit, so each reference is written
 * directly inside the element.
 */
package com.cyteto.v20.util.fo;

import com.thoughtworks.xstream.annotations.XStreamImplicit;

import java.util.ArrayList;
import java.util.List;

public class RepeatablePageMasterAlternatives {

    @XStreamImplicit
    List<ConditionalPageMasterReference> references = new ArrayList<>();

}
