// Stand-in for FML, the mod loader: only the members that this mod calls.
package cpw.mods.fml.relauncher;

import java.util.logging.Level;
import java.util.logging.Logger;

public class FMLRelaunchLog
{
	public static final Logger log = Logger.getLogger("ForgeModLoader");

	public static void log(Level level, Throwable ex, String format, Object... data)
	{
		log.log(level, String.format(format, data), ex);
	}

	public static void info(String format, Object... data)
	{
		log(Level.INFO, null, format, data);
	}

	public static void warning(String format, Object... data)
	{
		log(Level.WARNING, null, format, data);
	}
}
