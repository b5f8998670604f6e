import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;

import static org.junit.Assert.assertTrue;

/*
	Test helper: MicroEmulator inside the test's JVM, headless, with the test's own classes.
*/
class Emulator {

	// Sets up the emulated phone (images, record stores) with the given emulator arguments.
	static Common device( String... args ) throws Exception {
		// Headless keeps its emulator in a private field; reflection takes it so the tests can set
		// its parameters themselves.
		Field field = Headless.class.getDeclaredField( "emulator" );
		field.setAccessible( true );
		Common common = (Common) field.get( new Headless() );
		// Record stores live in memory, and the system class loader lets the MIDlet share the
		// tests' classes and static fields.
		ArrayList<String> params = new ArrayList<String>( Arrays.asList( "--rms", "memory", "--appclassloader", "system" ) );
		params.addAll( Arrays.asList( args ) );
		common.initParams( params, new DeviceEntry( "Default device", null, DeviceImpl.DEFAULT_LOCATION, true, false ), J2SEDevice.class );
		return common;
	}

	// Starts the real GameMIDlet on the phone and waits for its game to run.
	static void start( String... args ) throws Exception {
		ArrayList<String> params = new ArrayList<String>( Arrays.asList( args ) );
		params.add( "GameMIDlet" );
		device( params.toArray( new String[0] ) ).initMIDlet( true );
		// The state is -1 once the game stops; 0 or more means its loop runs.
		waitFor( () -> GameCanvas.state >= 0 );
	}

	// Runs task on the emulator's event thread, where key events and frames run, and returns
	// its result.
	static <T> T onEventThread( Callable<T> task ) throws Exception {
		FutureTask<T> future = new FutureTask<T>( task );
		Display.getDisplay( MIDletBridge.getCurrentMIDlet() ).callSerially( future );
		// A task that hangs fails with a timeout after 10 seconds instead of blocking the test.
		return future.get( 10, TimeUnit.SECONDS );
	}

	// Runs one frame of the game, painted into an image of the canvas' size. Call it on the
	// event thread.
	static Image frame() {
		Image image = Image.createImage( GameMIDlet.game.getWidth(), GameMIDlet.game.getHeight() );
		GameMIDlet.game.paint( image.getGraphics() );
		return image;
	}

	// The ARGB colour of one pixel of the image.
	static int pixel( Image image, int x, int y ) {
		int[] rgb = new int[1];
		image.getRGB( rgb, 0, 1, x, y, 1, 1 );
		return rgb[0];
	}

	interface Condition {
		boolean holds() throws Exception;
	}

	// Waits up to 10 seconds for the condition.
	static void waitFor( Condition condition ) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while ( !condition.holds() && System.currentTimeMillis() < end )
			Thread.sleep( 5 );
		// The condition is checked again after the deadline, so one met at the last moment still
		// passes.
		assertTrue( "timed out", condition.holds() );
	}
}
