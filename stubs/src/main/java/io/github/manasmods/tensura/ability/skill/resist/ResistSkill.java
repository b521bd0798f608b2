// Stand-in for Tensura's ResistSkill: a resistance or nullification skill.
package io.github.manasmods.tensura.ability.skill.resist;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.SkillHelper;
import io.github.manasmods.tensura.damage.TensuraDamageSource;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import io.github.manasmods.tensura.ability.skill.Skill;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;

public class ResistSkill extends Skill {
    public enum ResistType { RESISTANCE, NULLIFICATION }

    private final ResistType resistType;

    public ResistSkill(ResistType resistType) { this(SkillType.RESISTANCE, resistType); }
    public ResistSkill(SkillType type, ResistType resistType) { super(type); this.resistType = resistType; }

    public ResistType getResistType() { return resistType; }
    public int getLearningPointRequirement() { return resistType == ResistType.NULLIFICATION ? 200 : 100; }
    public boolean isDamageResisted(LivingEntity entity, DamageSource source, ManasSkillInstance instance) { return false; }
    /** A source whose resistance bypass level is 1 or more ignores resistances (but not nullification). */
    public boolean isResistanceBypass(DamageSource source) { return source instanceof TensuraDamageSource t && t.tensura$getResistanceBypassLevel() >= 1.0F; }
    public boolean isNullificationBypass(DamageSource source) { return source instanceof TensuraDamageSource t && t.tensura$getResistanceBypassLevel() >= 2.0F; }

    /** Replaces this resistance with its nullification when one is registered as "<path minus _resistance>_nullification". */
    public void evolveToNullification(ManasSkillInstance instance, ServerPlayer player) {
        ResourceLocation id = getRegistryName();
        if (id == null || !id.getPath().endsWith("_resistance")) return;
        ManasSkill next = SkillAPI.getSkillRegistry().get(id.withPath(id.getPath().replace("_resistance", "_nullification")));
        if (next != null && SkillHelper.learnSkill(player, next)) SkillAPI.getSkillsFrom(player).forgetSkill(this);
    }

    /** Whether nullification is switched off in the level by its game rule. */
    public static boolean isNullificationDisabled(net.minecraft.world.level.Level level) { return level.getGameRules().getBoolean(io.github.manasmods.tensura.world.TensuraGameRules.NULLIFICATION_DISABLED); }
}
