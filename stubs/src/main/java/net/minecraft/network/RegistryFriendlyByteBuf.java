// Stand-in for Minecraft's RegistryFriendlyByteBuf: a byte buffer that also carries the registries.
package net.minecraft.network;

import net.minecraft.core.RegistryAccess;

public class RegistryFriendlyByteBuf extends FriendlyByteBuf {
    private final RegistryAccess registryAccess;
    public RegistryFriendlyByteBuf(RegistryAccess registryAccess) { this.registryAccess = registryAccess; }
    public RegistryFriendlyByteBuf(FriendlyByteBuf source, RegistryAccess registryAccess) { super(source); this.registryAccess = registryAccess; }
    public RegistryAccess registryAccess() { return registryAccess; }
}
