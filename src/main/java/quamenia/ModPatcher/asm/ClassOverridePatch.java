/*
 * Replaces the bytes of a class being loaded with a class file taken from a patch jar, but only
 * when both the class name and the SHA-1 of the incoming bytes match a registered entry. Entries
 * are added up front through addClassOverride and checked on each transform call. The first
 * matching entry is read from its jar, and on any failure the incoming bytes pass through
 * unchanged.
 */
package quamenia.ModPatcher.asm;

import cpw.mods.fml.relauncher.FMLRelaunchLog;
import cpw.mods.fml.relauncher.IClassTransformer;

import java.io.File;
import java.io.InputStream;
import java.util.LinkedList;
import java.util.logging.Level;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ClassOverridePatch implements IClassTransformer
{
	class Entry
	{
		String name;
		String hash;
		String path;
		File jar;
		String desc;
		
		public Entry(String name, String hash, String path, File jar, String desc)
		{
			this.name = name;
			this.hash = hash;
			this.path = path;
			this.jar = jar;
			this.desc = desc;
		}
	}
	
	private LinkedList<Entry> patches = new LinkedList<Entry>();
	
	/**
	 * Rejects a second entry with the same name and hash, so each pair maps to one replacement
	 * file; the same name with a different hash is allowed.
	 */
	public void addClassOverride(String name, String hash, String path, File jar, String desc)
	{
		for (Entry entry : patches)
		{
			if (entry.name.equals(name) && entry.hash.equals(hash))
			{
				throw new RuntimeException(String.format("Class override patch for class %s with hash %s already defined", name, hash));
			}
		}
		patches.add(new Entry(name, hash, path, jar, desc));
	}
	
	@Override
	public byte[] transform(String name, byte[] bytes)
	{
		String hash = ModPatcherModContainer.generateHash(bytes);
		for (Entry entry : patches)
		{
			if (entry.name.equals(name) && entry.hash.equals(hash))
			{
				try (ZipFile zip = new ZipFile(entry.jar))
				{
					ZipEntry ze = zip.getEntry(entry.path);
					if (ze == null)
					{
						FMLRelaunchLog.info("[ModPatcher] File \"%s\" not found in %s", entry.path, entry.jar.getName());
					}
					else
					{
						InputStream zin = zip.getInputStream(ze);
						bytes = ModPatcherModContainer.readFully(zin);
						zin.close();
						FMLRelaunchLog.info("[ModPatcher] Apply class override patch to %s: %s", name, entry.desc);
					}
				}
				catch (Exception e)
				{
					FMLRelaunchLog.log(Level.SEVERE, e, "[ModPatcher] Error overriding %s with hash %s", name, hash);
				}
				// Stops at the first matching entry whether or not reading it succeeded.
				break;
			}
		}
		return bytes;
	}
	
}
