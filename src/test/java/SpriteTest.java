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
			int[] drawn = pixels( image ), expected = new int[3600];
			Arrays.fill( expected, WHITE );
			// Each pixel of the plain frame, flipped, then turned a quarter clockwise.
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
			}
			assertArrayEquals( "transform " + t, expected, drawn );
		}
	}
}
