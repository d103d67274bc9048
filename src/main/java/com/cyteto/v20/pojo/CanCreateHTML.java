package com.cyteto.v20.pojo;

import java.io.IOException;
import java.io.Writer;

/**
 * An object that writes its own HTML page.
 */
public interface CanCreateHTML {


    void createHtml( Writer writer ) throws IOException;


}
