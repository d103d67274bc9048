/*
 * Holds three shared localizable captions; as interface fields they are implicitly public static
 * final and built once by Loc.name.
 */
package com.cyteto.v20.background;

import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.locale.LocalizeableObject;

/**
 * Captions of the states of background tasks.
 */
public interface BackgroundCaptions {

    LocalizeableObject WAITING = Loc.name( "Waiting" );

    LocalizeableObject RUNNING = Loc.name( "Running" );

    LocalizeableObject FINISHED = Loc.name( "Finished" );

}
