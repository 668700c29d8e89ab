// Stand-in for FML, the mod loader: only the members that this mod calls.
package cpw.mods.fml.relauncher;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public interface IFMLLoadingPlugin
{
	String[] getASMTransformerClass();

	String getModContainerClass();

	String getSetupClass();

	/**
	 * Packages whose classes the loader never passes through a transformer.
	 */
	@Retention(RetentionPolicy.RUNTIME)
	public @interface TransformerExclusions
	{
		String[] value();
	}
}
