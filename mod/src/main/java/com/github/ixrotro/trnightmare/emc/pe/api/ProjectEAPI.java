/*
 * Constants only: the ProjectE namespace and a Long.MIN_VALUE marker, with no instances allowed.
 */
package com.github.ixrotro.trnightmare.emc.pe.api;

/** Constants shared between PE-side files. */
public final class ProjectEAPI {

    public static final String PROJECTE_MODID = "projecte";

    public static final long FREE_ARITHMETIC_VALUE = Long.MIN_VALUE;

    private ProjectEAPI() {
    }
}
