package com.cyteto.v20.gui.browse;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.gui.rav.RavBasedView;

import java.util.ArrayList;
import java.util.List;

/**
 * View for browsing a tree of {@link Browseable}s, starting at a root. The path from the root to
 * the current node is kept, so the user can go up again. The layout comes from the rav file
 * named by {@link #getRavFileName()}.
 */
public abstract class AbstractBrowseView extends RavBasedView {

	private final List<Browseable> path = new ArrayList<Browseable>();

	public AbstractBrowseView(Application application, Browseable root) {
		super(application);
		path.add(root);
		runRav();
	}

	@Override
	protected abstract String getRavFileName();

	public Browseable getRoot() {
		return path.get(0);
	}

	/**
	 * The node browsed at the moment.
	 */
	public Browseable getCurrent() {
		return path.get(path.size() - 1);
	}

	/**
	 * The nodes from the root to the current one.
	 */
	public List<Browseable> getPath() {
		return path;
	}

	/**
	 * Opens the given node below the current one and shows it.
	 */
	public void browse(Browseable b) {
		path.add(b);
		redisplay();
	}

	/**
	 * Goes the given number of steps towards the root; the root itself is never left.
	 */
	public void up(int steps) {
		for (int i = 0; i < steps && path.size() > 1; i++) {
			path.remove(path.size() - 1);
		}
	}
}
