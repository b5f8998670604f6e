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
			double radians = angle * Math.PI / 1024;
			assertEquals( "sine " + angle, 4096 * Math.sin( radians ), GameCanvas.sine( angle ), 1 );
			assertEquals( "cosine " + angle, 4096 * Math.cos( radians ), GameCanvas.cosine( angle ), 1 );
		}
	}
}
