package com.github.norlarel.culling;

import org.junit.runners.BlockJUnit4ClassRunner;

/**
 * Runs a test class as loaded by the example's launcher, so that it sees the patched game classes
 * and the mod as the game joins them.
 */
public class LaunchRunner extends BlockJUnit4ClassRunner {

    public LaunchRunner(Class<?> testClass) throws Exception {
        // JUnit runs the launcher's copy of the class, not the one passed in.
        super(CullingExample.launch().loadClass(testClass.getName()));
    }
}
