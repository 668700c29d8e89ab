// Stand-in for FML, the mod loader: only the members that this mod calls.
package cpw.mods.fml.common;

import com.google.common.eventbus.EventBus;

public class DummyModContainer
{
	private ModMetadata md;

	public DummyModContainer(ModMetadata md)
	{
		this.md = md;
	}

	public ModMetadata getMetadata()
	{
		return md;
	}

	public boolean registerBus(EventBus bus, LoadController controller)
	{
		return false;
	}
}
