import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

class TextItem {

	/**
	 * Must be set before any draw call.
	 */
	static TennisGameCanvas screen;

	public TextItem(String t, int x, int y, int c, int w, Font f) {
		this.text = t;
		this.x = x;
		this.y = y;
		this.anchor = c;
		this.maxWidth = w;
		this.font = f;		
	}
	
	/**
	 * Left mode draws at column 0, right mode at the last column, keeping only y's vertical anchor
	 * bits.
	 */
	public void draw(Graphics gr, boolean useLeftScreen) {
		gr.setFont(font);
		if (useLeftScreen) {
			screen.drawOutlinedText(gr, text, 0, x, y & (Graphics.TOP | Graphics.BASELINE | Graphics.BOTTOM) | Graphics.LEFT, anchor, maxWidth);
		} else {
			screen.drawOutlinedText(gr, text, screen.getWidth() - 1, x, y & (Graphics.TOP | Graphics.BOTTOM | Graphics.BASELINE) | Graphics.RIGHT, anchor, maxWidth);
		}		
	}

	String text;
	int x;
	int y;
	int anchor;
	int maxWidth;
	Font font;

}
