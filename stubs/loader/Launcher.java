// Stand-in for the start-up of FML, the mod loader: starts the coremod as the loader does, then the game.
package loader;

import com.google.common.eventbus.EventBus;
import com.google.common.io.ByteStreams;

import cpw.mods.fml.common.DummyModContainer;
import cpw.mods.fml.common.LoadController;
import cpw.mods.fml.common.ModMetadata;
import cpw.mods.fml.relauncher.IClassTransformer;
import cpw.mods.fml.relauncher.IFMLCallHook;
import cpw.mods.fml.relauncher.IFMLLoadingPlugin;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Command line: game folder, main class, game jars.
 */
public class Launcher
{
	public static void main(String[] args) throws Exception
	{
		// The plugin class is named outright here, whereas FML finds coremod plugins through the
		// FMLCorePlugin attribute in jar manifests.
		IFMLLoadingPlugin plugin = (IFMLLoadingPlugin)Class.forName("quamenia.ModPatcher.asm.ModPatcherPlugin").newInstance();
		String[] transformerNames = plugin.getASMTransformerClass();
		String containerName = plugin.getModContainerClass();
		String setupName = plugin.getSetupClass();
		final String[] excluded = plugin.getClass().getAnnotation(IFMLLoadingPlugin.TransformerExclusions.class).value();

		IFMLCallHook setup = (IFMLCallHook)Class.forName(setupName).newInstance();
		Map<String, Object> data = new HashMap<String, Object>();
		data.put("mcLocation", new File(args[0]));
		setup.injectData(data);
		setup.call();

		DummyModContainer container = (DummyModContainer)Class.forName(containerName).newInstance();
		ModMetadata meta = container.getMetadata();
		System.out.printf("%s (%s) version %s, registerBus: %s%n", meta.name, meta.modId, meta.version, container.registerBus(new EventBus(), new LoadController()));

		final List<IClassTransformer> transformers = new ArrayList<IClassTransformer>();
		for (String name : transformerNames)
		{
			transformers.add((IClassTransformer)Class.forName(name).newInstance());
		}
		URL[] jars = new URL[args.length - 2];
		for (int i = 2; i < args.length; i++)
		{
			jars[i - 2] = new File(args[i]).toURI().toURL();
		}
		ClassLoader gameLoader = new URLClassLoader(jars, Launcher.class.getClassLoader())
		{
			protected Class<?> findClass(String name) throws ClassNotFoundException
			{
				URL url = findResource(name.replace('.', '/') + ".class");
				if (url == null)
				{
					throw new ClassNotFoundException(name);
				}
				byte[] bytes;
				try
				{
					InputStream in = url.openStream();
					bytes = ByteStreams.toByteArray(in);
					in.close();
				}
				catch (Exception e)
				{
					throw new ClassNotFoundException(name, e);
				}
				boolean transform = true;
				for (String prefix : excluded)
				{
					transform &= !name.startsWith(prefix);
				}
				for (int i = 0; transform && i < transformers.size(); i++)
				{
					bytes = transformers.get(i).transform(name, bytes);
				}
				return defineClass(name, bytes, 0, bytes.length);
			}
		};
		gameLoader.loadClass(args[1]).getMethod("main", String[].class).invoke(null, (Object)new String[0]);
	}
}
