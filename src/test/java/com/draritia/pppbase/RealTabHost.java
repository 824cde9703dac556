package com.draritia.pppbase;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Host set-up: empty pass-through shadows, so the framework's real TabHost runs under Robolectric
 * instead of its default fake, which never fills the TabWidget.
 */
@Implements(TabHost.class)
public class RealTabHost extends ShadowViewGroup
{
    /**
     * This shadow is empty like its outer class, so TabSpec's real methods run as well.
     */
    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpec
    {
    }
}
