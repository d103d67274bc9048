/*
 * A Gui5Ref whose second constructor argument is a fresh number from one shared static
 * SimpleIdGenerator, with entity "UID" by default; isUIDRef returns true.
 */
package com.cyteto.v20.gui.gui5;

import com.cyteto.v20.util.SimpleIdGenerator;

public class UidRef extends Gui5Ref {
  
  public UidRef() {
    super("UID", id.newId() + "");
  }

  public UidRef(String entity) {
    super(entity, id.newId() + "");
  }
  
  @Override
  public boolean isUIDRef() {
    return true;
  }
  
  private static SimpleIdGenerator id = new SimpleIdGenerator();

}
