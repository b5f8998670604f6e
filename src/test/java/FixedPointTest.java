/*
 * Checks GameCanvas' fixed-point helpers against hand-worked values. The sine test first loads
 * object 0 of the DATA pack, because sine and cosine read the table that loadResource keeps; the
 * other tests need no resource.
 */
import org.junit.Test;

import static org.junit.Assert.*;

/*
	GameCanvas' fixed-point maths: 12 fraction bits, 2048 angle units a turn.
*/
public class FixedPointTest {

	@Test
	public void sineAndCosineFollowTheCircleInEveryQuadrant() throws Exception {
		GameCanvas.loadResource( "/DATA", 0, -1 );
		// 0, 90, 180 and 270 degrees, an angle inside each quadrant and a negative one.
		for ( int angle : new int[] { 0, 512, 1024, 1536, 200, 768, 1300, 1792, -512, -300 } ) {
			// 1024 angle units are half a turn, so 512 units become π/2.
			double radians = angle * Math.PI / 1024;
			// The tolerance of 1 allows for the table's rounding.
			assertEquals( "sine " + angle, 4096 * Math.sin( radians ), GameCanvas.sine( angle ), 1 );
			assertEquals( "cosine " + angle, 4096 * Math.cos( radians ), GameCanvas.cosine( angle ), 1 );
		}
	}

	@Test
	public void conversionsProductsAndQuotientsRound() {
		assertEquals( 12288, GameCanvas.toFixed( 3 ) );
		assertEquals( -4096, GameCanvas.toFixed( -1 ) );
		// Halves round up, also for negatives.
		assertEquals( 2, GameCanvas.fromFixed( 6144 ) );
		assertEquals( 1, GameCanvas.fromFixed( 6143 ) );
		assertEquals( -1, GameCanvas.fromFixed( -6144 ) );
		assertEquals( -2, GameCanvas.fromFixed( -6145 ) );
		// 1.5 times 2.0: 6144 × 8192 / 4096 = 12288, which is 3.0.
		assertEquals( 12288, GameCanvas.mulFixed( 6144, 8192 ) );
		assertEquals( 1, GameCanvas.mulFixed( 1, 2048 ) );
		// The raw product, -12 × 2^36, does not fit in 32 bits.
		assertEquals( -12 << 24, GameCanvas.mulFixed( 3 << 20, -4 << 16 ) );
		// Quotients round to the nearest: 1/3 is 1365.33, 2/3 is 2730.67, -1/3 is -1365.33.
		assertEquals( 1365, GameCanvas.divFixed( 4096, 12288 ) );
		assertEquals( 2731, GameCanvas.divFixed( 8192, 12288 ) );
		assertEquals( -1365, GameCanvas.divFixed( -4096, 12288 ) );
	}

	@Test
	public void signsAndAngleUnits() {
		assertTrue( GameCanvas.sameSign( 3, 5 ) );
		assertTrue( GameCanvas.sameSign( -2, -7 ) );
		assertFalse( GameCanvas.sameSign( -3, 5 ) );
		// Zero is grouped with the positives here.
		assertFalse( GameCanvas.sameSign( 0, -1 ) );
		assertEquals( 512, GameCanvas.degreesToAngle( 90 ) );
		// 1 degree is about 5.69 units; the expected value is 5, not 6.
		assertEquals( 5, GameCanvas.degreesToAngle( 1 ) );
		assertEquals( -1024, GameCanvas.degreesToAngle( -180 ) );
		assertEquals( 90, GameCanvas.angleToDegrees( 512 ) );
		assertEquals( 270, GameCanvas.angleToDegrees( 1536 ) );
	}

	@Test
	public void randomRangeStaysWithinLowAndHigh() {
		GameCanvas.seedRandom( 7 );
		boolean[] seen = new boolean[5];
		for ( int i = 0; i < 1000; i++ )
			seen[GameCanvas.randomRange( -2, 3 ) + 2] = true;
		assertArrayEquals( new boolean[] { true, true, true, true, true }, seen );
		// Equal bounds give that bound.
		assertEquals( 4, GameCanvas.randomRange( 4, 4 ) );
	}
}
