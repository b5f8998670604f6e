import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.device.DeviceFactory;
import org.microemu.device.impl.DeviceDisplayImpl;
import org.microemu.device.impl.Rectangle;

import static org.junit.Assert.*;

/*
	A landscape screen (320x240) shows the warning and runs no game frame; back to portrait the
	game runs.
*/
public class LandscapeTest {

	@Test
	public void landscapeShowsTheWarningUntilPortrait() throws Exception {
		// A 320x240 screen is wider than tall, which the game takes as the wrong orientation.
		Emulator.start( "--resizableDevice", "320", "240" );
		// The first warning frame loads the English bank for its language code.
		Emulator.waitFor( () -> "EN".equals( Game.language ) );

		// The next draws the warning, white text on black.
		Image screen = Emulator.onEventThread( Emulator::frame );
		int white = 0;
		for ( int y = 90; y < 170; y++ )
			for ( int x = 40; x < 280; x++ )
				if ( Emulator.pixel( screen, x, y ) == 0xffffffff ) white++;
		assertTrue( white > 100 );
		assertTrue( GameCanvas.orientationBad );
		// While the warning shows, no game frame runs.
		assertEquals( 0, GameCanvas.frameCount );

		( (DeviceDisplayImpl) DeviceFactory.getDevice().getDeviceDisplay() ).setDisplayRectangle( new Rectangle( 0, 0, 240, 320 ) );
		Emulator.onEventThread( () -> {
			MIDletBridge.getMIDletAccess().getDisplayAccess().sizeChanged();
			return null;
		} );
		Emulator.waitFor( () -> GameCanvas.frameCount > 3 );
		assertFalse( GameCanvas.orientationBad );
		assertEquals( "PROGRAM", Game.titleText );
	}
}
