package com.cyteto.v20.application;

import com.cyteto.v20.application.components.ServerComponent;
import com.cyteto.v20.util.FixDateTime;

/**
 * The server's LocalTime component. It applies the configured "TimeDifference" (minutes, may be
 * negative) to every current time the program takes, when it is created and on each reload.
 */
public class TimeDifferenceSetter extends LocalTime implements ServerComponent {


	private SystemConfig systemConfig;


	public TimeDifferenceSetter( SystemConfig systemConfig ) {
		this.systemConfig = systemConfig;
		FixDateTime.setTimeDifference( systemConfig.getTimeDifference() );
	}


	@Override
	public void reload() {
		FixDateTime.setTimeDifference( systemConfig.getTimeDifference() );
	}


}
