// Stand-in for the Siemens phone's audio device (com.siemens.mp.media.Player): prints the name of the
// sound it would play; no real audio.
package com.siemens.mp.media;

import com.siemens.mp.media.control.VolumeControl;

public class Player implements Controllable, VolumeControl {
    private final String name;
    private int level = 100;

    Player(String name) {
        this.name = name;
    }

    public void realize() {
    }

    public void prefetch() {
    }

    public void start() {
        System.out.println("Sound: " + name + " (volume " + level + ")");
    }

    public void stop() {
    }

    public Object getControl(String controlType) {
        return "VolumeControl".equals(controlType) ? this : null;
    }

    public int setLevel(int level) {
        this.level = level;
        return level;
    }
}
