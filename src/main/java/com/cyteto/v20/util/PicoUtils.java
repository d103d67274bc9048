/*
 * Helper routines for PicoContainer instances: emptying a container, dumping its adapters and
 * parents as text, and driving lifecycle calls over all adapters. reload and start walk the
 * adapters in the ordering of the shared ReloadOrder comparator, and stop walks them in the
 * reverse of that ordering, so components stop in the opposite sequence to the one they started
 * in. The reloadable factories build the adapter shape that reload later finds through
 * unwrapReloadable. debug, and the catch in start, write diagnostics when dependency resolution
 * fails.
 */
package com.cyteto.v20.util;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.BsmLogger;
import com.cyteto.v20.application.GuiComponent;
import com.cyteto.v20.application.Server;
import com.cyteto.v20.application.components.impl.NotReloadableComponentAdapter;
import com.cyteto.v20.application.components.impl.ReloadableComponentAdapter;
import com.cyteto.v20.log.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import org.picocontainer.ComponentAdapter;
import org.picocontainer.MutablePicoContainer;
import org.picocontainer.PicoContainer;
import org.picocontainer.Startable;
import org.picocontainer.defaults.DecoratingComponentAdapter;
import org.picocontainer.defaults.InstanceComponentAdapter;
import org.picocontainer.defaults.UnsatisfiableDependenciesException;

/** some useful functions */



public class PicoUtils {
	
	
	
	/**
	 * REVERSE_RELOAD_ORDER is used only by stop, so shutdown runs opposite to start and reload.
	 */
	private static final ReloadOrder RELOAD_ORDER = new ReloadOrder ();
	private static final Comparator<ComponentAdapter> REVERSE_RELOAD_ORDER =
		Collections.reverseOrder (RELOAD_ORDER);
	
	private static Logger logger = BsmLogger.logger;
	
	
	
	/** removes all components from a Pico container */
	
	public static void clear (MutablePicoContainer container) {
		
		// The adapters are copied first because unregistering while iterating the container's own
		// collection could change that collection under the iterator.
		List<ComponentAdapter> components =
			new ArrayList<ComponentAdapter> (container.getComponentAdapters ());
		for (Iterator<ComponentAdapter> i = components.iterator (); i.hasNext ();) {
			ComponentAdapter adapter = i.next ();
			container.unregisterComponent (adapter.getComponentKey ());
		}
		
	}
	
	
	
	/** print a debug view of a container and its parents */
	
	public static String debugPico (PicoContainer container) {
		// A total width of 140 gives the key and component columns width / 2 + 1 = 71 characters
		// each.
		return debugPico (container, 140);
	}
	
	
	
	/** print a debug view of a container and its parents */
	
	public static String debugPico (PicoContainer container, int width) {
		
		StringBuffer result = new StringBuffer ();
		result.append (container.toString ());
		result.append ("\nAdapters:\n");
		
		TreeSet<String> sorted = new TreeSet<String> ();
		
		for (Iterator i = container.getComponentAdapters ().iterator ();
				i.hasNext ();) {
			ComponentAdapter adapter = (ComponentAdapter)i.next ();
			
			// Each value is padded with width / 2 + 1 spaces and then cut to that same length,
			// which gives short keys a fixed column width so the rows line up.
			String empty = StringUtils.repeat (" ", width / 2 + 1);
			
			String key = adapter.getComponentKey ().toString ();
			key = StringUtils.cutToFit (key + empty, width / 2 + 1, StringUtils.CUT_END,
				"...");
			
			String component = null;
			if (adapter instanceof InstanceComponentAdapter) {
				// The A and B prefixes make the TreeSet list instance adapters before class
				// adapters, then order them by padded key; identical rows collapse into one.
				key = "A (instance) " + key;
				component = adapter.getComponentInstance ().toString ();
			} else {
				key = "B (class)    " + key;
				component = adapter.getComponentImplementation ().toString ();
			}
			
			// Line breaks in a component's toString are flattened so each adapter stays on one
			// output line.
			component = component.replace ('\n', ' ');
			sorted.add (key + "    " + StringUtils.cutToFit (component + empty,
				width / 2 + 1, StringUtils.CUT_END, "..."));
			
		}
		
		result.append (CollectionUtils.toString (sorted, "\n"));
		
		if (container.getParent () != null) {
			// The recursion calls the one-argument overload, so parent containers are always
			// printed at width 140, whatever width was passed here.
			result.append ("\n\nParent: " + debugPico (container.getParent ()));
		}
		
		return result.toString ();
		
	}
	
	
	
	/** reloads components that are instances of
	 * 	{@link ReloadableComponentAdapter} */

	public static void reload (PicoContainer container)
		throws ClassCastException {
		
		// A TreeSet keeps only one of any adapters that the comparator ranks as equal, so here, in
		// start and in stop the ordering must tell distinct adapters apart for each of them to be
		// visited.
		SortedSet<ComponentAdapter> reloadOrder =
			new TreeSet<ComponentAdapter> (RELOAD_ORDER);
		reloadOrder.addAll (container.getComponentAdapters ());
		
		for (ComponentAdapter adapter : reloadOrder) {
			
			// Adapters that are not reloadable, either directly or under one decorator, come back
			// as null and are skipped.
			ReloadableComponentAdapter reloadable = unwrapReloadable (adapter);
			if (reloadable != null) {
				
				reloadable.reload ();
				
			}
			
		}
		
	}
	
	
	
