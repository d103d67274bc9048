package com.cyteto.v20.flyer;

/**
 * Told when the files of a folder shown in a folder view were changed.
 */
public interface FlyerListener {

    void filesChanged();

}
