// Stand-in for the Siemens phone firmware's com.siemens.mp.color_game.LayerManager (no registry serves
// it): hands on to MIDP 2.0's javax.microedition.lcdui.game.LayerManager, which does the same work.
package com.siemens.mp.color_game;

public class LayerManager extends javax.microedition.lcdui.game.LayerManager {
}
