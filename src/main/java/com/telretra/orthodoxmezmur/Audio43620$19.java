package com.telretra.orthodoxmezmur;

import android.widget.Toast;

final class Audio43620$19 implements Runnable {
    Audio43620$19(Audio43620 audio){
        this.owner = audio;
    }

    @Override
    public final void run() {
        // Dialog 3 is dismissed first so it does not remain on screen behind the toast.
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    private final Audio43620 owner;
}
