import java.lang.reflect.Proxy;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.*;

/*
	The real GameMIDlet on the emulated phone (176x220, portrait): start, keys, pause and resume.
*/
public class GameTest {

	@BeforeClass
	public static void startGame() throws Exception {
		Emulator.start();
	}

	@Test
	public void startRunsFramesAndDrawsTheTitleScreen() throws Exception {
		// The loop runs by itself, so only frames counted after this point are waited for.
		int frames = GameCanvas.frameCount;
		Emulator.waitFor( () -> GameCanvas.frameCount > frames + 3 );
		assertFalse( GameCanvas.paused );
		assertEquals( "PROGRAM", Game.titleText );
		assertEquals( "EN", Game.language );
		assertEquals( "PRESS THE RIGHT SOFTKEY TO QUIT", Game.subtitleText );

		// The title's boxes are centred from y 20 to 26, on black.
		Image screen = Emulator.onEventThread( Emulator::frame );
		int middle = GameMIDlet.game.getWidth() / 2;
		assertEquals( 0xffffffff, Emulator.pixel( screen, middle, 23 ) );
		assertEquals( 0xff000000, Emulator.pixel( screen, middle, 10 ) );
		// The subtitle wraps: its second line, QUIT, is centred 10 pixels under the first, at y 50.
		assertEquals( 0xffffffff, Emulator.pixel( screen, middle - 10, 53 ) );
		// QUIT is 4 boxes of 5 with a spacing of 1, 23 pixels wide, so middle - 10 falls in its
		// first box and middle - 14 before it.
		assertEquals( 0xff000000, Emulator.pixel( screen, middle - 14, 53 ) );
	}

	// The state of a key after a frame: J just pressed, H held, R just released, - none.
	static String key( int key ) {
		return GameCanvas.isKeyJustPressed( key ) ? "J" : GameCanvas.isKeyPressed( key ) ? "H" : GameCanvas.isKeyJustReleased( key ) ? "R" : "-";
	}

	// Runs a frame and gives the states of key 2 (index 1), its secondary slot (8) and the left
	// softkey (18).
	static String frameKeys() {
		Emulator.frame();
		return key( 1 ) + key( 8 ) + key( 18 ) + " ";
	}

	@Test
	public void keysArePressedHeldAndReleased() throws Exception {
		String states = Emulator.onEventThread( () -> {
			GameMIDlet.game.keyPressed( Canvas.KEY_NUM2 );
			String s = frameKeys() + frameKeys();
			GameMIDlet.game.keyReleased( Canvas.KEY_NUM2 );
			s += frameKeys() + frameKeys();
			GameMIDlet.game.keyPressed( -6 );
			s += frameKeys() + frameKeys();
			GameMIDlet.game.keyReleased( -6 );
			return s + frameKeys();
		} );
		// Just pressed and just released each last one frame; the secondary slot follows key 2,
		// and -6 reaches only slot 18.
		assertEquals( "JJ- HH- RR- --- --J --R --- ", states );
	}

	@Test
	public void hideNotifyPausesAndShowNotifyResumesWithClearedKeys() throws Exception {
		boolean[] stopped = { false };
		// A Player proxy records whether stop is called, with no media behind it.
		Sound.players.addElement( Proxy.newProxyInstance( Player.class.getClassLoader(), new Class[] { Player.class }, ( proxy, method, args ) -> {
			stopped[0] |= method.getName().equals( "stop" );
			return null;
		} ) );
		// sfxTimer starts at 0, so 1500 afterwards shows that the pause set it.
		Game.sfxTimer = 0;
		Emulator.onEventThread( () -> {
			GameMIDlet.game.hideNotify();
			GameMIDlet.game.keyPressed( Canvas.KEY_NUM5 );
			return null;
		} );
		int frames = GameCanvas.frameCount;
		// No frame may run in 300 ms while the canvas is hidden.
		Thread.sleep( 300 );
		assertEquals( frames, GameCanvas.frameCount );
		assertEquals( 1500, Game.sfxTimer );
		assertTrue( stopped[0] );

		Emulator.onEventThread( () -> {
			GameMIDlet.game.showNotify();
			return null;
		} );
		// The key pressed while hidden is cleared by showNotify.
		assertEquals( 0, GameCanvas.keyCounts[5] );
		Emulator.waitFor( () -> GameCanvas.frameCount > frames + 3 );

		// A loop pass more than 2 s after the last one forces a pause and a resume. The loop
		// stamps each pass, so the stamp is set back until it has been seen.
		Game.sfxTimer = 0;
		GameCanvas.resumed = false;
		Emulator.waitFor( () -> {
			if ( !GameCanvas.resumed ) GameCanvas.lastRunTime = System.currentTimeMillis() - 3000;
			return GameCanvas.resumed;
		} );
		assertEquals( 1500, Game.sfxTimer );
		assertFalse( GameCanvas.paused );
	}
}
