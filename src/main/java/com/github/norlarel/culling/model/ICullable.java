package com.github.norlarel.culling.model;

/**
 * Implemented at load time by the transformer, not in source.
 */
public interface ICullable {

    //пока флаг поднят, рендеринг объекта пропускается
    void setCulled(boolean culled);

    /**
     * Read on the render thread before each draw of the object.
     */
    boolean isCulled();
}
