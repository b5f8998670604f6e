import java.util.Vector;

import javax.microedition.media.Player;

/*
	Sound.
	Holds the game's cached players, so that they can all be stopped when the game is paused.
*/
public class Sound {
	static Vector			players					= new Vector();											// The game's cached players.

	// Stops every cached player.
	static void stopAll() {
		for ( int i = 0; i < players.size(); i++ ) {
			// A player that fails to stop is passed over, so the rest are still stopped.
			try {
				( ( Player ) players.elementAt( i ) ).stop();
			} catch ( Exception e ) {
			}
		}
	}
}
