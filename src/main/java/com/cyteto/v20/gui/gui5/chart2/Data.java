/*
 * One chart row: a ref used for selection, value lists per role, annotations used as bubble
 * labels, and period names. y holds one value per y column, period-major when periods are set.
 */
package com.cyteto.v20.gui.gui5.chart2;

import com.cyteto.v20.document.Value;

import java.util.ArrayList;
import java.util.List;

public final class Data {

    public Value ref;
    public final List< Value > x = new ArrayList<>();
    public final List< Value > y = new ArrayList<>();
    public final List< Value > z = new ArrayList<>();
    public final List< Value > annotations = new ArrayList<>();
    public final List< CharSequence > periods = new ArrayList<>();


}
