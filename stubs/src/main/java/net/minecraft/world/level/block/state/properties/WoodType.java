// Stand-in for Minecraft's WoodType: the members this mod calls, plain state, no game engine.
package net.minecraft.world.level.block.state.properties;

public record WoodType(String name, BlockSetType setType) {
    public static final WoodType OAK = new WoodType("oak", BlockSetType.OAK);
}
