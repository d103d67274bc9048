package com.cyteto.v20.importing.base;

import com.cyteto.v20.importing.ImportConfig;
import com.cyteto.v20.importing.ImportConfigContainer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Import configurations kept by name; subclasses read them in {@link #reload()}, where the
 * configurations found register themselves with {@link #add(String, ImportConfig)}.
 */
public abstract class ImportConfigurations implements ImportConfigContainer
{

    private final Map<String, ImportConfig> configs = new TreeMap<String, ImportConfig>();


    /**
     * Adds a configuration, or replaces the one with the same name.
     */
    public synchronized void add (String name, ImportConfig config)
    {
        configs.put (name, config);
    }


    @Override
    public synchronized List<String> getNames()
    {
        return new ArrayList<String> (configs.keySet());
    }


    @Override
    public synchronized ImportConfig get (String name)
    {
        return configs.get (name);
    }

}
