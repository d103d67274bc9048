package com.cyteto.v20.ajax.drill;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Keeps the registered drill data of this server by their ids.
 */
public class DrillManager {


    private static final AtomicLong lastId = new AtomicLong();

    private static final Map<Long, DrillData> drillData = new ConcurrentHashMap<Long, DrillData>();


    /**
     * Registers the drill data under a new id, counting up from 1.
     *
     * @return the id to pass as "drillId" to the ajax servlet
     */
    public static Long registerDrillData( DrillData data ) {
        Long id = lastId.incrementAndGet();
        drillData.put( id, data );
        return id;
    }


    /**
     * @return the drill data registered under the id, or null if there is none
     */
    public static DrillData getDrillData( Long id ) {
        return drillData.get( id );
    }


}
