// Stand-in for FML, the mod loader: only the fields that this mod sets.
package cpw.mods.fml.common;

import java.util.List;

public class ModMetadata
{
	public String modId;
	public String name;
	public String version;
	public List<String> authorList;
	public String description;
	public String url;
}
