/*
 * Finds Velocity templates by a type name, trying several file names in a fixed order, and reads
 * plugin files as text. The public get first tries common/<type>.vm and then
 * gui-default/templates/common/<type>.vm; if neither loads, a GUI level that isFour tries the
 * names with "4" appended, and then the plain names are tried. For each variant the private get
 * tries <type>.vm, then <type>-default.vm, then the same default name below
 * gui-default/templates/, all through the shared VelocityComponent. find and findCommon return
 * only the template name, and the import methods return the exception message instead of throwing.
 */
package com.cyteto.v20.gui.velocity.engine;

import com.cyteto.bsm.webgui.runtime.GuiRuntimeException;
import com.cyteto.v20.BSM;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.BsmLogger;
import com.cyteto.v20.application.Fullname;
import com.cyteto.v20.application.GuiLevel;
import com.cyteto.v20.application.SystemConfig;
import com.cyteto.v20.application.components.ApplicationComponent;
import com.cyteto.v20.gui.velocity.util.VelocityUtils;
import com.cyteto.v20.util.FileUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import org.apache.velocity.Template;
import org.apache.velocity.context.Context;
import org.apache.velocity.exception.ResourceNotFoundException;

public class TemplateManager implements ApplicationComponent {

	public static final String TEMPLATE_LOGIN = "login";

	public static final String BSM_JAR_REPO_DIR = "gui-default/templates/";

	private VelocityComponent velocityComponent;

	private SystemConfig systemConfig;

	/**
	 * The application argument is not stored; only the engine and the system config are kept.
	 */
	public TemplateManager(VelocityComponent velocityComponent,
						   Application application, SystemConfig systemConfig) {

		this.velocityComponent = velocityComponent;
		this.systemConfig = systemConfig;
	}

	@Deprecated
	public Template getTemplate(String type, GuiLevel guiLevel) throws GuiRuntimeException {
		return get(type, guiLevel);
	}

	public Template get(String type, GuiLevel guiLevel) throws GuiRuntimeException {

		Template template = null;

		template = getCommon(type);

		// guiLevel is only read when neither common template loads, but it must then be non-null.
		if (template == null && guiLevel.isFour()) {
			// 4.x variant available?
			template = get(type, true);
		}
		if (template == null) {
			// 3.x variant available?
			template = get(type, false);
		}

		return template;
	}

	private Template get(String type, boolean gui4) throws GuiRuntimeException {

		Template template = null;
		if (gui4) {
			// For type "login" the names tried become login4.vm, login4-default.vm and
			// gui-default/templates/login4-default.vm.
			type += "4";
		}
		String name = type + ".vm";

		try {

			template = velocityComponent.getTemplate(name);

		} catch (Exception e1) {

			// A missing resource is expected and passes silently; other errors, such as a parse
			// failure, are logged, yet the lookup still moves on to the next name.
			if (!(e1 instanceof ResourceNotFoundException)) {

				BsmLogger.logger.fatal("Error loading velocity file: '" + name + "'", e1);
			}

			name = type + "-default.vm";

			try {

				template = velocityComponent.getTemplate(name);

			} catch (Exception e2) {

				if (!(e2 instanceof ResourceNotFoundException)) {

					BsmLogger.logger.fatal("Error loading velocity file: '" + name + "'", e2);
				}

				name = BSM_JAR_REPO_DIR + type + "-default.vm";

				try {

					template = velocityComponent.getTemplate(name);

				} catch (Exception e3) {

					// a missing 4.x template is no error: the plain template is used instead
					if (!gui4) {

						throw new GuiRuntimeException(e3);
					}
				}
			}
		}

		return template;
	}

	private Template getCommon(String type) {

		Template template;

		String name = "common/" + type + ".vm";
		try {

			template = velocityComponent.getTemplate(name);

			return template;

		} catch (ResourceNotFoundException e) {
			// ignore

		} catch (Exception e) {

			BsmLogger.logger.fatal
					("error loading vm file " + name,
							e);
		}

		// Same prefix as BSM_JAR_REPO_DIR, so the second try looks for the common template under
		// the default template directory.
		name = "gui-default/templates/" + name;
		try {

			template = velocityComponent.getTemplate(name);

			return template;

		} catch (ResourceNotFoundException e) {
			// ignore

		} catch (Exception e) {

			BsmLogger.logger.fatal
					("error loading vm file " + name,
							e);
		}

		// Null tells the public get to continue with the versioned names.
		return null;
	}

	@Deprecated
	public String getTemplateName(String type, GuiLevel guiLevel) {
		return find(type, guiLevel);
	}


	public String findCommon(String type) {

		Template template = getCommon(type);
		return template == null ? null : template.getName();
	}

	public String find(String type, GuiLevel guiLevel) {

		try {
			Template template = get(type, guiLevel);
			return template == null ? null : template.getName();
		} catch (GuiRuntimeException ex) {
			// Only the plain variant can throw here; the error is reported and turned into null,
			// so callers get no template name.
			BSM.fatal(ex, "Cannot load template '" + type + "'");
			return null;
		}
	}

	public VelocityComponent getVelocityComponent() {

		return velocityComponent;
	}

	/**
	 * Simplifies the accessing of the application instance on members.
	 * This method returns the instance stored within the given application.
	 *
	 * @param application - the application, delivering access to its components.
	 * @return the instance.
	 */
	public static TemplateManager getInstance(Application application) {

		// Looks the component up by its class among the application's components.
		return application.getComponentOfType(TemplateManager.class);
	}

	//***************************** core functionality **********************************************

	/**
	 * import some file of a plugin as string
	 */
	public String importFile(String plugin, String filename) {

		return importFile(plugin, filename, true);
	}

	/**
	 * import some file of a plugin as string
	 */
	public String importFile(String plugin, String filename, boolean replace) {

		try {

			return importFileImpl(plugin, filename, replace);

		} catch (Exception ex) {

			BsmLogger.logger.fatal("Error importing file '" + filename + "'", ex);
			// On failure the exception message is returned as the text, so error text takes the
			// place of the file content.
			return ex.getMessage();
		}
	}

	/**
	 * import some file of a plugin as string
	 * ...and merge file against velocity context
	 */
	public String importAndMergeFile(String plugin, String filename, Context context, boolean replace) {

		try {

			String text = importFileImpl(plugin, filename, replace);
			return VelocityUtils.mergeString(text, context);

		} catch (Exception ex) {

			BsmLogger.logger.fatal("Error importing file '" + filename + "'", ex);
			return ex.getMessage();
		}
	}

	/**
	 * import some file of a plugin as string
	 */
	protected String importFileImpl(String plugin, String filename, boolean replace) throws FileNotFoundException, IOException {

		// The path is WAP directory, plugin name and file name, joined with "/" and made absolute
		// by Fullname.fullname.
		String text = FileUtils.readFile(new File(Fullname.fullname(systemConfig.getWAPDir() + "/" + plugin + "/" + filename))).toString();

		// With plugin "p1", src="img/a.png" becomes src="p1/img/a.png", while src="$path" is left
		// alone because it starts with a Velocity reference.
		if (replace) {

			// prefix src attributes not starting with a velocity reference with the plugin directory
			text = text.replaceAll("src=\"([^\\$])", "src=\"" + plugin + "/$1");
		}

		return text;
	}

}
