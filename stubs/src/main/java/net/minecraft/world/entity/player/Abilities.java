// Stand-in for Minecraft's Abilities: a player's flying, building and invulnerability flags.
package net.minecraft.world.entity.player;

import net.minecraft.nbt.CompoundTag;

public class Abilities {
    public boolean invulnerable, flying, mayfly, instabuild, mayBuild = true;
    private float flyingSpeed = 0.05f, walkingSpeed = 0.1f;
    public float getFlyingSpeed() { return flyingSpeed; }
    public void setFlyingSpeed(float f) { flyingSpeed = f; }
    public void addSaveData(CompoundTag tag) {
        CompoundTag t = new CompoundTag();
        t.putBoolean("invulnerable", invulnerable); t.putBoolean("flying", flying); t.putBoolean("mayfly", mayfly);
        t.putBoolean("instabuild", instabuild); t.putBoolean("mayBuild", mayBuild);
        t.putFloat("flySpeed", flyingSpeed); t.putFloat("walkSpeed", walkingSpeed);
        tag.put("abilities", t);
    }
    public void loadSaveData(CompoundTag tag) {
        if (!tag.contains("abilities")) return;
        CompoundTag t = tag.getCompound("abilities");
        invulnerable = t.getBoolean("invulnerable"); flying = t.getBoolean("flying"); mayfly = t.getBoolean("mayfly");
        // Reads mayBuild even when the key is absent, giving false, where Minecraft's keeps the
        // current value.
        instabuild = t.getBoolean("instabuild"); mayBuild = t.getBoolean("mayBuild");
        if (t.contains("flySpeed")) { flyingSpeed = t.getFloat("flySpeed"); walkingSpeed = t.getFloat("walkSpeed"); }
    }
}
