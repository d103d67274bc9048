package com.cyteto.v20.util.diffpatch;

import com.cyteto.v20.util.ObjectUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Support for move operations
 *
 */
public class DiffPatchUtils {


    /**
     * Find ALL move operations necessary to go from one order to another.
     *
     * @param list1
     * @param list2
     * @param <T>
     * @return a map of moved entries.
     *
     * The map's keys are the entries that have been moved, the values
     * are the new preceding entry.
     */
    public static <T> Map<T, T> getMoves( List<T> list1, List<T> list2 ) {

        Map<T, T> moves = new HashMap<>();

        // Only one move is recorded per pass: once found, it is applied to a copy of list1 and the
        // remaining moves are found recursively on that copy. Example: [A,B,C] to [B,C,A] gives
        // {A=C}.
        for ( int i=0; i<list2.size(); i++ ) {

            T entry = list2.get(i);

            if ( list1.contains(entry) ) {

                T newPrev = i>0 ? list2.get(i-1) : null;
                T oldPrev = null;

                int oldIndex = list1.indexOf(entry);
                if ( oldIndex != -1 ) {
                    oldPrev = oldIndex>0 ? list1.get(oldIndex-1) : null;
                }

                // A move is recorded only when the new predecessor exists in list1, so entries
                // that follow a new entry get no move. The first entry of list2 has a null
                // predecessor and gets one only if list1 contains null.
                if ( list1.contains(newPrev) && !ObjectUtils.equal(newPrev, oldPrev, true) ) {
                    moves.put(entry, newPrev);
                    List<T> modList = new ArrayList<>(list1);
                    move(modList, entry, newPrev );
                    moves.putAll(getMoves(modList, list2));
                    return moves;
                }
            }
        }

        return moves;
    }


    /**
     * Places entry directly after target. Target is looked up after entry is removed, so its index
     * is current. If target is absent, the entry goes to the front. Nothing happens if entry is
     * not in the list.
     */
    public static <T>    void move(List<T> list, T entry, T target ) {
        int index = list.indexOf(entry);
        if ( index != -1 ) {
            list.remove(index);
            index = list.indexOf(target);
            if ( index==list.size()-1 ) {
                list.add(entry);
            } else {
                list.add(index+1, entry);
            }
        }
    }


    /**
     * Moves all fields as indicated by the result of a {@link #getMoves(java.util.List, java.util.List)}
     * call on the given list.
     *
     * @param list
     * @param moves
     * @param <T>
     */
    public static <T>    void moveAll( List<T> list, Map<T, T> moves ) {

        for ( Map.Entry<T, T> listEntry : moves.entrySet() ) {

            T entry = listEntry.getKey();
            T target = listEntry.getValue();

            moveRec(list, moves, entry, target);
        }

    }


    private static <T> void moveRec(List<T> list, Map<T, T> moves, T entry, T target) {

        // the target is moved into place first if it is moved itself
        if ( moves.containsKey(target) ) {
            moveRec(list, moves, target, moves.get(target) );
        }

        move(list, entry, target);

    }


}
