package com.cyteto.v20.datastore.views;

/**
 * Processes are virtual while the legacy data view service is active: a process is built from its
 * jobs and is never saved itself.
 */
public class VirtualProcesses {


	private VirtualProcesses() {
	}


	public static boolean active() {
		return DataViewServiceImpl.isGloballyActive();
	}


}
