package net.minecraft.launchwrapper;

/**
 * Stand-in for the launcher's class transformer: gets each class's bytes before it is defined.
 */
public interface IClassTransformer {

    byte[] transform(String name, String transformedName, byte[] bytes);
}
