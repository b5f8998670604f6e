import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/*
	Game.
	The game itself: it loads the common data, the English texts and the font on its first frame,
	then draws the title screen every frame until the right softkey stops the game.
*/
public class Game extends GameCanvas {
	static boolean			soundEnabled			= true;												// The printed configuration says sound_enable = true.
	static int				sfxTimer;
	static boolean			redrawPending;
	static String			language, titleText, subtitleText;
	static Sprite			font;

	public Game( MIDlet midlet, Display display ) {
		super( midlet, display );
	}

	// Reads the pixels of a region of the image as ARGB values.
	static void getImageRGB( Image image, int[] rgb, int offset, int scanlength, int x, int y, int width, int height ) {
		image.getRGB( rgb, offset, scanlength, x, y, width, height );
	}

	void update() throws Exception {
		// font stays null until the first frame has loaded it, so the loading below runs only
		// once.
		if ( font == null ) {
			// Object 2 of the English pack is its text bank; strings 2 to 4 are the title, the
			// language code and the subtitle.
			loadTextBank( "/EN", 2 );
			titleText = getText( 2 );
			language = getText( 3 );
			subtitleText = getText( 4 );

			// Object 0 of the common pack is the sine table. The pack stays the open resource, so
			// the font and its char map are read from it next.
			loadResource( "/DATA", 0, -1 );
			font = new Sprite();
			font.load( readBytes( 1 ), 0 );
			font.setCharMap( (short[]) loadObject( 2 ) );
			closeStream();
			font.cacheRange( 0, 0, -1, -1 );
		}

		int width = getWidth();
		setRgbColor( 0, 0, 0 );
		fillRectangle( 0, 0, width, getHeight() );
		font.drawString( graphics, titleText, width >> 1, 20, Graphics.TOP | Graphics.HCENTER );
		// Wrapping at width - 16 leaves 8 pixels on each side, so 160 pixels on a 176-wide screen.
		font.drawWrapped( graphics, subtitleText, font.wrapText( subtitleText, width - 16 ), width >> 1, 40, 0, -1, Graphics.TOP | Graphics.HCENTER );

		// The right softkey quits.
		if ( isKeyPressed( 19 ) ) stopGame();
	}
}
