package com.cyteto.v20.config;

import java.io.Serializable;

/**
 * Base of the configuration beans that are filled from a config document (see
 * com.cyteto.v20.bean.Beans.document2bean) and copied with BeanHelper.
 */
public abstract class ConfigBean implements Serializable {

	private static final long serialVersionUID = 1L;

}
