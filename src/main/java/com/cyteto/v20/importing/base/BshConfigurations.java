/*
 * Loads import configurations by running every script that matches Importer_*.java in the scripts
 * folder as a class, all with one ContextParameters built from the application. reload first
 * clears the problems registered under PROBLEM_DOMAIN, so getProblems afterwards returns only the
 * failures of the latest run.
 */
package com.cyteto.v20.importing.base;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.Fullname;
import com.cyteto.v20.application.components.ApplicationComponent;
import com.cyteto.v20.problems.Problem;
import com.cyteto.v20.problems.ProblemRegistry;
import com.cyteto.v20.scripting.bsh.BshUtils;
import com.cyteto.v20.scripting.bsh.ContextParameters;
import com.cyteto.v20.util.FileUtils;

import java.io.File;
import java.util.Set;

/**
 * Collection of import configurations (files in the scripts folder with
 * the prefix "Importer_").   
 */
public class BshConfigurations 
extends ImportConfigurations
implements ApplicationComponent
{

    public BshConfigurations (Application application)
    {
        this.application = application;
    }

    @Override
    public void reload()
    {

        try 
        {
            ProblemRegistry.getInstance().clearProblems (PROBLEM_DOMAIN);
            ContextParameters contextParameters = new ContextParameters (application);
            String dir = Fullname.fullname ("scripts");
            String[] fileNames = FileUtils.dir (dir + "/Importer_*.java");
            // A failing script is recorded as a problem keyed by its file name and logged, and the
            // loop then goes on to the remaining files.
            for (String fileName : fileNames) 
            {
                try
                {
                    BshUtils.runAsClass (
                        new File (dir + "/" + fileName), 
                        contextParameters,
                        true
                    );
                }
                catch (Exception ex)
                {
                    String message = 
                            "Error while executing import configuration '" + 
                            fileName + "'";
                    ProblemRegistry.getInstance()
                            .addProblem (
                                PROBLEM_DOMAIN, 
                                fileName, 
                                message, 
                                ex
                            );
                    application.log (ex, message);
                }
            }
        }
        catch (Exception ex) 
        {
            application.log (ex, 
                "Error while loading and executing import configurations");
        }
    }

    
    public static Set<Problem> getProblems()
    {
        return ProblemRegistry.getInstance()
                .getProblems (PROBLEM_DOMAIN, true);
    }

    
    
    /**
     * Registry domain shared by reload and getProblems.
     */
    public static final String PROBLEM_DOMAIN= "bsm.importing.bsh";
    private Application application;

}
