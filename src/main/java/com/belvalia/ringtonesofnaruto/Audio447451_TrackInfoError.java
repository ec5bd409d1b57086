/*
 * Failure path of an Audio447451 track info request: it closes the screen's status dialog and
 * tells the user with a long toast.
 */
package com.belvalia.ringtonesofnaruto;

import android.widget.Toast;

final class Audio447451_TrackInfoError
    implements Runnable
{

    final Audio447451 outer;

    @Override
    public final void run()
    {
        // The pending dialog is removed before the toast, so it never stays open on failure.
        outer.removeDialog(Audio447451.AUDIO_STATUS_DIALOG);
        // The outer screen serves as the Context for the toast.
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Audio447451_TrackInfoError(Audio447451 audio447451)
    {
        super();
        outer = audio447451;
    }
}
