// Stand-in for FML, the mod loader: only the members that this mod calls.
package cpw.mods.fml.relauncher;

import java.util.Map;
import java.util.concurrent.Callable;

public interface IFMLCallHook extends Callable<Void>
{
	void injectData(Map<String, Object> data);
}
