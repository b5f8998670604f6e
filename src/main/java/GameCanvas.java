import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/*
	Game canvas.
	This class is the visible game canvas that handles the graphics rendering on the
	cell phone's screen, and handles periodic updates to the state of the game.
*/
public abstract class GameCanvas extends Canvas implements Runnable {
	// Variables used by the engine methods.
	public static Graphics	graphics				= null;

	static boolean			paused					= false;
	static boolean			resumed;
	static int				state;
	static long				frameTime;

	static boolean			painting;
	static Display			display;
	static private boolean	frameBusy;
	static MIDlet			midlet;
	static private int		frameDelay				= 33;
	private long			lastTime;																							// Last time the engine did a game update.

	static int				frameDelta;
	static private long		lastFrameTime;

	static int				totalTime;

	static int				frameCount;

	public static long		lastRunTime				= -1;

	public static boolean	resumeOnStall			= true;

	static boolean			orientationBad			= false;

	static byte[]			keyHeld, keyCounts;
	static private Hashtable			keyMap, gameKeyMap;

	// Variables used by common methods.
	static Random			random;																								// The game's pseudo-random generator.

	static private int[]				sineTable;
	static final int					QUARTER_TURN, HALF_TURN, THREE_QUARTER_TURN, FULL_TURN;								// Useful angle values.

	// Variables used only by resource reading methods.
	static private String				resourceName;																		// Name of the open resource.
	static private InputStream			resourceStream;																		// Resource file input stream.
	static private int					streamPos;
	static private short				lastEnd;
	static private int[]				offsets;																			// Offsets of the objects in the current chunk.
	static private short				chunkCount;																			// Number of chunks in the resource file.
	static private short[]				chunkStarts;																		// Index of the first object of each chunk in the resource file.
	static private int					chunkIndex;																			// Index of the currently open chunk file.
	static private byte[]				skipBuffer;
	static int							currentByte;

	// Variables used only by text methods.
	static byte[][]						stringData;
	static private int					bytesRead				= 0;
	static int 							stringCount;																		// Number of strings being loaded.
	static String						encoding				= "UTF-8";													// Encoding to apply to strings.
	static private byte[]				stringBytes;																		// Byte data of the strings.
	static private int[]				stringOffsets;
	private static String[]				strings;																			// Array of cached strings.

	// Variables used only by record store methods.
	static private RecordStore			recordStore;																		// Currently open record store.

	// Variables used only by profiling methods.
	static private String[]				eventNames;
	static private long[]				eventStarts;
	static private long[]				eventEnds;
	static private short[]				eventDepthStart;
	static private short[]				eventStack;
	static private int					eventCount;
	static private int					eventDepth;
	static private boolean				profiling;

	// Static block for non-configurable constants.
	static
	{

		currentTimeMillis();

		orientationBad = false;

		// These constants rely on the 2048-unit circle: 512, 1024, 1536 and 2048.
		QUARTER_TURN = GameCanvas.degreesToAngle( 90 );
		HALF_TURN = GameCanvas.degreesToAngle( 180 );
		THREE_QUARTER_TURN = GameCanvas.degreesToAngle( 270 );
		FULL_TURN = GameCanvas.degreesToAngle( 360 );

	}

	abstract void update() throws Exception;

	// GameCanvas constructor
	public GameCanvas( MIDlet midlet, Display display ) {
		printConfig();

		// -1 means no game loop is running. startGame sets it to 0, and stopGame or a fatal error
		// sets it back to end the loop.
		state = -1;
		frameBusy = true;

		// Store the MIDlet and its Display object for future use.
		GameCanvas.midlet = midlet;
		GameCanvas.display = display;

		// Set the canvas to the display.
		setupDisplay();

		// Initialize the key maps.
		initKeyMaps();

		// Set the initial time back.
		lastFrameTime = lastTime = currentTimeMillis();
	}

	protected final void startGame() {
		// Guards against a second start. A state of 0 or higher means the loop thread is already
		// running.
		if ( state >= 0 ) return;

		// Holds 20 slots: indices 1-17 for keypad keys, 18-19 for softkeys, and 8, 10, 11, 12, 14
		// as secondary slots for number keys.
		keyHeld = new byte[20];
		keyCounts = new byte[20];
		seedRandom( currentTimeMillis() );

		state = 0;
		new Thread( this ).start();
	}

	protected static void releaseBuffers() {
		keyHeld = keyCounts = null;
		stringData = null;
		collectGarbage();
	}

	protected static void pause() {
		// Stop all sounds while the game is paused.
		try {
			Sound.stopAll();

			// Sound stays muted for 1500 of the game's sfxTimer units after a pause.
			if ( Game.soundEnabled ) Game.sfxTimer = 1500;
		} catch ( Exception e ) {
		}

		paused = true;
	}

	protected final void resume() {
		if ( paused ) {
			// All three timestamps are reset so the first frame after a pause gets a small delta
			// and a short sleep.
			frameTime = lastFrameTime = lastTime = currentTimeMillis();

			paused = false;
			resumed = true;

			setupDisplay();

			painting = true;
			Game.redrawPending = false;
			this.repaint();

			clearKeys();
		}
	}

	public void hideNotify() {
		pause();
	}

	public void showNotify() {
		resume();
	}

	public void sizeChanged( int w, int h ) {
	}

	protected final void setupDisplay() {
		// Set the canvas as our display and request fullscreen.
		if ( display.getCurrent() != this ) {
			display.setCurrent( this );
		}

		setFullScreenMode( true );
	}

	// Creates the key map hashtables and fills them with the key codes.
	protected static void initKeyMaps() {
		createKeyTables();

		keyMap.put( new Integer( '0' ), new Integer( 6 ) ); // 0 = "0"
		keyMap.put( new Integer( '1' ), new Integer( 7 ) ); // 1 = "1"
		keyMap.put( new Integer( '2' ), new Integer( 1 ) ); // 2 = "2"
		keyMap.put( new Integer( '3' ), new Integer( 9 ) ); // 3 = "3"
		keyMap.put( new Integer( '4' ), new Integer( 3 ) ); // 4 = "4"
		keyMap.put( new Integer( '5' ), new Integer( 5 ) ); // 5 = "5"
		keyMap.put( new Integer( '6' ), new Integer( 4 ) ); // 6 = "6"
		keyMap.put( new Integer( '7' ), new Integer( 13 ) ); // 7 = "7"
		keyMap.put( new Integer( '8' ), new Integer( 2 ) ); // 8 = "8"
		keyMap.put( new Integer( '9' ), new Integer( 15 ) ); // 9 = "9"
		keyMap.put( new Integer( '#' ), new Integer( 17 ) ); // # = "#"
		keyMap.put( new Integer( '*' ), new Integer( 16 ) ); // * = "*"

		keyMap.put( new Integer( -6 ), new Integer( 18 ) ); // Left Softkey = OK
		keyMap.put( new Integer( -7 ), new Integer( 19 ) ); // Right Softkey = Cancel

		// Directional and fire key codes.
		gameKeyMap.put( new Integer( -5 ), new Integer( 5 ) ); // Fire
		gameKeyMap.put( new Integer( -1 ), new Integer( 1 ) ); // Up
		gameKeyMap.put( new Integer( -2 ), new Integer( 2 ) ); // Down
		gameKeyMap.put( new Integer( -3 ), new Integer( 3 ) ); // Left
		gameKeyMap.put( new Integer( -4 ), new Integer( 4 ) ); // Right
	}

	// Sets the game to stop the thread.
	protected static void stopGame() {
		state = -1;
	}

