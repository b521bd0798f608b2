// Stand-in for Tensura's Magic: a TensuraSkill cast as magic, with a kind and a casting time.
package io.github.manasmods.tensura.ability.magic;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.TensuraSkill;
import net.minecraft.world.entity.LivingEntity;

public class Magic extends TensuraSkill {
    public enum MagicType { MISC, SPIRITUAL, ASPECTUAL, SUMMONING }

    /** Mastery caps per magic category (defaults; no file behind them). */
    public static final MagicConfig MAGIC_CONFIG = new MagicConfig();
    public static class MagicConfig {
        public Category AspectualMagic = new Category();
        public static class Category { public int masteryHigh = 100; public int masteryGreat = 200; }
    }

    private final MagicType type;

    public Magic(MagicType type) { this.type = type; }

    public MagicType getType() { return type; }
    public int getDefaultCastTime() { return 20; }
    public int getCastingTime(ManasSkillInstance instance, LivingEntity entity) { return getDefaultCastTime(); }
    public int getCastingTime(ManasSkillInstance instance, LivingEntity entity, int mode, boolean chant) { return getCastingTime(instance, entity); }
    public boolean isInstantCast(ManasSkillInstance instance, LivingEntity entity) { return getCastingTime(instance, entity) <= 0; }
    public boolean isCastingBlocked(ManasSkillInstance instance, LivingEntity entity) { return false; }
    /** A spell stays held while it charges, until the key is released. */
    @Override public boolean onHeld(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int mode) { return true; }

    /** Particles and sounds while casting (drawing does nothing here). */
    protected void applyCastingVisual(ManasSkillInstance instance, net.minecraft.world.entity.player.Player player, int heldTicks, int mode, int castTime) {}
    protected void applyCastingVisual(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int mode) {}
}
