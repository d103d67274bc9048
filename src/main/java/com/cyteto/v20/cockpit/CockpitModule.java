/*
 * Exposes the Cockpit module through static checks for whether the server has the module and
 * whether the license has the feature, plus a one-time REST setup guard.
 */
package com.cyteto.v20.cockpit;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.Server;
import com.cyteto.v20.application.components.impl.SimpleModule;
import com.cyteto.v20.license.LicenseManager;
import com.cyteto.v20.rest.RestUtils;

public class CockpitModule extends SimpleModule {

    private static final long serialVersionUID = 1L;
    public static String MODULE_NAME = "Cockpit";
    public static String APPLICATION_ID = "Cockpit";
    /**
     * Set to true before the REST call, so later calls to ensureRestability skip it even if that
     * first call throws.
     */
    private static boolean restPropertiesChecked = false;

    public static void ensureRestability() {
        if (!restPropertiesChecked) {
            restPropertiesChecked = true;
            RestUtils.ensureRestability(APPLICATION_ID);
        }
    }

    public static boolean isAvailable() {
        return Server.getServer().hasModule(MODULE_NAME);
    }

    public CockpitModule(Application application, DocumentBasedCockpitConfig config) {
        super(application, config);
    }

    public static boolean hasLicense() {
        return LicenseManager.hasFeature("Cockpit");
    }

}