	/**
	 * Runs the game's loop for updating game state and rendering.
	 */
	public void run() {
		try {
			setupDisplay();

			frameBusy = false;

			// Calls the game's update routine at periodic intervals while the game state is running.
			while ( state >= 0 ) {
				// A gap of more than 2 seconds since the last loop pass is treated as a stall, and
				// a pause/resume cycle is forced to reset the timing. The non-short-circuit &
				// still evaluates resumeOnStall. A game the system has paused stays paused.
				if ( !paused && ( lastRunTime != -1 ) && ( currentTimeMillis() - lastRunTime > 2000 ) & resumeOnStall ) {
					hideNotify();
					showNotify();
				}

				lastRunTime = currentTimeMillis();

				// While paused, only yield to other threads.
				if ( paused ) {
					// Keeps lastTime from lying in the future if the clock moves backwards while
					// paused.
					lastTime = Math.min( lastTime, currentTimeMillis() );
					Thread.yield();
					continue;
				}

				// Calls the repaint function and ask to serviceRepaints
				this.repaint();
				// serviceRepaints blocks until paint returns. This keeps one update per loop pass.
				this.serviceRepaints();

				// No frame limiting while the landscape warning is shown.
				if ( orientationBad ) continue;

				long currentTime = currentTimeMillis();
				lastTime = Math.min( lastTime, currentTime );

				// Limit the frame rate.
				try {
					// Sleeps for whatever remains of the 33 ms frame budget, and always at least 1
					// ms so other threads get to run.
					Thread.sleep( Math.max( 1L, frameDelay - ( currentTime - lastTime ) ) );
				} catch ( Exception e ) {
				}

				lastTime = currentTimeMillis();
			}
		} catch ( Exception e ) {
			state = -1;
		}

		// Free the instance's resources.
		releaseBuffers();

		// Notify MIDP that the application has stopped.
		midlet.notifyDestroyed();
	}

	/** Paints the game's visuals to the canvas. */
	public void paint( Graphics g ) {

		// Any width above 240 is treated as landscape. The game draws with coordinates fixed for a
		// 240x320 portrait screen.
		if ( getWidth() > 240 ) {
			orientationBad = true;
			Sound.stopAll();
			drawOrientationWarning( g );
			return;
		}

		// Returning from landscape forces a pause/resume, which resets the frame timing and clears
		// the keys.
		if ( orientationBad ) {
			orientationBad = false;
			hideNotify();
			showNotify();
		}

		renderFrame( g );
	}

	private static void drawOrientationWarning( Graphics g ) {
		// Draw a warning message for landscape orientation.
		g.setColor( 0x000000 );
		// The clip uses landscape dimensions, 320x240, to match the warning layout.
		g.setClip( 0, 0, 320, 240 );
		g.fillRect( 0, 0, 320, 240 );
		g.setColor( 0xffffff );

		// On the first warning the language is not known yet, so this frame only loads the text
		// bank and draws no message.
		if ( Game.language == null ) {
			// Load the English text bank first to get the language code.
			loadTextBank( "/EN", 2 );
			Game.titleText = getText( 2 );
			Game.language = getText( 3 );
			Game.subtitleText = getText( 4 );
		} else if ( Game.language.equals( "EN" ) || Game.language.equals( "RU" ) ) {
			g.drawString( "This game cannot run in", 160, 90, Graphics.TOP | Graphics.HCENTER );
			g.drawString( "landscape mode.", 160, 110, Graphics.TOP | Graphics.HCENTER );
			g.drawString( "Please switch your screen", 160, 130, Graphics.TOP | Graphics.HCENTER );
			g.drawString( "back to portrait mode.", 160, 150, Graphics.TOP | Graphics.HCENTER );
		} else if ( Game.language.equals( "FR" ) ) {
			g.drawString( "Ce jeu ne peut fonctionner", 160, 90, Graphics.TOP | Graphics.HCENTER );
			g.drawString( "en mode paysage. Veuillez", 160, 110, Graphics.TOP | Graphics.HCENTER );
			g.drawString( "changer la configuration de votre", 160, 130, Graphics.TOP | Graphics.HCENTER );
			g.drawString( "ecran pour le mode portrait.", 160, 150, Graphics.TOP | Graphics.HCENTER );
		} else if ( Game.language.equals( "DE" ) ) {
			g.drawString( "Dieses Spiel funktioniert", 160, 90, Graphics.TOP | Graphics.HCENTER );
			g.drawString( "nicht im Querformat.", 160, 110, Graphics.TOP | Graphics.HCENTER );
			g.drawString( "Stelle das Display", 160, 130, Graphics.TOP | Graphics.HCENTER );
			g.drawString( "auf Hochformat um.", 160, 150, Graphics.TOP | Graphics.HCENTER );
		} else if ( Game.language.equals( "IT" ) ) {
			g.drawString( "Questo gioco non pu", 160, 90, Graphics.TOP | Graphics.HCENTER );
			g.drawString( "funzionare in mod. laterale.", 160, 110, Graphics.TOP | Graphics.HCENTER );
			g.drawString( "Usa il telefono in modalit", 160, 130, Graphics.TOP | Graphics.HCENTER );
			g.drawString( "pieghevole aperto.", 160, 150, Graphics.TOP | Graphics.HCENTER );
		} else if ( Game.language.equals( "BR" ) || Game.language.equals( "PT" ) ) {
			g.drawString( "Este jogo no roda", 160, 90, Graphics.TOP | Graphics.HCENTER );
			g.drawString( "no modo paisagem.", 160, 110, Graphics.TOP | Graphics.HCENTER );
			g.drawString( "Favor mudar sua tela", 160, 130, Graphics.TOP | Graphics.HCENTER );
			g.drawString( "para o modo retrato.", 160, 150, Graphics.TOP | Graphics.HCENTER );
		} else if ( Game.language.equals( "SP" ) ) {
			g.drawString( "El juego no funciona", 160, 90, Graphics.TOP | Graphics.HCENTER );
			g.drawString( "en modo horizontal.", 160, 110, Graphics.TOP | Graphics.HCENTER );
			g.drawString( "Por favor, pon tu pantalla", 160, 130, Graphics.TOP | Graphics.HCENTER );
			g.drawString( "en modo vertical.", 160, 150, Graphics.TOP | Graphics.HCENTER );
		}
		System.out.println( "555555555555555" );
		orientationBad = true;
	}

	/** Renders a frame, making sure two frames are never rendered at the same time. */
	private void renderFrame( Graphics g ) {
		// Only render when the game isn't paused and no other frame is in progress.
		if ( paused || frameBusy ) return;

		// Mark that we are painting the frame.
		frameBusy = true;

		// Update the key states.
		updateKeys();

		// Store the time of this frame.
		// Make sure the delta time doesn't exceed 1 second or is negative.
		frameTime = currentTimeMillis();

		frameDelta = (int) ( frameTime - lastFrameTime );

		// Clamps the delta to 0..1000 ms so a clock jump or a long stall cannot make the game
		// advance too far.
		if ( frameDelta < 0 ) frameDelta = 0;

		if ( frameDelta > 1000 ) frameDelta = 1000;

		lastFrameTime = frameTime;

		// Update the total time and the frame count.
		totalTime += frameDelta;

		frameCount++;

		// Paint the frame.
		try {
			GameCanvas.graphics = g;
			// update() draws through the static graphics field, which is only valid during this
			// call.
			update();
		} catch ( Exception e ) {
			state = -1;
		}

		painting = false;

		// Mark that we are done with the frame.
		frameBusy = false;
	}

