/*
 * Builds a parent view with a counting listener, places a second view inside it, and checks that
 * the inner view's redisplay and clearValidity calls arrive at that listener. After setSubView
 * swaps in another view, only the new view's calls are counted. The Recorder's two counters are
 * the only shared state, and each assert reads them right after the calls it triggers.
 */
package com.cyteto.v20.gui.view;

import org.junit.Assert;
import org.junit.Test;

import com.cyteto.v20.application.BareApplication;
import com.cyteto.v20.gui.Geometry;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.ViewListener;

/**
 * A sub view shown in a view (View.addSubView): its redisplay and validity requests reach the
 * view that holds it, until it is replaced.
 */
public class SubViewComponentTest
{

    /**
     * Counts each listener callback, so the test can tell exactly how many requests reached the
     * parent.
     */
    private static class Recorder implements ViewListener
    {
        int redisplays;
        int clears;

        @Override
        public void redisplay()
        {
            redisplays++;
        }

        @Override
        public void clearValidity()
        {
            clears++;
        }
    }

    @Test
    public void subViewReportsToItsParentUntilReplaced()
    {
        BareApplication application = new BareApplication( false );
        View parent = new View( application );
        Recorder recorder = new Recorder();
        parent.setViewListener( recorder );

        View sub = new View( application );
        // The returned component is kept because it is the handle used later to swap the sub view.
        SubViewComponent component = parent.addSubView( new Geometry(), sub, (String) null, null );
        Assert.assertSame( sub, component.getSubView() );
        Assert.assertEquals( 4, component.getType() );

        sub.redisplay();
        sub.clearValidity();
        Assert.assertEquals( 1, recorder.redisplays );
        Assert.assertEquals( 1, recorder.clears );

        View other = new View( application );
        component.setSubView( other );
        // The old view is detached by the swap, so its redisplay leaves the count at one, while
        // the new view raises it to two.
        sub.redisplay();
        Assert.assertEquals( 1, recorder.redisplays );
        other.redisplay();
        Assert.assertEquals( 2, recorder.redisplays );
    }

}