	/** start startable components */
	
	public static void start (PicoContainer container, boolean withGui) {
		
		try {
			
			SortedSet<ComponentAdapter> reloadOrder =
				new TreeSet<ComponentAdapter> (RELOAD_ORDER);
			reloadOrder.addAll (container.getComponentAdapters ());
			
			for (Iterator<ComponentAdapter> i = reloadOrder.iterator (); i.hasNext ();) {
				
				ComponentAdapter adapter = i.next ();
				Class<?> componentClass = adapter.getComponentImplementation ();
				
				// A GUI component is started only when withGui is true; every other Startable is
				// started either way.
				boolean guiComponent =
					GuiComponent.class.isAssignableFrom (componentClass);
				
				if ((guiComponent && withGui) || (! guiComponent)) {
					
					if (Startable.class.isAssignableFrom (componentClass)) {
						// getComponentInstance may have to create the component first. A failure
						// there or in start is logged, and the loop goes on with the next adapter,
						// so one broken component does not block the rest.
						try {
							( (Startable)adapter.getComponentInstance ()).start ();
						} catch (Exception ex) {
							logger.error ("Warning: an error occured, while starting component: " +
								adapter + ". Will continue operations.", ex);
						}
					}
				
				}
				
			}
		} catch (UnsatisfiableDependenciesException ex) {
			
			// Dumps the whole container hierarchy to the server log before rethrowing, so the
			// failing configuration can be seen.
			Server.getServer ().log (debugPico (container));
			throw ex;
			
		}
		
	}
	
	
	
	/** stops startable components */
	
	public static void stop (PicoContainer container) {
		
		
		logger.debug ("Stopping application components ");
		
		// Unlike start, no GUI filter applies here: every Startable adapter is stopped.
		SortedSet<ComponentAdapter> reloadOrder =
			new TreeSet<ComponentAdapter> (REVERSE_RELOAD_ORDER);
		reloadOrder.addAll (container.getComponentAdapters ());
		
		for (Iterator<ComponentAdapter> i = reloadOrder.iterator ();
				i.hasNext ();) {
			
			ComponentAdapter adapter = i.next ();
			
			if (Startable.class.isAssignableFrom
					(adapter.getComponentImplementation ())) {
				try {
					( (Startable)adapter.getComponentInstance ()).stop ();
				} catch (Exception ex) {
					logger.error ("Warning: an error occured, while stopping component: "
							+ adapter
							+ ". Will continue operations.", ex);
				}
			}
			
		}
		
	}
	
	
	
	public static ComponentAdapter reloadable (Object instance) {
		
		// Registers the instance under its runtime class as key; a null instance throws
		// NullPointerException on getClass.
		return reloadable (instance.getClass (), instance);
		
	}
	
	
	
	public static ComponentAdapter reloadable (Object key,
			Object instance) {
	
		// The InstanceComponentAdapter sits directly inside the reloadable wrapper, which is the
		// shape that unwrapReloadable recognises at its first check.
		return new ReloadableComponentAdapter (
			new InstanceComponentAdapter (key, instance));
		
	}
	
	
	
	public static ComponentAdapter ignoreReload (Object key,
			Object instance) {
		
		return new NotReloadableComponentAdapter (key, instance);
		
	}
	
	
	
	public static ReloadableComponentAdapter unwrapReloadable (
			ComponentAdapter adapter) {
		
		// Looks at most one decoration level deep, at the adapter itself or at the direct delegate
		// of a DecoratingComponentAdapter; anything nested deeper yields null.
		if (adapter instanceof ReloadableComponentAdapter) {
			return (ReloadableComponentAdapter)adapter;
		} else if (adapter instanceof DecoratingComponentAdapter) {
			adapter = ((DecoratingComponentAdapter)adapter).getDelegate ();
			if (adapter instanceof ReloadableComponentAdapter) {
				return (ReloadableComponentAdapter)adapter;
			}
		}
		
		return null;
		
	}
	
	
	
	public static void debug (
			Application application,
			UnsatisfiableDependenciesException exception) {
		
		Set<Class> unsatisfied =
			new HashSet<Class> ();
		
		// Each iterable dependency entry is expanded, and each Class in it is looked up in the
		// application, logging OK with the instance found or NO SUCCESS. Other entries are logged
		// as plain text.
		for (Object dependency : exception.getUnsatisfiableDependencies ()) {
			if (dependency instanceof Iterable) {
				for (Object cls : (Iterable)dependency) {
					if (cls instanceof Class) {
						Object instance =
							application.getComponentOfType ((Class)cls);
						if (instance == null) {
							application.log ("NO SUCCESS: " + cls);
							unsatisfied.add ((Class)cls);
						} else {
							application.log ("OK: " + cls + " (" + instance + ")");
						}
					} else {
						application.log (cls + "\n");
					}
				}
			} else {
				application.log (dependency + "\n");
			}
		}
		
	}
	
	
	
}