	static void printConfig() {
		System.out.println( "" );
		System.out.println( "" );
		System.out.println( "GLLib configuration (after the merge with your GLLibConfiguration.java file):" );
		System.out.println( "" );
		System.out.println( "This GLLib was compiled for   : MIDP2" );
		System.out.println( "" );

		// Entries marked with "*" differ from the default value.
		System.out.print( "*" );
		System.out.print( " " );
		System.out.print( " " );
		System.out.println( "screenWidth                                  = 240" );
		System.out.print( "*" );
		System.out.print( " " );
		System.out.print( " " );
		System.out.println( "screenHeight                                 = 320" );
		System.out.print( "   " );
		System.out.println( "lowMemoryLimit                               = 0" );
		System.out.print( "   " );
		System.out.println( "useFrameDT                                   = true" );
		System.out.print( "   " );
		System.out.println( "platformRequestOnExit                        = true" );
		System.out.print( "   " );
		System.out.println( "disableNotifyDestroyed                       = false" );
		System.out.print( "   " );
		System.out.println( "useSafeFillRect                              = false" );
		System.out.print( "   " );
		System.out.println( "useDrawLineClippingBug                       = false" );
		System.out.print( "   " );
		System.out.println( "useSafeDrawRegion                            = true" );
		System.out.print( "   " );
		System.out.println( "useSoftwareDoubleBuffer                      = false" );
		System.out.print( "*" );
		System.out.print( " " );
		System.out.print( " " );
		System.out.println( "FPSLimiter                                   = 30" );
		System.out.print( "*" );
		System.out.print( " " );
		System.out.print( " " );
		System.out.println( "useSleepInsteadOfYield                       = true" );
		System.out.print( "   " );
		System.out.println( "useCallSerially                              = false" );
		System.out.print( "   " );
		System.out.println( "useFakeInterruptHandling                     = false" );
		System.out.print( "   " );
		System.out.println( "    FakeInterruptThreshold                   = 3000" );
		System.out.print( "   " );
		System.out.println( "softkeyOKOnLeft                              = true" );
		System.out.print( "   " );
		System.out.println( "keycodeLeftSoftkey                           = -6" );
		System.out.print( "   " );
		System.out.println( "keycodeRightSoftkey                          = -7" );
		System.out.print( "   " );
		System.out.println( "keycodeFire                                  = -5" );
		System.out.print( "   " );
		System.out.println( "keycodeUp                                    = -1" );
		System.out.print( "   " );
		System.out.println( "keycodeDown                                  = -2" );
		System.out.print( "   " );
		System.out.println( "keycodeLeft                                  = -3" );
		System.out.print( "   " );
		System.out.println( "keycodeRight                                 = -4" );
		System.out.print( "   " );
		System.out.println( "useKeyAccumulation                           = true" );
		System.out.print( "   " );
		System.out.println( "useAbsoluteValueOfKeyCode                    = false" );
		System.out.print( "   " );
		System.out.println( "useFlashLightInsteadOfVibration              = false" );
		System.out.print( "*" );
		System.out.print( " " );
		System.out.print( " " );
		System.out.println( "math_fixedPointBase                          = 12" );
		System.out.print( "*" );
		System.out.print( " " );
		System.out.print( " " );
		System.out.println( "math_angleFixedPointBase                     = 11" );
		System.out.print( "   " );
		System.out.println( "math_AtanUseCacheTable                       = true" );
		System.out.print( "   " );
		System.out.println( "text_useStringCache                          = true" );
		System.out.print( "   " );
		System.out.println( "sound_enable                                 = true" );
		System.out.print( "*" );
		System.out.print( " " );
		System.out.print( " " );
		System.out.println( "    sound_enableThread                       = false" );
		System.out.print( "   " );
		System.out.println( "    sound_useJSR135                          = true" );
		System.out.print( "*" );
		System.out.print( " " );
		System.out.print( " " );
		System.out.println( "    sound_useCachedPlayers                   = true" );
		System.out.print( "*" );
		System.out.print( " " );
		System.out.print( " " );
		System.out.println( "        sound_useRealizedPlayers             = true" );
		System.out.print( "*" );
		System.out.print( " " );
		System.out.print( " " );
		System.out.println( "        sound_usePrefetchedPlayers           = true" );
		System.out.print( "   " );
		System.out.println( "    sound_useSetMediaTimeBeforePlay          = true" );
		System.out.print( "   " );
		System.out.println( "    sound_useFakeMediaDuration               = false" );
		System.out.print( "   " );
		System.out.println( "    sound_useFreeChannelOnStop               = false" );
		System.out.print( "   " );
		System.out.println( "    sound_useStopSoundsOnInterrupt           = true" );
		System.out.print( "   " );
		System.out.println( "pack_skipbufferSize                          = 256" );
		System.out.print( "   " );
		System.out.println( "pack_keepLoaded                              = false" );
		System.out.print( "   " );
		System.out.println( "pack_dbgDataAccess                           = false" );
		System.out.print( "   " );
		System.out.println( "pack_useBlackBerryGZipCompression            = false" );
		System.out.print( "   " );
		System.out.println( "rms_usePackRead                              = false" );
		System.out.print( "   " );
		System.out.println( "rms_useSharing                               = false" );
		System.out.print( "   " );
		System.out.println( "tileset_useTileShift                         = true" );
		System.out.print( "   " );
		System.out.println( "sprite_animFPS                               = 25" );
		System.out.print( "   " );
		System.out.println( "MAX_SPRITE_PALETTES                          = 16" );
		System.out.print( "   " );
		System.out.println( "MAX_FLIP_COUNT                               = 3" );
		System.out.print( "   " );
		System.out.println( "TMP_BUFFER_SIZE                              = 256" );
		System.out.print( "   " );
		System.out.println( "PNG_BUFFER_SIZE                              = 256" );
		System.out.print( "   " );
		System.out.println( "FIXED_PRECISION                              = 8" );
		System.out.print( "   " );
		System.out.println( "sprite_useNokiaUI                            = false" );
		System.out.print( "   " );
		System.out.println( "sprite_useDynamicPng                         = false" );
		System.out.print( "   " );
		System.out.println( "    sprite_usePrecomputedCRC                 = false" );
		System.out.print( "   " );
		System.out.println( "        sprite_useBSpriteFlags               = false" );
		System.out.print( "   " );
		System.out.println( "sprite_useCreateRGB                          = true" );
		System.out.print( "   " );
		System.out.println( "sprite_useGifHeader                          = false" );
		System.out.print( "   " );
		System.out.println( "sprite_useLoadImageWithoutTransf             = false" );
		System.out.print( "*" );
		System.out.print( " " );
		System.out.print( " " );
		System.out.println( "sprite_useTransfRot                          = true" );
		System.out.print( "*" );
		System.out.print( " " );
		System.out.print( " " );
		System.out.println( "sprite_useTransfFlip                         = true" );
		System.out.print( "*" );
		System.out.print( " " );
		System.out.print( " " );
		System.out.println( "sprite_usePrecomputedFrameRect               = true" );
		System.out.print( "   " );
		System.out.println( "sprite_useBugFixImageOddSize                 = false" );
		System.out.print( "   " );
		System.out.println( "sprite_useDrawRegionClipping                 = false" );
		System.out.print( "   " );
		System.out.println( "sprite_useNokia7650DrawPixelBug              = false" );
		System.out.print( "   " );
		System.out.println( "sprite_drawPixelClippingBug                  = false" );
		System.out.print( "   " );
		System.out.println( "sprite_fillRoundRectBug                      = false" );
		System.out.print( "   " );
		System.out.println( "sprite_useDrawStringSleep                    = false" );
		System.out.print( "   " );
		System.out.println( "    SLEEP_DRAWSTRINGB                        = 1" );
		System.out.print( "*" );
		System.out.print( " " );
		System.out.print( " " );
		System.out.println( "sprite_useCreateRGBTransparencyBug           = true" );
		System.out.print( "   " );
		System.out.println( "sprite_useSingleDirectGraphics               = false" );
		System.out.print( "   " );
		System.out.println( "sprite_useSingleImageForAllModules           = false" );
		System.out.print( "   " );
		System.out.println( "    sprite_fpsRegion                         = false" );
		System.out.print( "   " );
		System.out.println( "    sprite_useCacheFlipXY                    = false" );
		System.out.print( "   " );
		System.out.println( "sprite_ModuleMapping_useModuleImages         = true" );
		System.out.print( "   " );
		System.out.println( "sprite_useCacheRGBArrays                     = false" );
		System.out.print( "   " );
		System.out.println( "sprite_RGBArraysUseDrawRGB                   = false" );
		System.out.print( "*" );
		System.out.print( " " );
		System.out.print( " " );
		System.out.println( "    sprite_useTruncatedRGBBuffer             = true" );
		System.out.print( "   " );
		System.out.println( "sprite_useSkipFastVisibilityTest             = false" );
		System.out.print( "*" );
		System.out.print( " " );
		System.out.print( " " );
		System.out.println( "sprite_useModuleMapping                      = false" );
		System.out.print( "   " );
		System.out.println( "    MAX_MODULE_MAPPINGS                      = 16" );
		System.out.print( "   " );
		System.out.println( "sprite_useSingleArrayForFMAF                 = false" );
		System.out.print( "   " );
		System.out.println( "sprite_useExternImage                        = false" );
		System.out.print( "   " );
		System.out.println( "sprite_useModuleDataOffAsShort               = true" );
		System.out.print( "   " );
		System.out.println( "sprite_usePixelFormat8888                    = true" );
		System.out.print( "   " );
		System.out.println( "sprite_usePixelFormat4444                    = true" );
		System.out.print( "   " );
		System.out.println( "sprite_usePixelFormat1555                    = true" );
		System.out.print( "   " );
		System.out.println( "sprite_usePixelFormat0565                    = true" );
		System.out.print( "   " );
		System.out.println( "sprite_useEncodeFormatI2                     = true" );
		System.out.print( "   " );
		System.out.println( "sprite_useEncodeFormatI4                     = true" );
		System.out.print( "   " );
		System.out.println( "sprite_useEncodeFormatI16                    = true" );
		System.out.print( "   " );
		System.out.println( "sprite_useEncodeFormatI64RLE                 = true" );
		System.out.print( "   " );
		System.out.println( "sprite_useEncodeFormatI127RLE                = true" );
		System.out.print( "   " );
		System.out.println( "sprite_useEncodeFormatI256RLE                = true" );
		System.out.print( "*" );
		System.out.print( " " );
		System.out.print( " " );
		System.out.println( "sprite_useEncodeFormatI256                   = true" );
		System.out.print( "   " );
		System.out.println( "sprite_useNonInterlaced                      = false" );
		System.out.print( "   " );
		System.out.println( "sprite_useModuleXY                           = false" );
		System.out.print( "*" );
		System.out.print( " " );
		System.out.print( " " );
		System.out.println( "sprite_useModuleXYShort                      = true" );
		System.out.print( "*" );
		System.out.print( " " );
		System.out.print( " " );
		System.out.println( "sprite_useModuleWHShort                      = true" );
		System.out.print( "   " );
		System.out.println( "sprite_useIndexExFmodules                    = false" );
		System.out.print( "*" );
		System.out.print( " " );
		System.out.print( " " );
		System.out.println( "sprite_useFMOffShort                         = true" );
		System.out.print( "   " );
		System.out.println( "sprite_alwaysBsNfm1Byte                      = false" );
		System.out.print( "   " );
		System.out.println( "sprite_useFMPalette                          = false" );
		System.out.print( "   " );
		System.out.println( "sprite_useHyperFM                            = false" );
		System.out.print( "   " );
		System.out.println( "sprite_alwaysBsNoFmStart                     = false" );
		System.out.print( "*" );
		System.out.print( " " );
		System.out.print( " " );
		System.out.println( "sprite_useAfOffShort                         = true" );
		System.out.print( "   " );
		System.out.println( "sprite_alwaysBsNoAfStart                     = false" );
		System.out.print( "   " );
		System.out.println( "sprite_useIndexExAframes                     = false" );
		System.out.print( "*" );
		System.out.print( " " );
		System.out.print( " " );
		System.out.println( "sprite_useOperationRecord                    = true" );
		System.out.print( "*" );
		System.out.print( " " );
		System.out.print( " " );
		System.out.println( "sprite_useOperationRect                      = true" );
		System.out.print( "   " );
		System.out.println( "sprite_useOperationMark                      = false" );
		System.out.print( "   " );
		System.out.println( "sprite_useModuleUsageFromSprite              = false" );
		System.out.print( "*" );
		System.out.print( " " );
		System.out.print( " " );
		System.out.println( "sprite_fontUseOneFramePerLetter              = true" );
		System.out.print( "   " );
		System.out.println( "sprite_fontBackslashChangePalette            = false" );
		System.out.print( "   " );
		System.out.println( "sprite_useResize                             = false" );
		System.out.print( "   " );
		System.out.println( "sprite_useGenPalette                         = 16" );
		System.out.print( "   " );
		System.out.println( "sprite_useMultipleModuleTypes                = false" );
		System.out.print( "   " );
		System.out.println( "    sprite_useModuleColorAsByte              = false" );
		System.out.print( "   " );
		System.out.println( "sprite_useFrameRects                         = false" );
		System.out.print( "   " );
		System.out.println( "    sprite_alwaysBsSkipFrameRc               = false" );
		System.out.print( "   " );
		System.out.println( "sprite_useFrameCollRC                        = false" );
		System.out.print( "   " );
		System.out.println( "sprite_useDeactivateSystemGc                 = false" );
		System.out.print( "   " );
		System.out.println( "sprite_debugLoading                          = false" );
		System.out.print( "   " );
		System.out.println( "sprite_debugErrors                           = false" );
		System.out.print( "   " );
		System.out.println( "sprite_debugUsedMemory                       = false" );
		System.out.print( "   " );
		System.out.println( "sprite_debugModuleUsage                      = false" );
		System.out.print( "   " );
		System.out.println( "sprite_debugColision                         = false" );
		System.out.print( "*" );
		System.out.print( " " );
		System.out.print( " " );
		System.out.println( "sprite_newTextRendering                      = false" );
		System.out.print( "   " );
		System.out.println( "xplayer_XPLAYER_VERSION                      = 1" );
		System.out.print( "   " );
		System.out.println( "xplayer_ENABLE_DEBUG                         = true" );
		System.out.print( "   " );
		System.out.println( "xplayer_ENABLE_TIMEOUT                       = false" );
		System.out.print( "   " );
		System.out.println( "    xplayer_CONN_TIMEOUT                     = 30000" );
		System.out.print( "   " );
		System.out.println( "xplayer_HTTP_NO_CANCEL                       = false" );
		System.out.print( "   " );
		System.out.println( "xplayer_USE_HTTP_POST                        = false" );
		System.out.print( "   " );
		System.out.println( "xplayer_CARRIER_USSPRINT                     = false" );
		System.out.print( "   " );
		System.out.println( "xplayer_CARRIER_USNEXTEL                     = false" );
		System.out.print( "   " );
		System.out.println( "xplayer_CARRIER_USCINGULAR_ORANGE            = false" );
		System.out.print( "   " );
		System.out.println( "xplayer_CARRIER_USCINGULAR_BLUE              = false" );
		System.out.print( "   " );
		System.out.println( "xplayer_CARRIER_USVIRGIN                     = false" );
		System.out.print( "   " );
		System.out.println( "xplayer_ENABLE_M7_SUPPORT                    = false" );
		System.out.print( "   " );
		System.out.println( "xplayer_CARRIER_MXTELCEL                     = false" );
		System.out.print( "   " );
		System.out.println( "xplayer_USE_BUG_FIX_MESSAGE_SIZE             = false" );
		System.out.print( "   " );
		System.out.println( "xplayer_ENABLE_MULTIPLAYER                   = false" );
		System.out.print( "   " );
		System.out.println( "    xplayer_ENABLE_DUAL_TCP                  = false" );
		System.out.print( "   " );
		System.out.println( "    xplayer_ENABLE_PLAYER_SPECIFIC_DATA      = false" );
		System.out.print( "   " );
		System.out.println( "    xplayer_ENABLE_FIND_PLAYER               = false" );
		System.out.print( "   " );
		System.out.println( "    xplayer_KEEP_ALIVE_TIME                  = 7000" );
		System.out.print( "   " );
		System.out.println( "doja_ScratchPad_EOF                          = -1" );
		System.out.print( "   " );
		System.out.println( "doja_ScratchPad_SaveGameFile                 = -1" );
		System.out.print( "   " );
		System.out.println( "doja_ScratchPad_CreditsFile                  = -1" );
		System.out.print( "   " );
		System.out.println( "doja_Network_NoError                         = -1" );
		System.out.print( "   " );
		System.out.println( "doja_Network_ErrorNoNetwork                  = 0" );
		System.out.print( "   " );
		System.out.println( "doja_Network_ErrorNoNetworkAccess            = 1" );
		System.out.print( "   " );
		System.out.println( "doja_Network_ErrorNoCredits                  = 4" );
		System.out.print( "   " );
		System.out.println( "pathfinding_MaxNode                          = 400" );
		System.out.print( "   " );
		System.out.println( "pathfinding_Debug                            = false" );

		System.out.println( "Legend :" );
		System.out.println( "* - Different from default" );
		System.out.println( "w - Different from default, be carefull with this modification" );
		System.out.println( "E - Different from default, Invalid value for your plateform" );

		System.out.println( "" );
		System.out.println( "" );
		System.out.println( "" );
	}

