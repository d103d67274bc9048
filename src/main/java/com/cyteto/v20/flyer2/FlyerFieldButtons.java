package com.cyteto.v20.flyer2;

/**
 * Which button a document field tied to a Flyer folder shows (system property
 * FlyerFieldButtons): the folder view, the upload dialog, or both.
 */
public enum FlyerFieldButtons {

    Folder,
    Upload,
    Both

}
