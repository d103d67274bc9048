package com.cyteto.v20.pojo;

import com.cyteto.v20.ajax.json.JSONEntity;

/**
 * An object that creates its own JSON form; {@link Pojos#createJson(Object)} uses it instead of
 * decomposing the object's fields.
 */
public interface CanCreateJSON {


    JSONEntity createJSON();


}
