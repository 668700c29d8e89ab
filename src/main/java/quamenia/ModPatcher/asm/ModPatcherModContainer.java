/*
 * Supplies this mod's metadata to the loader and, at setup, builds the class-override table from
 * patch jars in a modpatches folder under the game directory. loadPatches registers one
 * ClassOverridePatch in ModPatcherTransformer's shared list. It then reads each jar's manifest for
 * a PatchList path and a required ModPatcher version, and adds each valid tab-separated
 * ClassOverride line from that list. generateHash and readFully are helpers that
 * ClassOverridePatch also uses to match and read classes.
 */
package quamenia.ModPatcher.asm;

import com.google.common.eventbus.EventBus;

import cpw.mods.fml.common.DummyModContainer;
import cpw.mods.fml.common.LoadController;
import cpw.mods.fml.common.ModMetadata;
import cpw.mods.fml.common.versioning.ArtifactVersion;
import cpw.mods.fml.common.versioning.DefaultArtifactVersion;
import cpw.mods.fml.relauncher.FMLRelaunchLog;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;
import java.util.logging.Level;
import java.util.zip.ZipEntry;

public class ModPatcherModContainer extends DummyModContainer
{
	private static String version = "1.0.1";
	
	public ModPatcherModContainer()
	{
        super(new ModMetadata());
        // The return value is unused; the call fills in the metadata object passed to super.
        getMetadata();
	}

	public String getVersion()
	{
		return version;
	}

	public ModMetadata getMetadata ()
	{
        ModMetadata meta = super.getMetadata();
        meta.modId = "mod_ModPatcher";
        meta.name = "Mod Patcher";
        meta.version = version;
        meta.authorList = Arrays.asList(new String[] { "modauthor" });
        meta.description = "Allow apply hotfixes to some mods.\n" +
        		"§f\n";
        meta.url = "https://modpatcher.example/wiki/Home";
        return meta;
	}

	public boolean registerBus(EventBus bus, LoadController controller)
	{
        // Returns the flag that ModPatcherPlugin sets when the loader asks it for its transformer
        // class.
        return ModPatcherPlugin.active;
    }
	
