// Stand-in for NeoForge's DamageContainer: the damage of one hit as it is reduced step by step.
package net.neoforged.neoforge.common.damagesource;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import net.minecraft.world.damagesource.DamageSource;

public class DamageContainer {
    public enum Reduction { INVULNERABILITY, MOB_EFFECTS, ARMOR, ENCHANTMENTS, ABSORPTION }

    private final DamageSource source;
    private final float originalDamage;
    private float newDamage;
    private float blockedDamage;
    private float shieldDamage;
    private int invulnerabilityTicks = 20;
    /**
     * Each reduce call stores its amount here, but this stub offers no way to read it back, unlike
     * NeoForge's getReduction.
     */
    private final Map<Reduction, Float> reductions = new EnumMap<>(Reduction.class);
    private final Map<Reduction, List<IReductionFunction>> modifiers = new EnumMap<>(Reduction.class);

    public DamageContainer(DamageSource source, float originalDamage) {
        this.source = source; this.originalDamage = originalDamage; this.newDamage = originalDamage;
    }

    public DamageSource getSource() { return source; }
    public float getOriginalDamage() { return originalDamage; }
    public float getNewDamage() { return newDamage; }
    public void setNewDamage(float damage) { newDamage = damage; }
    public float getBlockedDamage() { return blockedDamage; }
    public void setBlockedDamage(float damage) { blockedDamage = damage; }
    public float getShieldDamage() { return shieldDamage; }
    public void setShieldDamage(float damage) { shieldDamage = damage; }
    public void setPostAttackInvulnerabilityTicks(int ticks) { invulnerabilityTicks = ticks; }
    public int getPostAttackInvulnerabilityTicks() { return invulnerabilityTicks; }

    public void addModifier(Reduction type, IReductionFunction f) { modifiers.computeIfAbsent(type, t -> new ArrayList<>()).add(f); }

    /** Runs a reduction step through the added modifiers, records it and takes it off the damage. */
    public float reduce(Reduction type, float reduction) {
        for (IReductionFunction f : modifiers.getOrDefault(type, List.of())) reduction = f.modify(this, reduction);
        reduction = Math.max(0, Math.min(reduction, newDamage));
        reductions.put(type, reduction);
        newDamage -= reduction;
        return reduction;
    }

}
