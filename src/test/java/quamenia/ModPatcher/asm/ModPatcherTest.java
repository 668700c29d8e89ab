/*
 * Builds patch jars in a temporary game folder, loads them through ModPatcherPlugin start-up or
 * ModPatcherModContainer.loadPatches, and checks what ModPatcherTransformer returns for the
 * ORIGINAL bytes. Each jar lies under modpatches and holds PatchList and ModPatcherVersion
 * manifest attributes and a tab-separated list of ClassOverride lines. Loading fills the static
 * ModPatcherTransformer.patches list, which every transform call reads, so reset clears it and the
 * plugin's static fields before each test.
 */
package quamenia.ModPatcher.asm;

import static org.junit.Assert.*;

import cpw.mods.fml.relauncher.FMLRelaunchLog;

import java.io.File;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.Collections;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.logging.Filter;
import java.util.logging.Level;
import java.util.logging.LogRecord;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ModPatcherTest
{
	/**
	 * Gives each test a fresh, empty game folder.
	 */
	@Rule
	public TemporaryFolder game = new TemporaryFolder();

	/**
	 * Input to every transform call; its SHA-1 is the hash that the list lines require.
	 */
	private static final byte[] ORIGINAL = "original".getBytes();
	/**
	 * Content of every class entry in the jars, so a matched override returns exactly these bytes.
	 */
	private static final byte[] PATCHED = "patched".getBytes();
	private String hash;

	@Before
	public void reset() throws Exception
	{
		// Static state outlives a test; without clearing it, patches from an earlier test would be
		// applied in later ones.
		ModPatcherTransformer.patches.clear();
		// The tests show that calling getASMTransformerClass makes start-up load patches and makes
		// registerBus return true, so this is set back each time.
		ModPatcherPlugin.active = false;
		ModPatcherPlugin.location = null;
		// %040x pads to 40 hex digits because BigInteger drops leading zeros, so a digest starting
		// with a zero byte still gives a full-length hash.
		hash = String.format("%040x", new BigInteger(1, MessageDigest.getInstance("SHA-1").digest(ORIGINAL)));
	}

	/** Writes modpatches/name with the given manifest attributes, list.txt and class files. */
	private File jar(String name, String patchList, String version, String list, String... classFiles) throws Exception
	{
		Manifest manifest = new Manifest();
		manifest.getMainAttributes().putValue("Manifest-Version", "1.0");
		// A null argument leaves the attribute out, which manifestRules relies on.
		if (patchList != null)
		{
			manifest.getMainAttributes().putValue("PatchList", patchList);
		}
		if (version != null)
		{
			manifest.getMainAttributes().putValue("ModPatcherVersion", version);
		}
		File file = new File(game.getRoot(), "modpatches/" + name);
		file.getParentFile().mkdirs();
		JarOutputStream out = new JarOutputStream(new FileOutputStream(file), manifest);
		// A null list writes no list.txt entry, as for 4.jar, whose PatchList names a missing
		// file.
		if (list != null)
		{
			out.putNextEntry(new JarEntry("list.txt"));
			out.write(list.getBytes());
		}
		for (String classFile : classFiles)
		{
			out.putNextEntry(new JarEntry(classFile));
			out.write(PATCHED);
		}
		out.close();
		return file;
	}

	private String line(String name, String path)
	{
		// Fields are type, class name, SHA-1 of the expected bytes, entry path in the jar and
		// description.
		return "ClassOverride\t" + name + "\t" + hash + "\t" + path + "\tfix\n";
	}

	private boolean patched(String name)
	{
		// A new transformer is enough because the patches are held statically.
		return new String(new ModPatcherTransformer().transform(name, ORIGINAL)).equals("patched");
	}

	@Test
	public void startLoadsPatchesThroughNamedTransformer() throws Exception
	{
		jar("fix.jar", "list.txt", "1.0.1", line("a.A", "A.class"), "A.class");
		ModPatcherPlugin plugin = new ModPatcherPlugin();
		// Requested before call because the next test shows that start-up loads nothing without
		// this request.
		String transformer = plugin.getASMTransformerClass()[0];
		plugin.injectData(Collections.singletonMap("mcLocation", (Object)game.getRoot()));
		plugin.call();
		byte[] bytes = ((ModPatcherTransformer)Class.forName(transformer).newInstance()).transform("a.A", ORIGINAL);
		assertArrayEquals(PATCHED, bytes);
	}

	@Test
	public void startWithoutTransformerRequestLoadsNothing() throws Exception
	{
		jar("fix.jar", "list.txt", "1.0.1", line("a.A", "A.class"), "A.class");
		ModPatcherPlugin plugin = new ModPatcherPlugin();
		plugin.injectData(Collections.singletonMap("mcLocation", (Object)game.getRoot()));
		plugin.call();
		assertTrue(ModPatcherTransformer.patches.isEmpty());
		// Without the transformer request, registerBus also reports false.
		assertFalse(new ModPatcherModContainer().registerBus(null, null));
	}

	@Test
	public void containerMetadataAndBus() throws Exception
	{
		ModPatcherModContainer container = new ModPatcherModContainer();
		assertEquals("mod_ModPatcher", container.getMetadata().modId);
		assertEquals("Mod Patcher", container.getMetadata().name);
		assertEquals("1.0.1", container.getMetadata().version);
		// Called only for its effect on registerBus.
		new ModPatcherPlugin().getASMTransformerClass();
		assertTrue(container.registerBus(null, null));
	}

	@Test
	public void loadCreatesFolderAndRegistersEveryLine() throws Exception
	{
		// Loading with no modpatches folder must create it.
		ModPatcherModContainer.loadPatches(game.getRoot());
		assertTrue(new File(game.getRoot(), "modpatches").isDirectory());
		ModPatcherTransformer.patches.clear();
		jar("fix.jar", "list.txt", "1.0.1", line("a.A", "A.class") + line("a.B", "B.class"), "A.class", "B.class");
		ModPatcherModContainer.loadPatches(game.getRoot());
		assertTrue(patched("a.A") && patched("a.B"));
	}

	@Test
	public void overrideNeedsNameAndHash() throws Exception
	{
		ClassOverridePatch patch = new ClassOverridePatch();
		// A jar with no manifest attributes or list works here, since addClassOverride skips the
		// manifest checks.
		patch.addClassOverride("a.A", hash, "A.class", jar("fix.jar", null, null, null, "A.class"), "fix");
		ModPatcherTransformer.patches.add(patch);
		assertTrue(patched("a.A"));
		assertFalse(patched("a.B"));
		byte[] other = "other".getBytes();
		// Bytes whose hash does not match come back as the same array instance.
		assertSame(other, new ModPatcherTransformer().transform("a.A", other));
	}

	@Test
	public void manifestRules() throws Exception
	{
		// Rejected: 1 lacks PatchList, 2 lacks a version, 3 asks for 1.0.2, above the container's
		// 1.0.1, and 4 names a missing list yet must not stop loading. Accepted: 5 with an equal
		// version and 6 with an older one.
		jar("1.jar", null, "1.0", line("a.A", "A.class"), "A.class");
		jar("2.jar", "list.txt", null, line("a.B", "B.class"), "B.class");
		jar("3.jar", "list.txt", "1.0.2", line("a.C", "C.class"), "C.class");
		jar("4.jar", "missing.txt", "1.0", null);
		jar("5.jar", "list.txt", "1.0.1", line("a.E", "E.class"), "E.class");
		jar("6.jar", "list.txt", "1.0", line("a.F", "F.class"), "F.class");
		ModPatcherModContainer.loadPatches(game.getRoot());
		assertFalse(patched("a.A") || patched("a.B") || patched("a.C"));
		assertTrue(patched("a.E") && patched("a.F"));
	}

	@Test
	public void listLineRules() throws Exception
	{
		// An array, so the anonymous filter can change the count.
		final int[] warnings = new int[1];
		FMLRelaunchLog.log.setFilter(new Filter()
		{
			public boolean isLoggable(LogRecord record)
			{
				warnings[0] += record.getLevel() == Level.WARNING ? 1 : 0;
				// Returning true keeps every record logged while counting.
				return true;
			}
		});
		// Comment, indented-comment, empty and blank lines pass silently. The three warnings come
		// from the four-field line, the unknown Override type and the missing.class entry. The
		// later valid a.B line still loads, so a warning skips only its own line.
		String list = "# comment\n\t# indented\n\n  \nClassOverride\ta.A\t" + hash + "\tA.class\n" + "Override\ta.A\t" + hash + "\tA.class\tfix\n"
				+ line("a.B", "missing.class") + line("a.B", "B.class");
		jar("fix.jar", "list.txt", "1.0.1", list, "A.class", "B.class");
		ModPatcherModContainer.loadPatches(game.getRoot());
		// The logger is static, so the counting filter must not leak into other tests.
		FMLRelaunchLog.log.setFilter(null);
		assertEquals(3, warnings[0]);
		assertFalse(patched("a.A"));
		assertTrue(patched("a.B"));
	}

	@Test(expected = RuntimeException.class)
	public void duplicateLineThrows() throws Exception
	{
		// A repeated line is expected to throw, not just warn.
		jar("fix.jar", "list.txt", "1.0.1", line("a.A", "A.class") + line("a.A", "A.class"), "A.class");
		ModPatcherModContainer.loadPatches(game.getRoot());
	}

	@Test
	public void unreadableClassFileLeavesBytes() throws Exception
	{
		File file = jar("fix.jar", "list.txt", "1.0.1", line("a.A", "A.class"), "A.class");
		ModPatcherModContainer.loadPatches(game.getRoot());
		// Deleting the jar after loading shows the class bytes are read from it at transform time,
		// and a failed read returns the input unchanged.
		file.delete();
		assertFalse(patched("a.A"));
	}
}
