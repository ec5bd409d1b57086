package com.belvalia.ringtonesofnaruto;

import android.widget.Toast;

// Referenced classes of package com.belvalia.ringtonesofnaruto:
//            Audio447451

final class Audio447451$19
    implements Runnable
{

    final Audio447451 outer;

    @Override
    public final void run()
    {
        // The pending dialog is removed before the toast, so it never stays open on failure. Toast
        // length 1 is Toast.LENGTH_LONG.
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }

    Audio447451$19(Audio447451 audio447451)
    {
        super();
        outer = audio447451;
    }
}
