/*
 * Shows the password change dialog, fills its hint text from the login status and the target
 * user's password rules, and handles its OK and CANCEL commands. The target is the application's
 * current user, while a different real user behind it decides whether a one-time password is asked
 * for. OK hands the old and new password and the TOTP check to the password manager, then either
 * shows the reported problems or closes on success. While the password is no longer valid, both
 * CANCEL and requestClose keep the view open, except on logout.
 */
package com.cyteto.v20.access.password.gui;

import com.cyteto.v20.access.User;
import com.cyteto.v20.access.password.LoginStatus;
import com.cyteto.v20.access.password.PasswordManager;
import com.cyteto.v20.access.password.PasswordManagerConfig;
import com.cyteto.v20.access.password.PasswordQuality;
import com.cyteto.v20.access.password.util.PasswordUtils;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ExtendedActionListener;
import com.cyteto.v20.application.components.ApplicationComponent;
import com.cyteto.v20.application.components.InstantiatingComponent;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.gui.RapidView;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.gui5.Gui5Ref;
import com.cyteto.v20.gui.view.LabelComponent;
import com.cyteto.v20.log.MemoryLog;
import com.cyteto.v20.totp.TotpAuthenticator;
import com.cyteto.v20.totp.TotpCheck;

import java.awt.event.ActionEvent;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * View for changing the password, laid out by PasswordView.rav.
 */
