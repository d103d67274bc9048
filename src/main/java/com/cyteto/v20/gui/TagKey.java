package com.cyteto.v20.gui;

/**
 * Key of the cache of redisplayable tags of a {@link View}: a field on a tab.
 */
public class TagKey {

	private final String tab;

	private final String field;

	public TagKey(String tab, String field) {
		this.tab = tab;
		this.field = field;
	}

	@Override
	public boolean equals(Object obj) {
		if(!(obj instanceof TagKey)) {
			return false;
		}
		TagKey other = (TagKey)obj;
		return (tab==null ? other.tab==null : tab.equals(other.tab))
			&& (field==null ? other.field==null : field.equals(other.field));
	}

	@Override
	public int hashCode() {
		return 31 * (tab==null ? 0 : tab.hashCode()) + (field==null ? 0 : field.hashCode());
	}

	@Override
	public String toString() {
		return tab+":"+field;
	}
}
