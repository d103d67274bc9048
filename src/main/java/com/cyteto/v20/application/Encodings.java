package com.cyteto.v20.application;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * Character encodings used by the system.
 */
public class Encodings
{
	public static final Charset UTF_8 = StandardCharsets.UTF_8;
}
