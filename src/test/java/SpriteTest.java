import java.util.Arrays;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.*;

/*
	Sprite: loading, images, painting, transforms and sprite fonts, with sprite bytes built by the
	tests' pack writer and images from the emulated phone.
*/
public class SpriteTest {
	static final int		RED = 0xffff0000, GREEN = 0xff00ff00, BLUE = 0xff0000ff, YELLOW = 0xffffff00, WHITE = 0xffffffff;

	@BeforeClass
	public static void phone() throws Exception {
		Emulator.device();
	}

	static Sprite load( byte[] data ) {
		Sprite sprite = new Sprite();
		sprite.load( data, 0 );
		return sprite;
	}

	// One frame of w x h pixels, one module, one subframe.
	static Sprite single( int w, int h, int magic, int[] palette, int encoding, byte[] pixels ) {
		return load( PackWriter.sprite( new int[][] { { 0, 0, w, h } }, new int[][] { { 0, 0, 0, 0 } }, new int[][] { { 1, 0, 0, 0, 0, 0 } }, new int[0][], new int[0][], magic, new int[][] { palette }, encoding, new byte[][] { pixels } ) );
	}

	// Frame 0: 2x1, red then green; frame 1 (source x 3): 1x2, blue over yellow; three palettes.
	// Subframe 0: frame 0 at (3, 1), frame 1 at (-2, 4). Subframe 1: subframe 0 nested (flag
	// 16), then frame 0. Animation 0: one part, subframe 0 at (5, 2), flipped on x.
	static Sprite twoModules() {
		int[] colours = { WHITE, RED, GREEN, BLUE, YELLOW };
		return load( PackWriter.sprite( new int[][] { { 0, 0, 2, 1 }, { 3, 0, 1, 2 } }, new int[][] { { 0, 3, 1, 0 }, { 1, -2, 4, 0 }, { 0, 0, 0, 16 }, { 0, 0, 0, 0 } }, new int[][] { { 2, 0, 0, 0, 7, 9 }, { 2, 2, 0, 0, 0, 0 } }, new int[][] { { 0, 0, 5, 2, 1 } }, new int[][] { { 1, 0 } }, 0x8888, new int[][] { colours, { 0, YELLOW, BLUE, GREEN, RED }, colours }, 0x5602, new byte[][] { { 1, 2 }, { 3, 4 } } ) );
	}

	static Image blank() {
		return Image.createImage( 60, 60 );
	}

	static int[] pixels( Image image ) {
		int[] rgb = new int[3600];
		image.getRGB( rgb, 0, 60, 0, 0, 60, 60 );
		return rgb;
	}

	@Test
	public void loadingReadsEverySection() {
		Sprite sprite = twoModules();
		assertEquals( 2, sprite.frameCount );
		assertEquals( 3, sprite.srcX[1] );
		assertEquals( -2, sprite.getModuleOffsetX( 0, 1 ) );
		assertEquals( 4, sprite.getModuleOffsetY( 0, 1 ) );
		assertEquals( 16, sprite.getModuleFlags( 1, 0 ) );
		assertEquals( 7, sprite.getAnchorX( 0 ) );
		assertEquals( 9, sprite.getAnchorY( 0 ) );
		assertEquals( 1, sprite.getPartCount( 0 ) );
		assertEquals( 5, sprite.partOffsetX[0] );
		assertEquals( 3, sprite.paletteCount );
		assertArrayEquals( new int[] { BLUE, YELLOW }, Arrays.copyOf( (int[]) sprite.getPixels( 1, false ), 2 ) );
	}

	@Test
	public void palettesConvertEachColourFormat() {
		// magic, stored colour, ARGB as each format's comment gives it.
		int[][] cases = { { 0x8888, 0x12345678, 0x12345678 }, { 0x4444, 0xf8a0, 0xff88aa00 }, { 0x5515, 0xfc1f, 0xfff800f8 }, { 0x5515, 0x03e0, 0x0000f800 }, { 0x6505, 0x07e0, 0xff00fc00 }, { 0x6505, 0xf81f, 0x00f800f8 } };
		for ( int[] c : cases )
			assertEquals( Integer.toHexString( c[1] ), c[2], ( (int[]) single( 1, 1, c[0], new int[] { c[1] }, 0x5602, new byte[1] ).getPixels( 0, false ) )[0] );
	}

	@Test
	public void pixelsDecodeInEachEncoding() {
		// The indexes 1 0 1 1 0 0 0 1 in each encoding.
		Object[][] cases = { { 0x0200, new byte[] { (byte) 0xb1 } }, { 0x0400, new byte[] { 0x45, 0x01 } }, { 0x1600, new byte[] { 0x10, 0x11, 0x00, 0x01 } }, { 0x5602, new byte[] { 1, 0, 1, 1, 0, 0, 0, 1 } }, { 0x64f0, new byte[] { 1, 0, 3, 4, 1 } }, { 0x27f1, new byte[] { 1, 0, (byte) 130, 1, (byte) 131, 0, 1 } }, { 0x56f2, new byte[] { (byte) 130, 1, 0, 2, 1, 3, 0, 1, 1 } } };
		for ( Object[] c : cases ) {
			Sprite sprite = single( 4, 2, 0x8888, new int[] { WHITE, RED }, (Integer) c[0], (byte[]) c[1] );
			assertArrayEquals( Integer.toHexString( (Integer) c[0] ), new int[] { 1, 0, 1, 1, 0, 0, 0, 1 }, Arrays.copyOf( (int[]) sprite.getPixels( 0, true ), 8 ) );
		}
	}

