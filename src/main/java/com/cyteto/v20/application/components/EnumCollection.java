package com.cyteto.v20.application.components;

import com.cyteto.v20.application.ServerCollectionManager;
import com.cyteto.v20.application.components.impl.ReloadableCollection;
import com.cyteto.v20.document.Value;

/**
 * A server collection holding the names of all constants of an enum type, in declaration order.
 * Its default name is the simple name of the enum type.
 */
public class EnumCollection extends ReloadableCollection implements RegisteredCollection {

  private static final long serialVersionUID = 1L;

  private final Class<? extends Enum<?>> enumType;


  public EnumCollection( ServerCollectionManager serverCollectionManager, Class<? extends Enum<?>> enumType ) {
    this.enumType = enumType;
    reload();
  }


  @Override
  public String getCollectionName() {
    return enumType.getSimpleName();
  }


  @Override
  public void reload() {
    clear();
    for ( Enum<?> constant : enumType.getEnumConstants() ) {
      add( new Value( constant.name() ) );
    }
  }

}
