import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

import static org.junit.Assert.*;

/*
	GameCanvas' resource packs, texts and saves, with packs written onto the test classpath.
*/
public class ResourceTest {

	static File file( String name ) throws Exception {
		// Packs go next to the test classes, on the classpath, so resource paths like /PACK find
		// them.
		return new File( new File( PackWriter.class.getResource( "/" ).toURI() ), name );
	}

	static void assertObject( Object expected, Object actual ) {
		assertTrue( Arrays.deepToString( new Object[] { actual } ), Arrays.deepEquals( new Object[] { expected }, new Object[] { actual } ) );
	}

	@Test
	public void packObjectsReadBackFromBothChunksInAnyOrder() throws Exception {
		byte[] long16 = new byte[300];
		// The last byte, -1, checks that the top bit survives the two-byte-length form.
		long16[299] = -1;
		// Arrays, each with the storage width of its elements: 0 bytes, 1 shorts, 2 ints.
		Object[] arrays = { new byte[] { 1, -2, 127 }, new short[] { -5, 100 }, new short[] { -300, 32767 }, new int[] { -7, 100 }, new int[] { -300, 30000 }, new int[] { -70000, Integer.MAX_VALUE }, long16, new short[][][] { { { 1 }, { -2, 3 } }, {} } };
		// The narrowest width that holds each array: -300 needs shorts, -70000 ints.
		int[] widths = { 0, 0, 1, 0, 1, 2, 0, 1 };
		byte[][] objects = new byte[9][];
		for ( int i = 0; i < 8; i++ )
			objects[i] = PackWriter.object( arrays[i], widths[i] );
		// Object 8, raw bytes, is the first of the second chunk, in PACK.1.
		objects[8] = new byte[] { 9, 1, 2, 3 };
		PackWriter.write( file( "PACK" ), objects, 0, 8 );

		GameCanvas.openResource( "/PACK" );
		for ( int i = 0; i < 8; i++ )
			assertObject( arrays[i], GameCanvas.loadObject( i ) );
		assertArrayEquals( new byte[] { 1, 2, 3 }, GameCanvas.readBytes( 8 ) );
		// readBytes returns the object without its first byte, which is left in currentByte.
		assertEquals( 9, GameCanvas.currentByte );
		// Back in the first chunk, each earlier object starts the file again.
		for ( int i = 7; i >= 0; i-- )
			assertObject( arrays[i], GameCanvas.loadObject( i ) );

		// loadResource keeps its table for sine() while it loads another object.
		GameCanvas.loadResource( "/PACK", 4, 5 );
		// Object 4, {-300, 30000}, stays the sine table after object 5 is loaded: sine(1) is its
		// element 1.
		assertEquals( 30000, GameCanvas.sine( 1 ) );
	}

	@Test
	public void textBanksAndTablesGiveTheirStrings() throws Exception {
		PackWriter.write( file( "BANKS" ), new byte[][] { PackWriter.textBank( "", "ONE", "\u00c9T\u00c9" ), PackWriter.textBank( "TWO" ), { 0, 7, 8, 9 } }, 0 );
		GameCanvas.loadTextBank( "/BANKS", 0 );
		assertNull( GameCanvas.getText( 0 ) );
		assertEquals( "ONE", GameCanvas.getText( 1 ) );
		assertEquals( "\u00c9T\u00c9", GameCanvas.getText( 2 ) );
		GameCanvas.loadTextBank( "/BANKS", 1 );
		assertEquals( "TWO", GameCanvas.getText( 0 ) );
		assertEquals( 1, GameCanvas.stringCount );

		// A text table: a count byte, then each string's length byte and bytes. Loaded in the
		// middle of a pack read, it leaves that read where it was.
		FileOutputStream table = new FileOutputStream( file( "TABLE" ) );
		// Count 2, ABC, then an empty string; index 2 lies past the count and also gives an empty
		// string.
		table.write( new byte[] { 2, 3, 'A', 'B', 'C', 0 } );
		table.close();
		GameCanvas.stringData = null;
		GameCanvas.openResource( "/BANKS" );
		GameCanvas.readBytes( 0 );
		GameCanvas.loadTextTable( "/TABLE" );
		// Object 2 is {0, 7, 8, 9}: after the table the pack read goes on and drops its first
		// byte.
		assertArrayEquals( new byte[] { 7, 8, 9 }, GameCanvas.readBytes( 2 ) );
		assertEquals( "ABC", GameCanvas.getString( 0 ) );
		assertEquals( "", GameCanvas.getString( 1 ) );
		assertEquals( "", GameCanvas.getString( 2 ) );
	}

	@Test
	public void recordOneIsWrittenReplacedAndReadBack() throws Exception {
		Emulator.device();
		assertNull( GameCanvas.readRecord( "empty" ) );
		GameCanvas.writeRecord( "save", new byte[] { 1, 2 } );
		assertArrayEquals( new byte[] { 1, 2 }, GameCanvas.readRecord( "save" ) );
		// Writing again replaces record 1 instead of adding one, as the record count shows.
		GameCanvas.writeRecord( "save", new byte[] { 3 } );
		assertArrayEquals( new byte[] { 3 }, GameCanvas.readRecord( "save" ) );
		RecordStore store = RecordStore.openRecordStore( "save", false );
		assertEquals( 1, store.getNumRecords() );
		store.closeRecordStore();
	}
}