	@Test
	public void imagesAreCachedSharedCutAndReleased() {
		Sprite sprite = twoModules();
		sprite.cacheRange( 0, 0, -1, -1 );
		sprite.cacheRange( 1, 0, -1, -1 );
		sprite.cacheRange( 2, 0, 1, 0 );
		assertEquals( GREEN, Emulator.pixel( sprite.images[0][0], 1, 0 ) );
		assertEquals( BLUE, Emulator.pixel( sprite.images[1][0], 1, 0 ) );
		assertSame( sprite.images[0][1], sprite.images[2][1] );
		sprite.releaseImage( 0, 1 );
		assertNull( sprite.images[0][1] );
		sprite.releaseImage( 1, -1 );
		assertNull( sprite.images[1] );

		// Subframe 1 uses frame 0 only.
		sprite = twoModules();
		sprite.cacheFrameImages( 0, 1 );
		assertNotNull( sprite.images[0][0] );
		assertNull( sprite.images[0][1] );

		// Frames cut out of a 4x2 image at their source positions.
		int[] source = new int[8];
		for ( int i = 0; i < 8; i++ )
			source[i] = 0xff000000 | i;
		Sprite.pixelBuffer = new int[2];
		sprite.createImages( Image.createRGBImage( source, 4, 2, true ) );
		assertEquals( 0xff000001, Emulator.pixel( sprite.images[0][0], 1, 0 ) );
		assertEquals( 0xff000007, Emulator.pixel( sprite.images[0][1], 0, 1 ) );
		Sprite.pixelBuffer = null;

		sprite.clearPixelData();
		assertNull( sprite.getPixels( 0, false ) );
	}

	@Test
	public void framesAndPartsPaintAtTheirOffsets() {
		Sprite sprite = twoModules();
		sprite.cacheRange( 0, 0, -1, -1 );
		Image image = blank();
		Graphics g = image.getGraphics();
		sprite.paintFrameAt( g, 0, 20, 20 );
		assertEquals( RED, Emulator.pixel( image, 23, 21 ) );
		assertEquals( GREEN, Emulator.pixel( image, 24, 21 ) );
		assertEquals( YELLOW, Emulator.pixel( image, 18, 25 ) );

		// The part: subframe 0 at (5, 2) from (20, 40), mirrored.
		sprite.paintFrame( g, 0, 0, 20, 40, 0 );
		assertEquals( GREEN, Emulator.pixel( image, 20, 43 ) );
		assertEquals( RED, Emulator.pixel( image, 21, 43 ) );
		assertEquals( BLUE, Emulator.pixel( image, 26, 46 ) );

		int[] bounds = new int[4];
		sprite.computeBounds( bounds, 0, 0, 0, 0 );
		assertArrayEquals( new int[] { -2, 1, 5, 6 }, bounds );
		assertEquals( 3, sprite.countFrames( 1 ) );

		// Culling: a module across the clip's edge is drawn, one outside it is not.
		image = blank();
		g = image.getGraphics();
		g.setClip( 0, 0, 24, 22 );
		sprite.paintFrameAt( g, 0, 20, 20 );
		assertEquals( RED, Emulator.pixel( image, 23, 21 ) );
		assertEquals( WHITE, Emulator.pixel( image, 18, 24 ) );
	}

	@Test
	public void eachTransformMovesTheFrameAsOnePiece() {
		Sprite sprite = twoModules();
		sprite.cacheRange( 0, 0, -1, -1 );
		Image image = blank();
		sprite.paintFrameWithFlags( image.getGraphics(), 0, 30, 30, 0 );
		int[] plain = pixels( image );
		for ( int t = 0; t < 8; t++ ) {
			image = blank();
			sprite.paintFrameWithFlags( image.getGraphics(), 0, 30, 30, t );
			int[] drawn = pixels( image ), expected = new int[3600], box = { 60, 60, 0, 0 }, bounds = new int[4];
			Arrays.fill( expected, WHITE );
			// Each pixel of the plain frame, flipped, then turned a quarter clockwise; box spans them.
			for ( int i = 0; i < 3600; i++ ) {
				int x = i % 60 - 30, y = i / 60 - 30, swap;
				if ( plain[i] == WHITE ) continue;
				if ( ( t & 1 ) != 0 ) x = -x - 1;
				if ( ( t & 2 ) != 0 ) y = -y - 1;
				if ( ( t & 4 ) != 0 ) {
					swap = x;
					x = -y - 1;
					y = swap;
				}
				expected[( y + 30 ) * 60 + x + 30] = plain[i];
				box = new int[] { Math.min( box[0], x + 30 ), Math.min( box[1], y + 30 ), Math.max( box[2], x + 31 ), Math.max( box[3], y + 31 ) };
			}
			assertArrayEquals( "transform " + t, expected, drawn );
			sprite.computeBounds( bounds, 0, 30, 30, t );
			assertArrayEquals( "bounds under transform " + t, box, bounds );
		}
	}

