package com.cyteto.v20.scripting;

import org.mozilla.javascript.Script;

/**
 * A JavaScript compiled by {@link Interpreter#compile(String, String)}, to be run repeatedly
 * through {@link Interpreter#execute(CompiledScript)}.
 */
public class CompiledScript {

	private final Script script;

	public CompiledScript (Script script) {
		this.script = script;
	}

	public Script getScript () {
		return script;
	}
}
