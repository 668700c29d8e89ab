/*
 * The single transformer the loader sees, feeding each class's bytes through every registered
 * patch in list order, each patch receiving the previous one's output.
 */
package quamenia.ModPatcher.asm;

import cpw.mods.fml.relauncher.IClassTransformer;

import java.util.LinkedList;
import java.util.List;

public class ModPatcherTransformer implements IClassTransformer 
{
	
	public static List<IClassTransformer> patches = new LinkedList<IClassTransformer>();

	public byte[] transform(String name, byte[] bytes)
	{
		for (IClassTransformer patch : patches)
		{
			bytes = patch.transform(name, bytes);
		}
		return bytes;
	}	

}
