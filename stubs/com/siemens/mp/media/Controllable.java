// Stand-in for the Siemens phone's audio device (com.siemens.mp.media): a player's controls.
package com.siemens.mp.media;

public interface Controllable {
    Object getControl(String controlType);
}
