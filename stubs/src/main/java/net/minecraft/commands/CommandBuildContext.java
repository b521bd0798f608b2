// Stand-in for Minecraft's CommandBuildContext: registry lookups available while commands are built.
package net.minecraft.commands;

import net.minecraft.core.HolderLookup;

public interface CommandBuildContext extends HolderLookup.Provider {
    static CommandBuildContext simple(HolderLookup.Provider p) { return p::lookup; }
}
