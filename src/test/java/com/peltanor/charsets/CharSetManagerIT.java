/*
 * Checks CharSetManager against the character set maps packaged with the library. The first test
 * gets the singleton, finds a set under its name and aliases as one shared object, gets null for
 * an unknown name, converts bytes both ways including a character one set lacks, and checks the
 * start of the printed listing. The second loads the class through a loader over target/classes
 * with no parent, so the maps must also be found from a plain folder.
 */
package com.peltanor.charsets;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/** The maps shipped in the jar, loaded, listed, looked up and used both ways. */
public class CharSetManagerIT {

	@Test
	public void loadsTheMapsFromTheJar() throws Exception {
		CharSetManager manager = CharSetManager.getInstance();
		List<String> names = Arrays.asList(manager.getCharSetsList());
		assertTrue(names.containsAll(Arrays.asList("437", "IBM437", "CP437", "ISO-IR-6", "US-ASCII")));
		Charset cs = manager.getCharSet("CP437");
		assertSame(manager.getCharSet("437"), cs);
		assertNull(manager.getCharSet("nicht-da"));

		assertArrayEquals(new byte[] { 0x00, 0x25 }, cs.toUnicode(new byte[] { (byte) 0xC4 }));
		assertArrayEquals(new byte[] { (byte) 0xB1 }, cs.fromUnicode(new byte[] { (byte) 0x92, 0x25 }));
		assertArrayEquals(new byte[] { (byte) 0x81 }, cs.fromUnicode(new byte[] { (byte) 0xFC }));
		// A character the map lacks gives null, which TextPrinter.toBytes turns into '?'.
		assertNull(manager.getCharSet("ISO-IR-6").fromUnicode(new byte[] { (byte) 0xFC }));

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		cs.printCharSet(new PrintStream(out));
		assertTrue(out.toString().startsWith("Name: 437\nAlias: IBM437\nAlias: CP437\n0  "));
	}

	@Test
	public void loadsTheMapsFromAClassesFolder() throws Exception {
		// With a null parent the loader sees only the folder, so the class and its maps cannot
		// come from the jar.
		URLClassLoader folder = new URLClassLoader(new URL[] { new File("target/classes").toURI().toURL() }, null);
		Object manager = folder.loadClass(CharSetManager.class.getName()).getMethod("getInstance").invoke(null);
		assertTrue(Arrays.asList((String[]) manager.getClass().getMethod("getCharSetsList").invoke(manager)).contains("CP437"));
	}
}
