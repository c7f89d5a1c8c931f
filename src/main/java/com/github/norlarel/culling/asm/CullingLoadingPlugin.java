/*
 * Registers a loading plugin whose only bytecode transformer is CullingClassTransformer. It has no
 * mod container or setup class and ignores injected data, and its own asm package is excluded from
 * transformation.
 */
package com.github.norlarel.culling.asm;

import cpw.mods.fml.relauncher.IFMLLoadingPlugin;

import java.util.Map;

@IFMLLoadingPlugin.Name("Culling")
@IFMLLoadingPlugin.MCVersion("1.6.4")
@IFMLLoadingPlugin.TransformerExclusions({"com.github.norlarel.culling.asm."})
@IFMLLoadingPlugin.SortingIndex(1001)
public class CullingLoadingPlugin implements IFMLLoadingPlugin {

    @Override
    public String[] getASMTransformerClass() {
        return new String[]{"com.github.norlarel.culling.asm.transformers.CullingClassTransformer"};
    }

    @Override
    public String getModContainerClass() {
        return null;
    }

    @Override
    public String getSetupClass() {
        return null;
    }

    @Override
    public void injectData(Map<String, Object> data) {
    }
}
