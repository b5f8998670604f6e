import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.launcher.Launcher;

import static org.junit.Assert.*;

/*
	The right softkey quits: the loop ends and the phone destroys the MIDlet.
*/
public class QuitTest {

	@Test
	public void rightSoftkeyEndsTheLoopAndDestroysTheMIDlet() throws Exception {
		Emulator.start();
		Emulator.onEventThread( () -> {
			// -7 is the right softkey, the key the game stops on.
			GameMIDlet.game.keyPressed( -7 );
			return null;
		} );
		Emulator.waitFor( () -> MIDletBridge.getCurrentMIDlet() instanceof Launcher );
		// Stopping also drops the key counts.
		assertEquals( -1, GameCanvas.state );
		assertNull( GameCanvas.keyCounts );
	}
}
