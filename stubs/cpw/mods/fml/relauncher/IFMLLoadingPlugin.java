package cpw.mods.fml.relauncher;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Map;

/**
 * Stand-in for FML's coremod interface, with the annotations the launcher reads.
 */
public interface IFMLLoadingPlugin {

    // transformer classes, created by the launcher by name
    String[] getASMTransformerClass();

    String getModContainerClass();

    String getSetupClass();

    void injectData(Map<String, Object> data);

    @Retention(RetentionPolicy.RUNTIME)
    @interface Name {
        String value();
    }

    @Retention(RetentionPolicy.RUNTIME)
    @interface MCVersion {
        String value();
    }

    // class name prefixes that are loaded untransformed
    @Retention(RetentionPolicy.RUNTIME)
    @interface TransformerExclusions {
        String[] value();
    }

    @Retention(RetentionPolicy.RUNTIME)
    @interface SortingIndex {
        int value();
    }
}
