/*
 * Keeps a process-wide registry of reload hooks sorted by key and calls reload on each in that
 * order. The concurrent skip-list map lets hooks register while reloadAll iterates over it.
 */
package com.cyteto.v20.application;

import com.cyteto.v20.util.SimpleCompoundComparable;

import java.util.SortedMap;
import java.util.concurrent.ConcurrentSkipListMap;

public class ReloadManager {

	private static final SortedMap<SortKey, ReloadHook> reloadables =
		new ConcurrentSkipListMap<> ();

	
	public static void register (
			final ReloadHook reloadable) {

		reloadables.put (new SortKey (reloadable), reloadable);
		
	}
	
	
	public static void reloadAll () {
		
		for (ReloadHook reloadable : reloadables.values ()) {
			reloadable.reload ();
			
		}
		
	}
	
	
	/**
	 * Combines the hook with its unique id; registering a hook whose key compares equal to an
	 * existing one replaces that entry.
	 */
	private static class SortKey extends SimpleCompoundComparable {

		private static final long serialVersionUID = 1L;

		
		public SortKey (ReloadHook reloadable) {
			super (reloadable, reloadable.getUniqueId ());
			
		}
		
	}
	
	
}