	// ==================================================================================================================
	// KEY HANDLING
	// ==================================================================================================================

	// Sets the event flag of a pressed key.
	protected void keyPressed( int key ) {
		// Unknown key codes map to index 0, so slot 0 collects every unmapped key.
		byte i = mapKey( key );

		// Only process keys that aren't already being held.
		if ( GameCanvas.keyCounts[i] > 0 ) return;

		// If the key was just released then reset its count.
		if ( GameCanvas.keyCounts[i] < 0 ) GameCanvas.keyCounts[i] = 0;

		// Increase the key's hold count.
		if ( GameCanvas.keyCounts[i] < 126 ) GameCanvas.keyCounts[i]++;

		// Secondary key slot of number keys.
		if ( ( i = mapSecondaryKey( key ) ) > 0 ) {
			// Only process keys that aren't already being held.
			if ( GameCanvas.keyCounts[i] > 0 ) return;

			// If the key was just released then reset its count.
			if ( GameCanvas.keyCounts[i] < 0 ) GameCanvas.keyCounts[i] = 0;

			// Increase the key's hold count.
			if ( GameCanvas.keyCounts[i] < 126 ) GameCanvas.keyCounts[i]++;
		}
	}

	// Handle the key repeated events.
	protected void keyRepeated( int key ) {
	}

