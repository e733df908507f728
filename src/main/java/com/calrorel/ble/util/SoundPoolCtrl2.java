/*
 * A separate instance lets the top band's alarm play and stop apart from the first.
 */
package com.calrorel.ble.util;

import android.content.Context;

/**
 * The second alarm, for the highest band: a player of its own, with SoundPoolCtrl's behaviour.
 */
public class SoundPoolCtrl2 extends SoundPoolCtrl {

    public SoundPoolCtrl2(Context cont) {
        super(cont);
    }
}
