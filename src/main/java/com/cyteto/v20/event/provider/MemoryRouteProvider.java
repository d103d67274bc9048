/*
 * Holds routes that are added at runtime, in memory only, and registers itself with the dispatcher
 * when constructed.
 */
package com.cyteto.v20.event.provider;

import com.cyteto.v20.application.components.ServerComponent;
import com.cyteto.v20.event.dispatch.SingletonEventDispatcher;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Routes that the program adds while it runs; they are lost on restart.
 */
public class MemoryRouteProvider implements SingletonEventDispatcher.RouteProvider, ServerComponent {

	private final List<SingletonEventDispatcher.Route> routes = new CopyOnWriteArrayList<>();


	public MemoryRouteProvider( SingletonEventDispatcher dispatcher ) {
		dispatcher.add( this );
	}


	public void add( SingletonEventDispatcher.Route route ) {
		routes.add( route );
	}


	@Override
	public List<SingletonEventDispatcher.Route> getRoutes() {
		// Hands out a copy, so a route added while a dispatch is running is only seen by the next
		// getRoutes call.
		return new ArrayList<>( routes );
	}

}
