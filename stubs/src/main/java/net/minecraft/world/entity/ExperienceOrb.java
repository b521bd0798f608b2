// Stand-in for Minecraft's ExperienceOrb: an experience orb that falls, drifts to the nearest player and is taken on touch.
package net.minecraft.world.entity;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerXpEvent;

public class ExperienceOrb extends Entity {
    public int value;
    public ExperienceOrb(EntityType<? extends ExperienceOrb> type, Level level) { super(type, level); }
    public ExperienceOrb(Level level, double x, double y, double z, int value) { this(EntityType.EXPERIENCE_ORB, level); setPos(x, y, z); this.value = value; }
    /** The amount is split into orbs of the game's sizes, the largest first. */
    public static void award(ServerLevel level, Vec3 pos, int amount) {
        while (amount > 0) { int v = getExperienceValue(amount); amount -= v; level.addFreshEntity(new ExperienceOrb(level, pos.x, pos.y, pos.z, v)); }
    }
    public static int getExperienceValue(int amount) {
        for (int v : new int[] { 2477, 1237, 617, 307, 149, 73, 37, 17, 7, 3 }) if (amount >= v) return v;
        return 1;
    }
    public int getValue() { return value; }
    @Override protected double getDefaultGravity() { return 0.03; }
    /** Falls, and drifts to the nearest player within 8 blocks, faster the nearer it is. */
    @Override public void tick() {
        super.tick();
        applyGravity();
        Player p = level().getNearestPlayer(this, 8);
        if (p != null && !p.isSpectator()) {
            Vec3 to = new Vec3(p.getX() - getX(), p.getY() + p.getEyeHeight() / 2 - getY(), p.getZ() - getZ());
            double pull = 1 - to.length() / 8;
            if (to.lengthSqr() > 1e-8) setDeltaMovement(getDeltaMovement().add(to.normalize().scale(pull * pull * 0.1)));
        }
        move(MoverType.SELF, getDeltaMovement());
        setDeltaMovement(getDeltaMovement().scale(onGround() ? 0.588 : 0.98));
    }
    /** A player touching the orb: NeoForge's PickupXp first (cancelled: the orb stays), then the player takes its value. */
    @Override public void playerTouch(Player player) {
        if (level().isClientSide || NeoForge.EVENT_BUS.post(new PlayerXpEvent.PickupXp(player, this)).isCanceled()) return;
        player.giveExperiencePoints(value);
        discard();
    }
}
