/*
 * Class with no members; its private constructor prevents instantiation.
 */
package com.github.ixrotro.trnightmare.entity.projection;

public final class ProjectionGlassEntityPlaceholder {

    private ProjectionGlassEntityPlaceholder() {
    }
}
