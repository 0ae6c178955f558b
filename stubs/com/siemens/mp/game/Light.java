// Stand-in for the Siemens phone's display light (com.siemens.mp.game.Light, a device): prints what
// the phone would do.
package com.siemens.mp.game;

public class Light {
    public static void setLightOn() {
        System.out.println("Light: on");
    }

    public static void setLightOff() {
        System.out.println("Light: off");
    }
}