public class PasswordView extends View
        implements ExtendedActionListener, ApplicationComponent,
            InstantiatingComponent {


    public static final Gui5Ref REF = new Gui5Ref(PasswordView.class);
    
    private PasswordManager passwordManager;
    
    
    
    
    /**
     * Constructor.
     *
     * @param   application     Application
     * @param   passwordManager Password manager
     */
    public PasswordView(Application application,
            PasswordManager passwordManager) {
        
        this(application, passwordManager, true);
    }
    
    
    
    /**
     * Constructor.
     *
     * @param   application     Application
     * @param   passwordManager Password manager
     * @param   doShow          Show view immediately?
     */    
    public PasswordView(Application application,
            PasswordManager passwordManager,
            boolean doShow) {
    
        super(application, REF);
        
        this.passwordManager = passwordManager;
        
        setActionListener(this);
        setIcon("password");
        
        try {

            User targetUser = application.getUser();
            PasswordManagerConfig targetUserConfig
                    = passwordManager.getConfig(targetUser);
            
            User realUser   = targetUser;
            PasswordManagerConfig realUserConfig = targetUserConfig;
            
            // When the application acts as one user on behalf of another, the real user's config
            // governs TOTP, while the target user's config still supplies the password rules shown
            // below.
            if (application.getRealUser()!=null
                    && !application.getUser().equals(application.getRealUser())) {
                realUser = application.getRealUser();
                realUserConfig = passwordManager.getConfig(realUser);
            }

            boolean checkTotp = false;

            // TOTP is only asked for when the real user has it enabled; the config then picks
            // between the flag for changing one's own password and the flag for changing another
            // user's.
            if (TotpAuthenticator.isEnabled(realUser)) {

                if (realUser.equals(targetUser)) {

                    checkTotp = realUserConfig.getTotpOnPasswordChange();
                }
                else {

                    checkTotp = realUserConfig.getTotpOnPasswordChangeForOtherUser();
                }
            }
            
            // The defines are passed to the RapidView layout, which receives checkTotp only when a
            // one-time password is required.
            Set<String> defines = new HashSet<>();
            
            if (checkTotp) {
                defines.add("checkTotp");
            }
            
            RapidView rapidView
                    = new RapidView(application, this, "PasswordView.rav", defines);
            rapidView.install(this);
            
            String message = "";
            
            if (application.getLoginStatus().getPasswordNoLongerValid()) {
                message
                        = application.getCaption("Password",
                            "Password is no longer valid, please change");
            }
            else if (application.getLoginStatus().getPasswordWillRunOutSoon()) {
                message
                        = application.getCaption("Password",
                            "Password will run out soon, please change");
            }
            
            // The rule list is always appended, so with neither status flag set the message starts
            // with an empty first line. Each line pairs a caption with the target user's minimum,
            // for example the PWMinLength caption followed by ": 8" when the config returns 8.
            message +=
                    "\n" +
                    application.getCaption("Document", "PWMinLength") + ": "
                                + targetUserConfig.getPWMinLength() + "\n" +
                    application.getCaption("Document", "PWMinDigits") + ": "
                                + targetUserConfig.getPWMinDigits() + "\n" +
                    application.getCaption("Document", "PWMinSpace") + ": "
                                + targetUserConfig.getPWMinSpace() + "\n" +
                    application.getCaption("Document", "PWMinSpecialChar") + ": "
                                + targetUserConfig.getPWMinSpecialChar() + "\n" +
                    application.getCaption("Document", "PWMinLowerCase") + ": "
                                + targetUserConfig.getPWMinLowerCase() + "\n" +
                    application.getCaption("Document", "PWMinUpperCase") + ": "
                                + targetUserConfig.getPWMinUpperCase() + "";
                                
            ( (LabelComponent)get("Message") ).setCaption(message);
            
            // When changing another user's password, the label names whose one-time password is
            // wanted by showing the real user's login in brackets.
            if (checkTotp && !realUser.equals(targetUser)) {
                
                StringBuilder text = new StringBuilder(
                        application.getCaption("TOTP", "One time password") );
                
                text.append(" (").append( realUser.getLogin() ).append(")");
                
                LabelComponent label = (LabelComponent)get("5");
                label.setCaption( text.toString() );
            }
            
            redisplay();
        }
        
        catch (IOException ex) {
            
            // A failed config read is only logged; the view is still shown when doShow is set,
            // with whatever part of the setup had completed.
            application.log(ex);
        }
        
        if (doShow) {
            
            application.show(this);
        }
    }
    

    @Override
    public void actionPerformed(ActionEvent e) throws Exception {

        Document document = getDocument();

        if (e.getActionCommand().equals("OK")) {
            
            String newPassword = document.getValue("NewPassword").stringValue();
            String retypeNewPassword
                    = document.getValue("RetypeNewPassword").stringValue();

            // Without a Totp field value, the change runs with NO_CHECK.
            TotpCheck totpCheck = TotpCheck.NO_CHECK;

            if (document.hasValue("Totp")) {

                totpCheck = new TotpCheck(
                        application,
                        document.stringValue("Totp") );
            }
            
            // Null fields become empty strings, so the comparison below cannot fail on null and
            // two empty entries count as matching.
            if (newPassword == null) newPassword = "";
            if (retypeNewPassword == null) retypeNewPassword = "";
            
            // Mismatching entries stop here, before the password manager is called.
            if (!newPassword.equals(retypeNewPassword)) {
                showError("System", "New Passwords are different");
            }
            else {

                // changePassword fills this list with the reasons when it returns false, and the
                // log shown to the user is built from them.
                List<PasswordQuality> passwordProblems = new ArrayList<>();

                if (!passwordManager.changePassword(
                        application,
                        document.getValue("OldPassword").stringValue(),
                        newPassword,
                        totpCheck,
                        passwordProblems) ) {

                    MemoryLog log = PasswordUtils.createLog(
                            application,
                            application.getUser(),
                            passwordProblems );

                    showLog(log);
                }
                else {

                    // Both flags are cleared before closing, because requestClose refuses to close
                    // while the password is marked no longer valid.
                    application.getLoginStatus().setPasswordNoLongerValid(false);
                    application.getLoginStatus().setPasswordWillRunOutSoon(false);
                    application.close(this);
                    application.showMessage( application.getCaption("Password changed") );
                }
            }
        }
        
        else if (e.getActionCommand().equals("CANCEL")) {
            
            // Cancel is ignored while the password is no longer valid, forcing a change before the
            // view can go.
            if (!application.getLoginStatus().getPasswordNoLongerValid()) {
                application.close(this);
            }
        }
    }
    
    
    
    @Override
    public boolean requestClose(boolean isLogout) {
        
        // Only a logout may close the view while the password is no longer valid; otherwise the
        // inherited decision applies.
        if (application.getLoginStatus().getPasswordNoLongerValid()
                && !isLogout) {
            
            return false;
        }
        
        else {
            
            return super.requestClose(isLogout);
        }
    }
    
    
    
    /**
     * Determines if a password change is due.
     *
     * @param   application Application
     *
     * @return  true, if the password will run out soon or is no longer valid
     */
    public static boolean isForceReset(Application application) {
        // Either flag counts, so a password that will run out soon also triggers the reset, not
        // only one that is no longer valid.
        LoginStatus status = application.getLoginStatus();
        return status.getPasswordWillRunOutSoon()
                || status.getPasswordNoLongerValid();
    }
    
}
