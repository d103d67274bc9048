package com.cyteto.v20.application;

/**
 * An object outside the component container that wants to drop or re-read its cached settings
 * when the server reloads. It is registered with {@link ReloadManager#register(ReloadHook)}; hooks
 * are reloaded in the order of compareTo, and getUniqueId tells apart hooks that compare equal.
 */
public interface ReloadHook extends Comparable<ReloadHook> {


	public String getUniqueId();


	public void reload();


}
