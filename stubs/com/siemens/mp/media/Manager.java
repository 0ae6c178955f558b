// Stand-in for the Siemens phone's audio device (com.siemens.mp.media.Manager): opens the named sound
// resource as the phone does, so a missing one fails; no real audio is played.
package com.siemens.mp.media;

import java.io.IOException;
import java.io.InputStream;

public class Manager {
    public static Player createPlayer(String name) throws IOException {
        InputStream in = Manager.class.getResourceAsStream("/" + name);
        if (in == null) {
            throw new IOException("no sound resource " + name);
        }
        in.close();
        return new Player(name);
    }
}
