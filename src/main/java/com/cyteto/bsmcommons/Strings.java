package com.cyteto.bsmcommons;

import com.cyteto.v20.util.StringUtils;

/**
 * The commons name of {@link StringUtils}: null-safe tests and cutting at separators.
 */
public class Strings extends StringUtils
{

}
