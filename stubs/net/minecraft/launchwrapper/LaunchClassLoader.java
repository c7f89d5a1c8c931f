package net.minecraft.launchwrapper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the launcher's class loader. The classes on its own path (the game's and the
 * mods') it loads itself, running each registered transformer on their bytes, but for names
 * under a transformer exclusion; everything else, and its own package, is left to its parent.
 */
public class LaunchClassLoader extends URLClassLoader {

    private final List<IClassTransformer> transformers = new ArrayList<>();
    private final List<String> transformerExclusions = new ArrayList<>();

    public LaunchClassLoader(URL[] sources) {
        super(sources, LaunchClassLoader.class.getClassLoader());
    }

    public void registerTransformer(String className) throws ReflectiveOperationException {
        // Failures propagate here; the launcher's own loader catches and logs them.
        transformers.add((IClassTransformer) loadClass(className).newInstance());
    }

    public void addTransformerExclusion(String prefix) {
        transformerExclusions.add(prefix);
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        synchronized (getClassLoadingLock(name)) {
            Class<?> loaded = findLoadedClass(name);
            if (loaded != null) return loaded;
            URL url = name.startsWith("net.minecraft.launchwrapper.") ? null : findResource(name.replace('.', '/') + ".class");
            if (url == null) return super.loadClass(name, resolve);
            byte[] bytes = read(url);
            if (transformerExclusions.stream().noneMatch(name::startsWith)) {
                for (IClassTransformer transformer : transformers) {
                    bytes = transformer.transform(name, name, bytes);
                }
            }
            return defineClass(name, bytes, 0, bytes.length);
        }
    }

    private static byte[] read(URL url) throws ClassNotFoundException {
        try (InputStream in = url.openStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
            return out.toByteArray();
        } catch (IOException e) {
            throw new ClassNotFoundException(url.toString(), e);
        }
    }
}
