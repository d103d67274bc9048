/*
 * Declares the Kanban module as a plain SimpleModule bound to a DocumentBasedKanbanConfig. It also
 * offers a static check that the module is set up for REST access, which runs at most once per
 * class load.
 */
package com.cyteto.v20.kanban;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.components.impl.SimpleModule;
import com.cyteto.v20.rest.RestUtils;

/**
 * Kanban Module
 *
 */
public class KanbanModule
    extends SimpleModule {

    private static final long serialVersionUID = 1L;

    public static final String APPLICATION_ID = "Kanban";
    public static final String MODULE_NAME = APPLICATION_ID;

    /**
     * Static flag shared by the whole class. Once it is set, later ensureRestability calls return
     * at once.
     */
    private static boolean restPropertiesChecked;

    public static void ensureRestability() {
        if( !restPropertiesChecked ) {
            // The flag is set before the RestUtils call, so the check is not attempted again even
            // if that call throws.
            restPropertiesChecked = true;
            RestUtils.ensureRestability( MODULE_NAME );
        }
    };

    public KanbanModule(
                Application application,
                DocumentBasedKanbanConfig config ) {

        super( application, config );

    };

};
