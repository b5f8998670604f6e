import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/*
	Game MIDlet.
	The application that the phone starts: it creates the game canvas and starts its loop.
*/
public class GameMIDlet extends MIDlet {
	static Game				game;

	protected void startApp() {
		// startApp is called again when the phone resumes the application: the game is made once.
		if ( game != null ) return;

		Display display = Display.getDisplay( this );
		game = new Game( this, display );

		// The constructor's switch to the canvas is queued. Started after it, the loop does not
		// make the canvas current a second time, which would pause the game from its first frame.
		display.callSerially( new Runnable() {
			public void run() {
				game.startGame();
			}
		} );
	}

	protected void pauseApp() {
		// The phone calls this when it suspends the application, so the game pauses with it.
		GameCanvas.pause();
	}

	protected void destroyApp( boolean unconditional ) {
		// The loop is stopped whether or not the destroy is unconditional.
		GameCanvas.stopGame();
	}
}
