// Stand-in for FML, the mod loader: the controller handed to a mod container joining the event bus.
package cpw.mods.fml.common;

public class LoadController
{
}
