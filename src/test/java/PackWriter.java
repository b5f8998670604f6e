import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Array;

/*
	Test helper: writes resource packs, objects, text banks and sprites in the formats that
	GameCanvas and Sprite read (little-endian). Run as a program, it remakes the game's data
	files: java -cp target/test-classes PackWriter src/main/resources
*/
public class PackWriter {

	// Appends value as n little-endian bytes.
	static ByteArrayOutputStream le( ByteArrayOutputStream out, int value, int n ) {
		for ( int i = 0; i < n; i++ )
			out.write( value >> ( 8 * i ) );
		return out;
	}

	// Writes the objects as a pack: chunk 0 in file, chunk k in file.k; chunkStarts holds each
	// chunk's first object index. Each object's offsets are byte positions in its chunk's file.
	static void write( File file, byte[][] objects, int... chunkStarts ) throws IOException {
		for ( int k = 0; k < chunkStarts.length; k++ ) {
			int first = chunkStarts[k], end = ( k + 1 < chunkStarts.length ) ? chunkStarts[k + 1] : objects.length;
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			if ( k == 0 ) {
				// Only chunk 0 starts with the object count, the chunk count and each chunk's
				// first index, 2 bytes each.
				le( le( out, objects.length, 2 ), chunkStarts.length, 2 );
				for ( int start : chunkStarts )
					le( out, start, 2 );
			}
			// Data starts after the offset table, which has one entry more than the objects to
			// mark the end. One chunk of 3 objects: 6 header bytes and 16 table bytes put the
			// first object at 22.
			int position = out.size() + 4 * ( end - first + 1 );
			for ( int i = first; i <= end; position += ( i < end ) ? objects[i].length : 0, i++ )
				le( out, position, 4 );
			for ( int i = first; i < end; i++ )
				out.write( objects[i] );
			FileOutputStream f = new FileOutputStream( ( k == 0 ) ? file.getPath() : file.getPath() + "." + k );
			out.writeTo( f );
			f.close();
		}
	}

	// An object as loadObject reads it: the first byte that openChunk consumes, then the array.
	static byte[] object( Object array, int width ) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write( 0 );
		encode( out, array, width );
		return out.toByteArray();
	}

	// An array as readObject reads it. width is the storage of the elements: 0 bytes, 1 shorts,
	// 2 ints. The header's high nibble is that width, or 2 and 3 for one and two levels of nesting.
	static void encode( ByteArrayOutputStream out, Object array, int width ) {
		String name = array.getClass().getName();
		int depth = name.lastIndexOf( '[' ), type = "BSI".indexOf( name.charAt( depth + 1 ) ), length = Array.getLength( array );
		// For short[][][] the header is 0x35: 3 for two nestings, 4 marking nesting, 1 for shorts.
		// A flat short[] stored as bytes gets 0x01.
		int header = ( depth == 0 ) ? width << 4 | type : ( depth + 1 ) << 4 | 4 | type;
		// Bit 8 marks a two-byte length, needed above 255 elements.
		out.write( header | ( ( length > 255 ) ? 8 : 0 ) );
		le( out, length, ( length > 255 ) ? 2 : 1 );
		for ( int i = 0; i < length; i++ ) {
			if ( depth > 0 ) encode( out, Array.get( array, i ), width );
			else le( out, ( (Number) Array.get( array, i ) ).intValue(), 1 << width );
		}
	}

	// A text bank as loadTextBank reads it: the first byte, the count, the cumulative end
	// offsets, then the UTF-8 bytes.
	static byte[] textBank( String... strings ) throws IOException {
		ByteArrayOutputStream out = le( new ByteArrayOutputStream(), 0, 1 ), bytes = new ByteArrayOutputStream();
		le( out, strings.length, 4 );
		for ( String s : strings ) {
			bytes.write( s.getBytes( "UTF-8" ) );
			// Ends are cumulative UTF-8 sizes: an empty string, ONE and a three-letter word with
			// two accented letters give 0, 3 and 8.
			le( out, bytes.size(), 4 );
		}
		bytes.writeTo( out );
		return out.toByteArray();
	}

	// Sprite bytes as Sprite.load reads them: 6 header bytes, then frames {srcX, srcY, w, h},
	// modules {frame, x, y, flags}, subframes {count, start, 4 anchor bytes}, parts {frame,
	// extra, x, y, flip}, part links {count, start}, the palettes in the format of magic, the
	// encoding and each frame's pixel bytes.
	static byte[] sprite( int[][] frames, int[][] modules, int[][] subframes, int[][] parts, int[][] links, int magic, int[][] palettes, int encoding, byte[][] pixels ) {
		ByteArrayOutputStream out = le( new ByteArrayOutputStream(), 0, 6 );
		int[][][] sections = { frames, modules, subframes, parts, links };
		int[][] widths = { { 2, 2, 2, 2 }, { 1, 2, 2, 1 }, { 2, 2 }, { 1, 1, 2, 2, 1 }, { 2, 2 } };
		for ( int s = 0; s < 5; s++ ) {
			le( out, sections[s].length, 2 );
			for ( int[] entry : sections[s] )
				for ( int f = 0; f < ( ( s == 2 ) ? 2 : entry.length ); f++ )
					le( out, entry[f], widths[s][f] );
			// Subframe anchors follow all the subframes' counts and starts.
			if ( s == 2 )
				for ( int[] entry : subframes )
					for ( int f = 2; f < 6; f++ )
						out.write( entry[f] );
		}
		// Every palette is written with the first one's length.
		le( le( le( out, magic, 2 ), palettes.length, 1 ), palettes[0].length, 1 );
		for ( int[] palette : palettes )
			for ( int colour : palette )
				le( out, colour, ( magic == 0x8888 ) ? 4 : 2 );
		le( out, encoding, 2 );
		for ( byte[] p : pixels ) {
			// Each frame's byte count takes 2 bytes, so no frame's data can exceed 65535 bytes.
			le( out, p.length, 2 );
			out.write( p, 0, p.length );
		}
		return out.toByteArray();
	}

	// Writes the game's data files into the given folder.
	public static void main( String[] args ) throws IOException {
		File folder = new File( ( args.length > 0 ) ? args[0] : "src/main/resources" );

		// The sine table: 4096 times the sine of 0 to 90 degrees in 512 steps.
		int[] sine = new int[513];
		for ( int i = 0; i <= 512; i++ )
			sine[i] = (int) Math.round( 4096 * Math.sin( Math.PI / 2 * i / 512 ) );

		// The font's placeholder art: one 5x7 box of opaque white, 8 bits a pixel, one module at
		// x 1 so that the font's char spacing is 1, one glyph that every character maps to.
		ByteArrayOutputStream font = le( new ByteArrayOutputStream(), 0, 1 );
		font.write( sprite( new int[][] { { 0, 0, 5, 7 } }, new int[][] { { 0, 1, 0, 0 } }, new int[][] { { 1, 0, 0, 0, 0, 0 } }, new int[0][], new int[0][], 0x8888, new int[][] { { 0xffffffff } }, 0x5602, new byte[][] { new byte[35] } ) );

		write( new File( folder, "DATA" ), new byte[][] { object( sine, 1 ), font.toByteArray(), object( new short[128], 0 ) }, 0 );
		write( new File( folder, "EN" ), new byte[][] { {}, {}, textBank( "", "", "PROGRAM", "EN", "PRESS THE RIGHT SOFTKEY TO QUIT" ) }, 0 );
	}
}
