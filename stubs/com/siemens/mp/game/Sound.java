// Stand-in for the Siemens phone's com.siemens.mp.game.Sound (a device): only the type is used.
package com.siemens.mp.game;

public class Sound {
}
