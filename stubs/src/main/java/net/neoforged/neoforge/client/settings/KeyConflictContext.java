// Stand-in for NeoForge's KeyConflictContext: the standard contexts a key mapping can be active in.
package net.neoforged.neoforge.client.settings;

public enum KeyConflictContext implements IKeyConflictContext {
    UNIVERSAL, GUI, IN_GAME;

    @Override public boolean isActive() { return true; }
    @Override public boolean conflicts(IKeyConflictContext other) { return this == UNIVERSAL || other == UNIVERSAL || this == other; }
}
