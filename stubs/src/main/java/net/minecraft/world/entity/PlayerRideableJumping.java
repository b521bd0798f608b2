// Stand-in for Minecraft's PlayerRideableJumping: a mount that jumps when its rider charges a jump.
package net.minecraft.world.entity;

public interface PlayerRideableJumping {
    void onPlayerJump(int power);
    boolean canJump();
    void handleStartJump(int power);
    void handleStopJump();
    default int getJumpCooldown() { return 0; }
}
