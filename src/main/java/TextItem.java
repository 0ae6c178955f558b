/*
 * Holds one line of styled text and draws it outlined through a canvas shared by every item,
 * pinned to the left or right screen edge. The static screen must be assigned before any draw
 * call.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

class TextItem {

	static TennisGameCanvas screen;

	public TextItem(String text, int y, int anchor, int bgcolor, int color, Font font) {
		this.text = text;
		this.y = y;
		this.anchor = anchor;
		this.bgcolor = bgcolor;
		this.color = color;
		this.font = font;		
	}
	
	/**
	 * Left mode draws at column 0, right mode at the last column, keeping only the vertical anchor
	 * bits.
	 */
	public void draw(Graphics gr, boolean useLeftScreen) {
		gr.setFont(font);
		if (useLeftScreen) {
			screen.drawOutlinedText(gr, text, 0, y, anchor & (Graphics.TOP | Graphics.BASELINE | Graphics.BOTTOM) | Graphics.LEFT, bgcolor, color);
		} else {
			// Column getWidth() - 1 is the last pixel column, so right anchoring ends the text
			// flush with the screen edge.
			screen.drawOutlinedText(gr, text, screen.getWidth() - 1, y, anchor & (Graphics.TOP | Graphics.BOTTOM | Graphics.BASELINE) | Graphics.RIGHT, bgcolor, color);
		}		
	}

	String text;
	int y;
	int anchor;
	int bgcolor;
	int color;
	Font font;

}
