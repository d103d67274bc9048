package com.cyteto.v20.pojo;

import java.util.Collection;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * An object that creates its own XML form: elements owned by the given document, not yet
 * attached to it.
 */
public interface CanCreateXML {


    Collection<Element> createXml( Document document );


}