	// Sets the event flag of a released key.
	protected void keyReleased( int key ) {
		byte i = mapKey( key );

		// Flag key as just released.
		if ( GameCanvas.keyCounts[i] > 0 ) GameCanvas.keyCounts[i] *= -1;

		// Secondary key slot of number keys.
		if ( ( ( i = mapSecondaryKey( key ) ) > 0 ) && ( GameCanvas.keyCounts[i] > 0 ) ) GameCanvas.keyCounts[i] *= -1;
	}

	/* Updates the number of frames that each key has been pressed / released. */
	private static void updateKeys() {
		int index;

		for ( index = 0; index < 20; index++ ) {
			// Update held keys.
			keyHeld[index] = GameCanvas.keyCounts[index];

			if ( GameCanvas.keyCounts[index] == 0 ) continue;

			// Update the key's state.
			if ( GameCanvas.keyCounts[index] < 0 ) // released state
			{
				GameCanvas.keyCounts[index] = 0;
			} else if ( GameCanvas.keyCounts[index] < 126 ) // pressed state
			{
				GameCanvas.keyCounts[index]++;

				// Softkeys are flagged as released after one frame.
				if ( index >= 18 ) GameCanvas.keyCounts[index] *= -1;
			}
		}
	}

	// Creates the key map hashtables.
	public static void createKeyTables() {
		gameKeyMap = new Hashtable();
		keyMap = new Hashtable();
	}

	// Maps a key code to its key index, or 0 if the key code is unknown.
	private static byte mapKey( int keyCode ) {
		Integer keyObj = new Integer( keyCode );
		Integer tempInt;

		// Check for key maps.
		if ( ( tempInt = ( Integer ) keyMap.get( keyObj ) ) != null ) return tempInt.byteValue();

		if ( ( tempInt = ( Integer ) gameKeyMap.get( keyObj ) ) != null ) return tempInt.byteValue();

		return 0;
	}

	// Maps the directional number keys to their secondary key index.
	private static byte mapSecondaryKey( int keycode ) {
		switch ( keycode ) {

			case KEY_NUM2:
				return 8;

			case KEY_NUM4:
				return 10;

			case KEY_NUM5:
				return 11;

			case KEY_NUM6:
				return 12;

			case KEY_NUM8:
				return 14;

			default:
				return 0;
		} // end switch
	}

	// Empties the key hold counters.
	public static void clearKeys() {
		if ( keyHeld == null || keyCounts == null ) return;

		for ( int i = 0; i < 20; i++ ) {
			keyHeld[i] = 0;
			keyCounts[i] = 0;
		}
	}

	// Clears the key hold counter of the specified key.
	public static void clearKey( int key ) {
		keyHeld[key] = 0;
		keyCounts[key] = 0;
	}

	/**
	 * Returns true if the key at the specified index is pressed.
	 */
	public static boolean isKeyPressed( int key ) {
		if ( keyHeld[key] > 0 ) return true;

		return false;
	}

	/**
	 * Find pressed key
	 * 
	 * @return The index of the first pressed key or -1 if no key is pressed
	 */
	public static int findPressedKey() {
		for ( int key = 0; key < 20; key++ ) {
			if ( keyHeld[key] > 0 ) return key;
		}

		return -1;
	}

	/**
	 * Find just released key
	 * 
	 * @return The index of the first released key or -1 if no key is released
	 */
	public static int findReleasedKey() {
		for ( int key = 0; key < 20; key++ ) {
			if ( keyHeld[key] < 0 ) return key;
		}

		return -1;
	}

	/**
	 * Returns true if the key at the specified index was just pressed, false otherwise.
	 */
	public static boolean isKeyJustPressed( int key ) {
		// A value of exactly 1 means the key went down since the last frame.
		if ( keyHeld[key] == 1 ) return true;

		return false;
	}

	/**
	 * Returns true if the key at the specified index was just released, false otherwise.
	 */
	public static boolean isKeyJustReleased( int key ) {
		if ( keyHeld[key] < 0 ) return true;

		return false;
	}

	// ==================================================================================================================
	// COMMON
	// ==================================================================================================================

	/**
	 * Loads common resources from the specified resource filename.
	 */
	static void loadResource( String s, int trigIndex, int objectIndex ) throws Exception {
		openResource( s );

		sineTable = ( trigIndex >= 0 ) ? (int[]) loadObject( trigIndex ) : null;
		if ( objectIndex >= 0 ) loadObject( objectIndex );

		closeStream();
	}

	/**
	 * Converts the given value to fixed point.
	 */
	static int toFixed( int n ) {
		return n << 12;
	}

	/**
	 * Converts the given fixed point value to a rounded integer.
	 */
	static int fromFixed( int n ) {
		// Adds half of 4096 so the shift rounds to nearest instead of truncating. Example: 6144
		// (1.5) becomes 2, and 6143 becomes 1. Negative halves round toward positive infinity.
		return ( n + 2048 ) >> 12;
	}

	/**
	 * Determines whether the sign for two values are the same or not.
	 */
	static boolean sameSign( int a, int b ) {
		// Return whether the sign bits of these values are the same or not.
		if ( ( a ^ b ) >= 0 ) return true;

		return false;
	}

	/**
	 * Seeds the pseudo-random number generator.
	 */
	static final void seedRandom( long seed ) {
		// Create a new generator, seeding it with the game's pseudo-random seed value.
		if ( random == null ) {
			random = new Random( seed );
		} else {
			random.setSeed( seed );
		}
	}

