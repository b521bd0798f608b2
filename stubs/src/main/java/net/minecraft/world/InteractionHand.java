// Stand-in for Minecraft's InteractionHand: the members this mod calls, plain state, no game engine.
package net.minecraft.world;

public enum InteractionHand { MAIN_HAND, OFF_HAND }
