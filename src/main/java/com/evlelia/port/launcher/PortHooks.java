package com.evlelia.port.launcher;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Game-specific steps around the launcher's own. Public and open so a game's hooks can live beside its
 * own classes; these defaults add nothing.
 */
public class PortHooks {
    /** The hooks of this app: the defaults, since the spec names no game-specific ones. */
    static PortHooks of(Context c) {
        return new PortHooks();
    }

    /**
     * Files a part needs beyond Install's own list, named for the user. Called on the main thread on
     * every refresh, so only existence checks belong here.
     */
    public List<String> missing(Context c, String distributionId, String partId, File folder) {
        return new ArrayList<>();
    }

    /** Brings the game's own stored files forward at start-up; runs on a background thread. */
    public void migrate(Context c) throws IOException {
    }
}
