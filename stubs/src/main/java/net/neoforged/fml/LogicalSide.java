// Stand-in for FML's LogicalSide: logical client or server.
package net.neoforged.fml;

public enum LogicalSide {
    CLIENT, SERVER;
    public boolean isClient() { return this == CLIENT; }
}