	/**
	 * Returns a random integer within the given range.
	 */
	static int randomRange( int low, int high ) {
		// Must be able to handle a range from negative to positive values.
		if ( high == low ) return high;

		// Math.abs is not used here. Integer.MIN_VALUE stays negative after *= -1, so n can still
		// be negative.
		int n = random.nextInt();
		if ( n < 0 ) n *= -1;

		// The result lies in [low, high) when high > low; high itself is never returned. If high <
		// low the modulus is taken over a negative range.
		return low + ( n % ( high - low ) );
	}

	/**
	 * Returns the next sequential pseudorandom int generated by the Random number generator.
	 */
	static final int nextRandom() {
		return random.nextInt();
	}

	/**
	 * Converts the given angle in degrees to fixed point binary angle.
	 */
	static int degreesToAngle( int degrees ) {
		// Binary angles use 2048 units per full turn, so degreesToAngle(90) is 512 and 360 becomes
		// 2048. Integer division truncates, so 1 degree becomes 5.
		return ( degrees * 2048 ) / 360;
	}

	/**
	 * Converts the given fixed point binary angle to degrees (in integer format)
	 */
	static int angleToDegrees( int a ) {
		// Inverse of degreesToAngle for the 2048-unit circle: 512 maps back to 90. A large a can
		// overflow a * 360 in int.
		return ( a * 360 ) >> 11;
	}

	/**
	 * Determines the cosine of a given angle.
	 */
	static int cosine( int angle ) {
		// cos(x) = sin(QUARTER_TURN - x). The argument may be negative, and sine wraps it.
		return sine( ( QUARTER_TURN - angle ) );
	}

	/**
	 * Determines the sine of a given angle.
	 */
	static int sine( int n ) {
		int index;
		// The mask wraps the angle into one turn because FULL_TURN is 2048, a power of two. The
		// table is expected to hold QUARTER_TURN + 1 entries, covering 0 through 512 inclusive.
		if ( ( index = n & ( FULL_TURN - 1 ) ) <= QUARTER_TURN ) return sineTable[index];

		// Second quadrant mirrors the first: sin(x) = sin(HALF_TURN - x).
		if ( index < HALF_TURN ) return sineTable[HALF_TURN - index];

		// Third quadrant: sin(x) = -sin(x - HALF_TURN).
		if ( index <= THREE_QUARTER_TURN ) return -sineTable[index - HALF_TURN];

		// Fourth quadrant: sin(x) = -sin(FULL_TURN - x).
		return -sineTable[FULL_TURN - index];
	}

	/**
	 * Adds two fixed point values together.
	 */
	static int addFixed( int a, int b ) {
		// Widening to long does not prevent wraparound, because the cast back to int truncates the
		// sum.
		return (int) ( (long) a + (long) b );
	}

	/**
	 * Subtracts one fixed point value from another.
	 */
	static int subFixed( int a, int b ) {
		return (int) ( (long) a - (long) b );
	}

	/**
	 * Multiplies two fixed point values together.
	 */
	static int mulFixed( int a, int b ) {
		// Rounds to nearest by adding half of 1<<12 before the shift; the long product keeps a*b
		// from overflowing before the shift. Example: 1.5 (6144) times 2.0 (8192) gives 12288,
		// which is 3.0.
		return (int) ( ( (long) a * b + 2048L ) >> 12 );
	}

	/**
	 * Divides one fixed point value by another.
	 */
	static int divFixed( int a, int b ) {
		// Shift the numerator appropriately then divide.
		long n = ( long ) a << 12;
		// Rounds the quotient to nearest: doubling the shifted numerator, adding 1 and halving
		// gives (2n/b + 1) >> 1. Example: a=1<<12, b=3<<12 gives 8192/3=2730, +1=2731, >>1=1365
		// (about 0.333 in 12-bit fixed point). A zero b throws ArithmeticException.
		return (int) ( ( n << 1 ) / b + 1L ) >> 1;
	}

	/**
	 * Returns the absolute value of the given integer.
	 */
	static final int absInt( int n ) {
		return Math.abs( n );
	}

	/**
	 * Returns the absolute value of the given long.
	 */
	static final long absLong( long n ) {
		return Math.abs( n );
	}

	/**
	 * Returns the maximum of two integers.
	 */
	static final int maxInt( int a, int b ) {
		return Math.max( a, b );
	}

	/**
	 * Returns the minimum of two integers.
	 */
	static final int minInt( int a, int b ) {
		return Math.min( a, b );
	}

	// ==================================================================================================================
	// FILE IO
	// ==================================================================================================================

	/**
	 * Opens the given resource file.
	 */
	static void openResource( String s ) {
		// First, check to see if the requested resource file is the one currently open.
		if ( ( resourceName != null ) && s.compareTo( resourceName ) == 0 ) return;

		closeStream();

		// resourceName is set before reading, so skipTo and openChunk can reopen the same file
		// later.
		resourceName = s;
		resourceStream = openStream( resourceName );

		// Read the chunk header.
		lastEnd = (short) readShort();
		chunkCount = (short) readShort();
		// An empty or missing resource gives -1 bytes, which leads to a negative array size here.
		chunkStarts = new short[chunkCount];

		int i;
		for ( i = 0; i < chunkCount; i++ )
			// Store a list of chunk offsets at the beginning of the file.
			chunkStarts[i] = (short) readShort();

		chunkIndex = 0;

		// Read the offsets for the current chunk.
		readOffsets();
	}

	/**
	 * Opens a file stream using the specified resource filename.
	 */
	static private InputStream openStream( String s ) {
		// Open the resource as a stream.
		return GameCanvas.class.getResourceAsStream( s );
	}

	/**
	 * Reads the offsets stored in the current chunk.
	 */
	static private void readOffsets() {
		// Determine the number of items in this chunk.
		int chunkItemCount = 0;
		// The last chunk ends at lastEnd from the header. Every other chunk ends where the next
		// one starts.
		int chunkEnd = ( chunkIndex == chunkCount - 1 ) ? lastEnd : chunkStarts[chunkIndex + 1];
		chunkItemCount = chunkEnd - chunkStarts[chunkIndex];

		// Allocate an appropriately-sized array for the offsets, then store all values from the input stream.
		offsets = new int[chunkItemCount + 1];

		int i;
		for ( i = 0; i < chunkItemCount + 1; i++ )
			offsets[i] = readInt();
	}

	/**
	 * Closes the current resource.
	 */
	static void closeStream() {
		if ( resourceStream != null ) {
			try {
				resourceStream.close();
			} catch ( Exception e ) {
			}
			resourceStream = null;
		}

		streamPos = 0;

		collectGarbage();
	}

	/**
	 * Opens the specified object chunk.
	 */
	static int openChunk( int i ) {
		// Search through the chunk offsets and find the correct chunk that this starts in.
		int j;
		// Finds the last chunk whose first object index is at or below i. chunkStarts must be in
		// ascending order for this search.
		for ( j = chunkCount - 1; j >= 0 && chunkStarts[j] > i; j-- )
			;

		// If the resource file isn't already open and reading the correct chunk, then open it.
		if ( chunkIndex != j ) {
			chunkIndex = j;

			closeStream();

			// Chunk 0 lives in the master file, which carries the header. Clearing resourceName
			// forces openResource to reread that header instead of returning early.
			if ( chunkIndex == 0 ) // Index 0 pertains to the origin master file.
			{
				// Open the resource file for reading.
				String s = resourceName;
				resourceName = null;

				openResource( s );
			} else {
				// Open the chunk's file at the specified index.
				resourceStream = openStream( resourceName + "." + chunkIndex );

				// Read the offsets for the current chunk.
				readOffsets();
			}
		} else if ( resourceStream == null ) {
			// If the resource stream is null, reopen either the origin or the chunk file.
			if ( chunkIndex == 0 ) // Index 0 pertains to the origin master file.
			{
				String s = resourceName;
				resourceName = null;

				// openResource rereads the header and offsets for chunk 0. The other chunk files
				// keep the offsets array that is already loaded.
				openResource( s );
			} else // Open the chunk's file at the specified index.
			{
				resourceStream = openStream( resourceName + "." + chunkIndex );
			}
		}

		// Using the object's offset and length, find the correct place in the chunk to start reading.
		j = i - chunkStarts[chunkIndex];
		int offset = offsets[j];
		int length = offsets[j + 1] - offsets[j];
		skipTo( offset );

		// Load the first byte.
		if ( length > 0 ) {
			// The object's first byte is consumed here and kept in currentByte, so the returned
			// length counts only the remaining bytes. An object of length zero reads nothing.
			currentByte = readByte() & 255;
			length--;
		}

		// Return the item's length.
		return length;
	}