	public static void loadPatches(File mcDir)
	{
		File patchDir = new File(mcDir, "modpatches");
		if (!patchDir.exists())
		{
			patchDir.mkdir();
		}
		// If mkdir fails, or a plain file already has that name, no patches are loaded.
		if (!patchDir.isDirectory())
		{
			return;
		}
		FilenameFilter ff = new FilenameFilter() {
			public boolean accept(File dir, String name)
			{
				return name.endsWith(".jar");
			}
		};
		File[] fileList = patchDir.listFiles(ff);
		if (fileList == null)
		{
			return;
		}
		// Sorting fixes the load order: if two jars define the same name and hash, the earlier one
		// is registered and the later one makes addClassOverride throw, which propagates out of
		// loadPatches.
		Arrays.sort(fileList);
		ClassOverridePatch classOverridePatch = new ClassOverridePatch();
		// Registered before any jar is read, so the patch is in the chain even when no jar yields
		// an entry.
		ModPatcherTransformer.patches.add(classOverridePatch);

		for (File file : fileList)
		{
			JarFile jar;
			Attributes mfAttributes;
			try
			{
				jar = new JarFile(file);
				Manifest manifest = jar.getManifest();
				// A jar without a manifest gets empty attributes and is then skipped by the null
				// check below.
				mfAttributes = manifest != null ? manifest.getMainAttributes() : new Attributes();
			}
			catch (IOException ioe)
			{
				FMLRelaunchLog.log(Level.SEVERE, ioe, "[ModPatcher] Unable to read the patch jar file %s - ignoring", file.getName());
				continue;
			}
			String patchListPath = mfAttributes.getValue("PatchList");
			String requiredVersion = mfAttributes.getValue("ModPatcherVersion");
			if (patchListPath == null || requiredVersion == null)
			{
				FMLRelaunchLog.warning("[ModPatcher] The patch %s does not contain a valid jar manifest - it will be ignored", file.getName());
				continue;
			}
			ArtifactVersion reqVersion = new DefaultArtifactVersion(requiredVersion);
			// A patch is accepted when its required version is equal to or older than this one;
			// for example, requiring 1.0.0 passes and requiring 1.1 is skipped.
			if (reqVersion.compareTo(new DefaultArtifactVersion(version)) > 0)
			{
				FMLRelaunchLog.warning("[ModPatcher] The patch %s require newer version of ModPatcher - it will be ignored", file.getName());
				continue;
			}
			ZipEntry entry = jar.getEntry(patchListPath);
			if (entry == null)
			{
				FMLRelaunchLog.warning("[ModPatcher] The patch %s does not have a patch list %s - it will be ignored", file.getName(), patchListPath);
				continue;
			}
			// Closes the jar opened above once its list has been read or reading has failed.
			try (JarFile patchJar = jar)
			{
				InputStream zin = jar.getInputStream(entry);
				InputStreamReader isr = new InputStreamReader(zin);
				BufferedReader readbuffer = new BufferedReader(isr);
				String strRead;
				while ((strRead = readbuffer.readLine()) != null)
				{
					strRead = strRead.trim();
					// Blank lines and lines starting with # are skipped.
					if (strRead.startsWith("#") || strRead.equals(""))
					{
						continue;
					}
					// Tab-separated: ClassOverride, class name, SHA-1 hash, path in jar, description
					String[] splitarray;
					splitarray = strRead.split("\t");
					if (splitarray[0].equals("ClassOverride"))
					{
						// A valid line has exactly five fields, so a description that contains a
						// tab produces more fields and the line is rejected.
						if (splitarray.length != 5)
						{
							FMLRelaunchLog.warning("[ModPatcher] Invalid line \"%s\" in patch %s", strRead, file.getName());
							continue;
						}
						// Only checks that the class file exists here; ClassOverridePatch reopens
						// the jar from its File at transform time.
						if (jar.getEntry(splitarray[3]) == null)
						{
							FMLRelaunchLog.warning("[ModPatcher] Target class file \"%s\" not found in patch %s", splitarray[3], file.getName());
							continue;
						}
						classOverridePatch.addClassOverride(splitarray[1], splitarray[2], splitarray[3], file, splitarray[4]);
					}
					else
					{
						FMLRelaunchLog.warning("[ModPatcher] Invalid line \"%s\" in patch %s", strRead, file.getName());
					}
				}
				FMLRelaunchLog.info("[ModPatcher] Loaded patch %s ", file.getName());
				readbuffer.close();
				isr.close();
				zin.close();
			}
			catch (IOException ioe)
			{
				FMLRelaunchLog.log(Level.SEVERE, ioe, "[ModPatcher] Unable to read the patch jar file %s - ignoring", file.getName());
				continue;
			}
		}		
	}

	public static String generateHash(byte[] bytes)
	{
		try
		{
			MessageDigest digest = MessageDigest.getInstance("SHA-1");
			digest.update(bytes);
			byte[] chksum = digest.digest();
			StringBuilder hex = new StringBuilder(2 * chksum.length);
			for (byte b : chksum)
			{
				// Each byte becomes two lowercase hex digits, high nibble first, with masking to
				// avoid sign problems; for example, 0xA3 gives a3, so a SHA-1 digest yields 40
				// characters that must match the hash column exactly.
				hex.append(HEXES.charAt((b & 0xF0) >> 4)).append(HEXES.charAt(b & 0x0F));
			}
			return hex.toString();
		} 
		catch (Exception e)
		{
			// A null hash never equals a stored hash, so ClassOverridePatch then applies no
			// override.
			return null;
		}	
	}

	private static final String HEXES = "0123456789abcdef";
	
	public static byte[] readFully(InputStream stream) throws IOException
	{
		// available() only sizes the initial buffer; reading continues byte by byte until end of
		// stream.
		ByteArrayOutputStream bos = new ByteArrayOutputStream(stream.available());
		int r;
		while ((r = stream.read()) != -1)
		{
			bos.write(r);
		}
		return bos.toByteArray();
    }
	
}
