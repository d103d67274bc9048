package com.cyteto.v20.gui.gui5;

/**
 * How the four column units of the gui5 layout are split between the overview (left) and the
 * detail area (right). ZeroFour shows the details only, FourZero the overview only. The int value
 * is the number of units given to the overview; it is what GlobalDataView stores and the client
 * reads.
 */
public enum ColumnSizeMode {

    ZeroFour( 0 ),
    OneThree( 1 ),
    TwoTwo( 2 ),
    ThreeOne( 3 ),
    FourZero( 4 );

    private final int value;

    private ColumnSizeMode( int value ) {
        this.value = value;
    }

    public int intValue() {
        return value;
    }

    /**
     * Returns the mode with the given int value. Values out of range are clipped to the nearest
     * mode.
     */
    public static ColumnSizeMode forValue( int value ) {
        ColumnSizeMode[] modes = values();
        return modes[Math.max( 0, Math.min( modes.length - 1, value ) )];
    }

    /**
     * A mode that leaves room for the detail area: FourZero gives one unit to it, all other
     * modes are kept.
     */
    public ColumnSizeMode ensureDetailVisible() {
        return this == FourZero ? ThreeOne : this;
    }

    /**
     * A mode that leaves room for the overview: ZeroFour gives one unit to it, all other modes
     * are kept.
     */
    public ColumnSizeMode ensureOverviewVisible() {
        return this == ZeroFour ? OneThree : this;
    }
}
