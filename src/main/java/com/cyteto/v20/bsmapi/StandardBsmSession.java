/*
 * Session adapter whose constructor accepts an application but stores nothing.
 */
package com.cyteto.v20.bsmapi;

import com.cyteto.bsmapi.BsmSession;
import com.cyteto.v20.application.Application;

public class StandardBsmSession extends BsmSession {

	public StandardBsmSession(Application application) {}

}