	static byte[] ones( int n ) {
		byte[] bytes = new byte[n];
		Arrays.fill( bytes, (byte) 1 );
		return bytes;
	}

	// A font: frame 0 (4x6, index 0) sets the metrics, its module at x 1 the char spacing; 'A'
	// is frame 1 (2x6, index 1), 'a' frame 2 (6x6, index 1), every other character frame 0.
	// Palette 0 is red and green, palette 1 blue and yellow.
	static Sprite font() {
		Sprite font = load( PackWriter.sprite( new int[][] { { 0, 0, 4, 6 }, { 0, 0, 2, 6 }, { 0, 0, 6, 6 } }, new int[][] { { 0, 1, 0, 0 }, { 1, 0, 0, 0 }, { 2, 0, 0, 0 } }, new int[][] { { 1, 0, 0, 0, 0, 0 }, { 1, 1, 0, 0, 0, 0 }, { 1, 2, 0, 0, 0, 0 } }, new int[0][], new int[0][], 0x8888, new int[][] { { RED, GREEN }, { BLUE, YELLOW } }, 0x5602, new byte[][] { new byte[24], ones( 12 ), ones( 36 ) } ) );
		short[] map = new short[128];
		map['A'] = 1;
		map['a'] = 2;
		font.setCharMap( map );
		font.cacheRange( 0, 0, -1, -1 );
		font.cacheRange( 1, 0, -1, -1 );
		return font;
	}

	@Test
	public void fontsMeasureAndDrawText() {
		Sprite font = font();
		assertEquals( 6, font.getLineHeight() );
		assertEquals( 3, font.getLineGap() );
		// "A A": 2 and 1 spacing, a space of 4, 2; the last spacing is not counted.
		font.measureString( "A A" );
		assertEquals( 9, Sprite.textWidth );
		font.measureString( "A\nAB" );
		assertEquals( 7, Sprite.textWidth );
		assertEquals( 15, Sprite.textHeight );
		assertEquals( 7, font.measureRange( "AB AB", 3, 5 ) );

		Image image = blank();
		Graphics g = image.getGraphics();
		font.drawString( g, "AB", 10, 0, Graphics.TOP | Graphics.LEFT );
		assertEquals( GREEN, Emulator.pixel( image, 10, 0 ) );
		assertEquals( WHITE, Emulator.pixel( image, 13, 0 ) );
		assertEquals( RED, Emulator.pixel( image, 14, 0 ) );
		font.drawString( g, "AB", 30, 10, Graphics.TOP | Graphics.HCENTER );
		assertEquals( GREEN, Emulator.pixel( image, 27, 10 ) );
		assertEquals( WHITE, Emulator.pixel( image, 26, 10 ) );
		font.drawString( g, "A", 50, 10, Graphics.TOP | Graphics.RIGHT );
		assertEquals( GREEN, Emulator.pixel( image, 48, 10 ) );
		assertEquals( WHITE, Emulator.pixel( image, 50, 10 ) );
		// Character 1 and a palette number switch the palette for the rest of the string.
		font.drawString( g, "A\u0001\u0001A", 10, 20, Graphics.TOP | Graphics.LEFT );
		assertEquals( GREEN, Emulator.pixel( image, 10, 20 ) );
		assertEquals( YELLOW, Emulator.pixel( image, 13, 20 ) );
		assertEquals( 0, font.getActivePalette() );

		// Each line centred on its own width, the second 9 pixels under the first.
		font.drawMultiline( g, "A\nAB", 30, 30, Graphics.TOP | Graphics.HCENTER );
		assertEquals( GREEN, Emulator.pixel( image, 29, 30 ) );
		assertEquals( GREEN, Emulator.pixel( image, 27, 39 ) );
		assertEquals( WHITE, Emulator.pixel( image, 29, 39 ) );
	}

	@Test
	public void textWrapsAtSpacesAlikeInBothCases() {
		Sprite font = font();
		// Two lines: up to character 3 and 8 pixels wide, up to character 5 and 8 pixels wide.
		short[] breaks = Arrays.copyOf( font.wrapText( "AB AB", 10 ), 5 );
		assertArrayEquals( new short[] { 2, 3, 8, 5, 8 }, breaks );
		assertArrayEquals( breaks, Arrays.copyOf( font.wrapText( "ab ab", 10 ), 5 ) );

		Image image = blank();
		font.drawWrapped( image.getGraphics(), "AB AB", font.wrapText( "AB AB", 10 ), 30, 0, 0, -1, Graphics.TOP | Graphics.HCENTER );
		assertEquals( GREEN, Emulator.pixel( image, 26, 0 ) );
		assertEquals( GREEN, Emulator.pixel( image, 26, 9 ) );
		assertEquals( WHITE, Emulator.pixel( image, 26, 18 ) );
	}
}
