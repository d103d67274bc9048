package com.cyteto.v20.util.http;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;

/**
 * A small HTTP server that passes every request to one handler. It starts listening on the given
 * port when it is created.
 */
public class MiniWebserver {



	private final HttpServer server;



	public MiniWebserver( int port, HttpHandler handler ) throws IOException {

		server = HttpServer.create( new InetSocketAddress( port ), 0 );
		server.createContext( "/", handler );
		server.start();

	}



}