	/**
	 * Reads the specified object as raw byte data.
	 */
	static byte[] readBytes( int i ) {
		// Open the specified chunk for reading the object as a byte array.
		byte[] byteArray = new byte[openChunk( i )];

		// Read the object.
		readFully( byteArray, 0, byteArray.length );

		// Return the raw byte data.
		return byteArray;
	}

	/**
	 * Skips to the specified offset within the open resource stream.
	 */
	static void skipTo( int i ) {
		// If at the desired offset, skip out of this method.
		if ( streamPos == i ) return;

		// If past the desired offset, then reload the resource to start from the beginning.
		if ( streamPos > i ) {
			closeStream();

			resourceStream = openStream( ( chunkIndex == 0 ? resourceName : resourceName + "." + chunkIndex ) );

			if ( resourceStream == null )
				// Failed to reopen resource file.
				;
		} else // Before the desired offset, so we only need to skip to it.
		{
			i -= streamPos;
		}

		// Skip over the bytes to reach the desired offset.
		skipBytes( i );
	}

	/**
	 * Skip bytes in the open resource stream
	 * @param bytesToSkip - Number of bytes to skip
	 */
	static void skipBytes( int bytesToSkip ) {
		//check if skipping is necessary
		if ( bytesToSkip == 0 ) //nothing to skip
		return;

		//create a helper buffer to skip the desired numbers of bytes
		if ( skipBuffer == null ) {
			skipBuffer = new byte[256];
		}

		//read blocks of 256 bytes while more than the size of the skipBuffer remain to skip
		while ( bytesToSkip > 256 ) {
			readFully( skipBuffer, 0, 256 );
			bytesToSkip -= 256;
		}

		//if number of bytes to skip is greater then 0
		if ( bytesToSkip > 0 ) {
			readFully( skipBuffer, 0, bytesToSkip );
		}
	}

	static int readByte() {
		int readByte = 0;

		try {
			// An exception leaves 0 here, and end of stream yields -1. Either way streamPos still
			// advances.
			readByte = resourceStream.read();
		} catch ( Exception e ) {
		}

		streamPos++;

		return readByte;
	}

	static int readShort() {
		// Load two bytes and combine them into a single short.
		return readByte() & 255 | ( readByte() & 255 ) << 8;
	}

	/**
	 * Reads a 4-byte (32-bit) integer from the open resource file.
	 */
	static int readInt() {
		// Load four bytes and combine them into a single int.
		return readByte() & 255 | ( readByte() & 255 ) << 8 | ( readByte() & 255 ) << 16 | ( readByte() & 255 ) << 24;
	}

	static int readFully( byte[] b, int offset, int length ) {
		//number of read bytes
		int r = 0;

		//position in the temporary array
		int pos = offset;

		//bytesToRead not yet read from stream
		int remainingBytesToRead = length;

		//until all desired bytesToRead are read
		try {
			while ( remainingBytesToRead > 0 ) {
				//read bytesToRead specified at length position in temporary buffer 
				r = resourceStream.read( b, pos, remainingBytesToRead );

				//subtract already read bytesToRead
				remainingBytesToRead -= r;
				pos += r;
			}
		} catch ( Exception ex ) {
		}
		//advance the stream position
		streamPos += length;

		//return the requested number of bytes
		return length;
	}

	/**
	 * Load all data of chunk
	 * @param i index
	 * @return Loaded Data
	 */
	static Object loadObject( int i ) {
		openChunk( i );

		// readObject counts its bytes in bytesRead through readStreamByte. This method then adds
		// that count to streamPos, so later skipTo calls start from the right position.
		bytesRead = 0;
		Object result = readObject( resourceStream );
		streamPos += bytesRead;

		return result;
	}

	// ==================================================================================================================
	// TEXT
	// ==================================================================================================================

	/**
	 * Loads the specified text table into memory.
	 */
	static void loadTextTable( String name ) {
		// Load the text data table only if it doesn't already exist.
		if ( stringData == null ) {
			// The current resource stream and its position are saved and restored so loading text
			// does not disturb an open chunk read.
			InputStream tmp = resourceStream; // store the current stream
			int tmpPos = streamPos;
			resourceStream = openStream( name );

			// The table counts use a single byte each, so there are at most 255 strings, each at
			// most 255 bytes. A -1 at end of stream would make the array size negative.
			int i = readByte();

			stringData = new byte[i][];

			for ( int j = 0; j < i; j++ ) {
				int len = readByte();
				stringData[j] = new byte[len];
				readFully( stringData[j], 0, stringData[j].length );
			}
			try {
				resourceStream.close();
			} catch ( Exception e ) {
			}
			resourceStream = tmp; // restore the previous stream
			streamPos = tmpPos;
		}
	}

	/**
	 * Returns the string at specified index.
	 */
	static String getString( int index ) {
		// An out-of-range index returns an empty string, as does a failed decode.
		if ( index >= stringData.length ) return "";
		try {
			return new String( stringData[index], "UTF-8" );
		} catch ( Exception ex ) {
		}
		return "";
	}

	// ==================================================================================================================
	// SYSTEM
	// ==================================================================================================================

	/**
	 * Returns the phone's system time.
	 **/
	static final long currentTimeMillis() {
		return System.currentTimeMillis();
	}

	/**
	 * Runs the garbage collector, to free up memory not being used anymore.
	 */
	static final void collectGarbage() {
		System.gc();
	}

	/**
	 * Translates the graphics environment by the specified amount.
	 */
	static final void translateGraphics( int x, int y ) {
		graphics.translate( x, y );
	}

	/**
	 * Constructs an RGB color for drawing.
	 */
	static final void setRgbColor( int red, int green, int blue ) {
		graphics.setColor( red << 16 | green << 8 | blue );
	}

	/**
	 * Fills a rectangle using the previously set color.
	 */
	static final void fillRectangle( int x, int y, int width, int height ) {
		graphics.fillRect( x, y, width, height );
	}

	// Copies array elements using System.arraycopy.
	static void copyArray( Object src, int srcPos, Object dest, int destPos, int length ) throws Exception {
		System.arraycopy( src, srcPos, dest, destPos, length );
	}

