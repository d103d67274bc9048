package com.cyteto.v20.document;

/**
 * The change state of a document. New and NeedInsert documents are not yet stored, Saved and
 * NeedUpdate documents are. NeedInsert and NeedUpdate are the touched forms of New and Saved,
 * and only they need a save.
 */
public enum ChangeState {

    New( Document.NEW, false, false ),
    NeedInsert( Document.NEW, false, true ),
    Saved( Document.SAVED, true, false ),
    NeedUpdate( Document.CHANGED, true, true );

    private final byte legacy;

    private final boolean persistent;

    private final boolean touched;


    private ChangeState( byte legacy, boolean persistent, boolean touched ) {
        this.legacy = legacy;
        this.persistent = persistent;
        this.touched = touched;
    }


    /**
     * True if the document is stored in its datastore.
     */
    public boolean isPersistent() {
        return persistent;
    }


    public boolean notPersistent() {
        return ! persistent;
    }


    /**
     * True if the document was changed since it was created, loaded or saved.
     */
    public boolean needSave() {
        return touched;
    }


    /**
     * The state after a change: NeedInsert for documents not yet stored, else NeedUpdate.
     */
    public ChangeState wasChanged() {
        return persistent ? NeedUpdate : NeedInsert;
    }


    /**
     * The same state without the change mark: New or Saved.
     */
    public ChangeState setUntouched() {
        return persistent ? Saved : New;
    }


    /**
     * The legacy code Document.NEW, SAVED or CHANGED.
     */
    public byte toLegacy() {
        return legacy;
    }


    /**
     * Returns null for an unknown code; Document.setChangeState ignores it then.
     */
    public static ChangeState forLegacy( byte legacy ) {
        switch( legacy ) {
            case Document.NEW:
                return New;
            case Document.SAVED:
                return Saved;
            case Document.CHANGED:
                return NeedUpdate;
            default:
                return null;
        }
    }

}
