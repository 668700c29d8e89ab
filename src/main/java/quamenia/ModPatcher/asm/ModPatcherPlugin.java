/*
 * Loading plugin that registers ModPatcherTransformer and records the game directory the loader
 * injects. Acting as its own setup hook, it then loads patch jars from that directory. The active
 * flag, set when the transformer class is requested, gates both patch loading in call and event
 * registration in the mod container.
 */
package quamenia.ModPatcher.asm;

import cpw.mods.fml.relauncher.IFMLCallHook;
import cpw.mods.fml.relauncher.IFMLLoadingPlugin;

import java.io.File;
import java.util.Map;

@IFMLLoadingPlugin.TransformerExclusions({"quamenia.ModPatcher.asm"})
public class ModPatcherPlugin implements IFMLLoadingPlugin, IFMLCallHook
{

	public static boolean active = false;
	public static File location;

	public String[] getLibraryRequestClass()
	{
		return null;
	}

	public String[] getASMTransformerClass()
	{
		active = true;
		return new String[]{"quamenia.ModPatcher.asm.ModPatcherTransformer"};
	}

	public String getModContainerClass()
	{
		return "quamenia.ModPatcher.asm.ModPatcherModContainer";
	}

	public String getSetupClass()
	{
		return "quamenia.ModPatcher.asm.ModPatcherPlugin";
	}

	public void injectData(Map data)
	{
		if (data.containsKey("mcLocation"))
		{
			location = (File)data.get("mcLocation");
		}
	}

	public Void call() throws Exception
	{	
		if (active)
		{
			// Load mod patches here
			ModPatcherModContainer.loadPatches(location);
		}
		return null;
	}
		
}