	// Reads an array object (possibly nested) from the given stream.
	static Object readObject( InputStream s ) {
		Object obj = null;

		try {
			// Read the object header and its properties.
			int i = readStreamByte( s );
			// Header byte layout: the high nibble is the storage width or nesting (objType), bit 3
			// selects a 16-bit length, and the low 3 bits give the element type.
			int objType = i >> 4;
			int arrayType = i & 0x7;
			int arrayLen = ( ( i & 8 ) != 0 ) ? readStreamShort( s ) : readStreamByte( s );

			// Read in an array of bytes.
			switch ( arrayType ) {
				// Byte array.
				case 0:
					byte[] b = new byte[arrayLen];

					for ( int j = 0; j < arrayLen; j++ )
						b[j] = (byte) readStreamByte( s );

					obj = b;
					break;

				// 16-bit array.
				case 1:
					short[] sh = new short[arrayLen];

					if ( objType == 0 ) // Array is stored as bytes.
					{
						for ( int j = 0; j < arrayLen; j++ )
							sh[j] = (byte) readStreamByte( s );
					} else // Array is stored as shorts.
					{
						for ( int j = 0; j < arrayLen; j++ )
							sh[j] = (short) readStreamShort( s );
					}

					obj = sh;
					break;

				// 32-bit array.
				case 2:
					int[] n = new int[arrayLen];

					if ( objType == 0 ) // Array is stored as bytes.
					{
						for ( int j = 0; j < arrayLen; j++ )
							n[j] = (byte) readStreamByte( s );
					} else if ( objType == 1 ) // Array is stored as shorts.
					{
						for ( int j = 0; j < arrayLen; j++ )
							n[j] = (short) readStreamShort( s );
					} else // Array is stored as integers.
					{
						for ( int j = 0; j < arrayLen; j++ )
							n[j] = readStreamInt( s );
					}

					obj = n;
					break;

				// Array of arrays.
				default:
					Object[] array = null;

					// Allocate proper array type.
					switch ( arrayType & 3 ) {
						case 0:
							array = ( objType == 2 ) ? new byte[arrayLen][] : new byte[arrayLen][][];
							break;
						case 1:
							array = ( objType == 2 ) ? new short[arrayLen][] : new short[arrayLen][][];
							break;
						default:
							array = ( objType == 2 ) ? new int[arrayLen][] : new int[arrayLen][][];
							break;
					}

					// Read in the sub-array objects.
					for ( int j = 0; j < arrayLen; j++ )
						array[j] = readObject( s );

					obj = array;
					break;
			}
		} catch ( Exception e ) {
		}
		return obj;
	}

	static int readStreamByte( InputStream s ) throws Exception {
		int b = s.read();

		// End of stream (-1) is not counted, so bytesRead tracks only bytes actually consumed.
		if ( b >= 0 ) bytesRead++;
		return b;
	}

	static int readStreamShort( InputStream s ) throws Exception {
		return readStreamByte( s ) & 255 | ( readStreamByte( s ) & 255 ) << 8;
	}

	static int readStreamInt( InputStream s ) throws Exception {
		return readStreamByte( s ) & 255 | ( readStreamByte( s ) & 255 ) << 8 | ( readStreamByte( s ) & 255 ) << 16 | ( readStreamByte( s ) & 255 ) << 24;
	}

	static int readStreamFully( InputStream s, byte[] b, int offset, int length ) {
		//number of read bytes
		int r = 0;

		//position in the temporary array
		int pos = offset;

		//bytesToRead not yet read from stream
		int remainingBytesToRead = length;

		//until all desired bytesToRead are read
		try {
			while ( remainingBytesToRead > 0 ) {
				//read bytesToRead specified at length position in temporary buffer 
				r = s.read( b, pos, remainingBytesToRead );

				//subtract already read bytesToRead
				remainingBytesToRead -= r;
				pos += r;
			}
		} catch ( Exception ex ) {
		}
		//count the bytes read
		bytesRead += length;

		//return the requested number of bytes
		return length;
	}

	// ==================================================================================================================
	// TEXT BANKS
	// ==================================================================================================================

	private static int readStringBlock( InputStream s ) {
		try {
			// Block layout: a count, then count cumulative end offsets (entry 0 is left at 0),
			// then the concatenated string bytes.
			stringCount = readStreamInt( s );
			stringOffsets = new int[stringCount + 1];

			for ( int j = 1; j < stringCount + 1; j++ )
				stringOffsets[j] = readStreamInt( s );

			int totalBytes = stringOffsets[stringCount];
			stringBytes = new byte[totalBytes];

			readStreamFully( s, stringBytes, 0, stringBytes.length );
		} catch ( Exception e ) {
		}

		// Returns the bytes held: the string data plus 4 bytes for each of the count+1 offsets. If
		// the reads above failed, stringBytes may be null here.
		return ( stringBytes.length + ( ( stringCount + 1 ) << 2 ) );
	}

	static void loadTextBank( String bankResource, int objectId ) {
		clearText(); // Flush the old string data.

		// Open the given resource for reading.
		openResource( bankResource );

		// Open the object's chunk.
		openChunk( objectId );

		// Read the string data from the file.
		readStringBlock( resourceStream );

		// Close the resource.
		closeStream();

		// Create individual strings for caching into memory.
		buildTextCache();
	}

	static String getText( int stringId ) {
		// Once the cache is built, the offsets and bytes are gone, so all lookups must go through
		// the strings array.
		if ( strings != null ) return strings[stringId];

		try {
			int length = stringOffsets[stringId + 1] - stringOffsets[stringId];

			// A string of length zero becomes null, not "".
			return ( length == 0 ) ? null : new String( stringBytes, stringOffsets[stringId], length, encoding );
		} catch ( Exception ex ) {
		}

		return null;
	}

	static void buildTextCache() {
		// Store all of the strings into memory, making them ready to use.
		String[] localStrings = new String[stringCount];

		for ( int k = 0; k < stringCount; k++ ) {
			localStrings[k] = getText( k );
		}

		strings = localStrings;

		// Drops the raw buffers after caching. From here on getText only serves from strings.
		stringOffsets = null;
		stringBytes = null;
		collectGarbage();
	}

	static void clearText() {
		if ( strings != null ) {
			// Release all cached strings.
			for ( int k = 0; k < stringCount; k++ ) {
				strings[k] = null;
			}

			strings = null;
		}

		stringOffsets = null;
		stringBytes = null;

		stringCount = 0;
	}

	// ==================================================================================================================
	// SAVE GAME
	// ==================================================================================================================

	private static void closeRecords() {
		if ( recordStore == null ) return;

		// Close the record store.
		try {
			recordStore.closeRecordStore();
		} catch ( RecordStoreException e ) {
		}

		recordStore = null;
	}

	private static void openRecordStore( String s ) throws RecordStoreException {
		// Open (and create, if it doesn't exist) a new record store with the specified name.
		recordStore = RecordStore.openRecordStore( s, true );
	}

	static byte[] readRecord( String storeName ) {
		byte[] configRecord = null;

		try {
			// Open the store.
			openRecordStore( storeName );

			// Only record 1 is read. A store with no records returns null.
			if ( recordStore.getNumRecords() > 0 ) {
				// Read the first record in the store.
				configRecord = recordStore.getRecord( 1 );
			}
		} catch ( RecordStoreException e ) {
			configRecord = null;
		}

		// Close the store.
		closeRecords();

		// Return the record's raw data.
		return configRecord;
	}

	static boolean writeRecord( String storeName, byte[] byteArray ) {
		// Store the specified byte array as the first record of the store. Returns false if it
		// could not be saved.
		boolean saved = true;
		try {
			openRecordStore( storeName );

			// Record IDs start at 1 in RMS. The save always lives in record 1, and it is
			// overwritten if present.
			if ( recordStore.getNumRecords() > 0 ) {
				recordStore.setRecord( 1, byteArray, 0, byteArray.length );
			} else {
				recordStore.addRecord( byteArray, 0, byteArray.length );
			}
		} catch ( RecordStoreException e ) {
			saved = false;
		}

		// Close the record store.
		closeRecords();
		return saved;
	}

	// ==================================================================================================================
	// PROFILING
	// ==================================================================================================================

	// Records the start of a profiled event.
	static void profileStart( String name ) {
		if ( !profiling ) return;

		// eventCount is not bounded here, so the event arrays must hold every event.
		eventNames[eventCount] = name;
		eventStarts[eventCount] = currentTimeMillis();
		eventDepthStart[eventCount] = (short) eventDepth;
		// The stack maps each nesting depth to the open event, so profileEnd can close the
		// innermost one.
		eventStack[eventDepth] = (short) eventCount;
		eventCount++;
		eventDepth++;
	}

	// Records the end of the innermost profiled event.
	static void profileEnd() {
		if ( !profiling ) return;

		// Record the event's end time.
		eventDepth--;
		eventEnds[eventStack[eventDepth]] = currentTimeMillis();
	}
}
