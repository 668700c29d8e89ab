// Stand-in for FML, the mod loader: compares through Maven's ComparableVersion.
package cpw.mods.fml.common.versioning;

import org.apache.maven.artifact.versioning.ComparableVersion;

public class DefaultArtifactVersion implements ArtifactVersion
{
	private ComparableVersion version;

	public DefaultArtifactVersion(String version)
	{
		this.version = new ComparableVersion(version);
	}

	public int compareTo(ArtifactVersion other)
	{
		return version.compareTo(((DefaultArtifactVersion)other).version);
	}
}
