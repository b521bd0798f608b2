/*
 * Lazily creates one delegate and returns that same instance from every getInstance call; it adds
 * nothing beyond the marker interface.
 */
package com.github.ixrotro.trnightmare.emc.pe.compat;

public class ProjectEDelegateImpl implements ProjectECompat.IProjectEDelegate {
    private static ProjectEDelegateImpl instance;

    private ProjectEDelegateImpl() { }

    public static ProjectEDelegateImpl getInstance() {
        if (instance == null) instance = new ProjectEDelegateImpl();
        return instance;
    }
}
