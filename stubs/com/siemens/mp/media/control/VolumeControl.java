// Stand-in for the Siemens phone's audio device (com.siemens.mp.media.control): a player's volume.
package com.siemens.mp.media.control;

public interface VolumeControl {
    int setLevel(int level);
}
