// Stand-in for Tensura's HakiField: the field of a haki release, holding its kind and the EP behind it.
package io.github.manasmods.tensura.entity.magic.field.haki;

import io.github.manasmods.tensura.entity.magic.field.AreaField;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class HakiField extends AreaField {
    public enum HakiVariant { NORMAL, SACRED, DEMON_LORD, HERO, DRAGON }

    private HakiVariant haki = HakiVariant.NORMAL;
    private double ep;
    private float effectSizeMultiplier = 1.0F;

    public HakiField(EntityType<? extends net.minecraft.world.entity.projectile.Projectile> type, Level level) { super(type, level); }

    public HakiVariant getVariant() { return haki; }
    public void setVariant(HakiVariant haki) { this.haki = haki; }
    public float getEffectSizeMultiplier() { return effectSizeMultiplier; }
    public void setEffectSizeMultiplier(float multiplier) { this.effectSizeMultiplier = multiplier; }
    public double getEp() { return ep; }
    public void setEp(double ep) { this.ep = ep; }
    protected void hitTarget(boolean ignoreTimer) {}

    /** Spawns a haki field of {@code type} at {@code pos} for the owner. */
    public static <T extends HakiField> T getHaki(net.minecraft.world.entity.EntityType<T> type, HakiVariant variant, double radius, double epDifferenceMultiplier, int effectDuration,
                                                 net.minecraft.world.phys.Vec3 pos, net.minecraft.world.entity.LivingEntity owner,
                                                 io.github.manasmods.manascore.skill.api.ManasSkillInstance instance, io.github.manasmods.manascore.skill.api.ManasSkill skill, int mode) {
        T haki = type.create(owner.level());
        if (haki == null) return null;
        haki.setSkill(owner, instance, skill, mode);
        haki.setVariant(variant);
        haki.setSize((float) radius);
        haki.setRange((float) epDifferenceMultiplier);
        haki.setLife(effectDuration);
        haki.setPos(pos.x, pos.y, pos.z);
        owner.level().addFreshEntity(haki);
        return haki;
    }

    /** Frightens the target (only the effect when {@code effectOnly}, else also pushes it away). */
    public void applyEffect(net.minecraft.world.entity.LivingEntity target, boolean effectOnly) {
        target.addEffect(new net.minecraft.world.effect.MobEffectInstance(io.github.manasmods.tensura.registry.effect.TensuraMobEffects.getReference(io.github.manasmods.tensura.registry.effect.TensuraMobEffects.FEAR), Math.max(20, life), 0));
        if (!effectOnly) target.push((target.getX() - getX()) * 0.1, 0.1, (target.getZ() - getZ()) * 0.1);
    }
}
