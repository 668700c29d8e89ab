// Stand-in for FML, the mod loader: only the members that this mod calls.
package cpw.mods.fml.relauncher;

public interface IClassTransformer
{
	byte[] transform(String name, byte[] bytes);
}
