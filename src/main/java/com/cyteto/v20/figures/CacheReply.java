package com.cyteto.v20.figures;

/**
 * A result found in the figure cache, and whether it came from the persistent store.
 */
public class CacheReply {

    private final Result result;
    private final boolean fromPersistent;


    public CacheReply( Result result, boolean fromPersistent ) {
        this.result = result;
        this.fromPersistent = fromPersistent;
    }


    public Result getResult() {
        return result;
    }


    public boolean fromPersistent() {
        return fromPersistent;
    }

}
