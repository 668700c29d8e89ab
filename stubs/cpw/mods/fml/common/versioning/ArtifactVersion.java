// Stand-in for FML, the mod loader: a version that can be compared with another.
package cpw.mods.fml.common.versioning;

public interface ArtifactVersion extends Comparable<ArtifactVersion>
{
}
