package com.cyteto.v20.application.mini;

import com.cyteto.v20.application.GuiLevel;
import com.cyteto.v20.application.SystemConfig;
import com.cyteto.v20.application.components.ServerConfig;
import com.cyteto.v20.cache.DocumentPoolConfig;
import com.cyteto.v20.datastore.Datastore;
import com.cyteto.v20.figures.FigureSource;
import com.cyteto.v20.figures.FigureType;

import java.util.Properties;

import org.picocontainer.defaults.DefaultPicoContainer;

/**
 * Configuration of a MiniApplication instance.
 *
 */
public class MiniApplicationConfig {

	public GuiLevel guiLevel = GuiLevel.FIVE;
	/**
	 * Null fields fall back to defaults in MiniApplication: a new ServerConfig, a new
	 * DefaultPicoContainer, system properties, a SystemConfig over them, and a new Settings
	 * datastore.
	 */
	public ServerConfig serverConfig;
	public DefaultPicoContainer serverContainer;
	public SystemConfig systemConfig;
	public Properties properties;
	public FigureType figureType;
	public FigureSource figureSource;
	public Datastore settingsDatastore;
	public DocumentPoolConfig documentPoolConfig;
	/**
	 * Copied into the JVM-wide DataViewServiceImpl flag by every MiniApplication constructor.
	 */
	public boolean dataViewServiceActive = false;

	/**
	 * Use one memory Default datastore, shared by all instances,
	 * instead of a separate one per instance.
	 */
	public boolean useGlobalDefaultDatastore = true;

}
