/*
 * Decides whether a portlet may be reloaded. A null portlet may, and so may any portlet when the
 * user's ACL enables the EnablePortletReload credential. Otherwise reload is refused only when the
 * portlet's PortletConfig document exists and its DisablePortletReload value is true.
 */
package com.cyteto.v20.gui.portal2;

import com.cyteto.v20.access.acl.AccessControlList;
import com.cyteto.v20.access.acl.Credential;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.document.Document;

public class PortletReload
{

    public static boolean enabled ( Application application, Document portlet )
    {

        if ( portlet == null )
        {
            return true;
        }

        boolean enablePortletReload = false;

        // Without an application the credential counts as not enabled.
        if ( application != null )
        {

            AccessControlList acl = application.getAcl ();

            Credential credential =
                new Credential ( "EnablePortletReload",
                                 null );

            enablePortletReload =
                acl.enabled ( credential, false );

        }

        boolean result = true;

        if ( !enablePortletReload )
        {

            Document config = portlet.followLinkSilent ( "PortletConfig" );

            // Each step requires the previous one, so a missing config or a missing flag leaves
            // reload allowed.
            boolean isDisabled = ( config != null );

            isDisabled = isDisabled
                && ( config.hasValue ( "DisablePortletReload" ));

            isDisabled = isDisabled
                && ( config.booleanValue ( "DisablePortletReload" ));

            result = !isDisabled;

        }

        return result;

    }

}
