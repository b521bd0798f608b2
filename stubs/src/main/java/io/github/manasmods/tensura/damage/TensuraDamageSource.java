// Stand-in for Tensura's TensuraDamageSource: the extra data Tensura's mixin keeps on every damage source (ability, bypass
// levels, element...). The game's DamageSource implements it.
package io.github.manasmods.tensura.damage;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.magic.Element;
import io.github.manasmods.tensura.ability.magic.Magic;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.storage.ability.AbilitySlot;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import org.jetbrains.annotations.Nullable;

public interface TensuraDamageSource {
    @Nullable Entity getEntity();
    @Nullable Entity getDirectEntity();
    @Nullable ManasSkillInstance tensura$getAbilityInstance();
    DamageSource tensura$setAbilityInstance(@Nullable ManasSkillInstance instance);
    int tensura$getAbilityMode();
    DamageSource tensura$setAbilityMode(int mode);
    @Nullable AbilitySlot tensura$getSourceAbility();
    DamageSource tensura$setSourceAbility(@Nullable AbilitySlot slot);
    float tensura$getBarrierBypassLevel();
    DamageSource tensura$setBarrierBypassLevel(float level);
    float tensura$getResistanceBypassLevel();
    DamageSource tensura$setResistanceBypassLevel(float level);
    boolean tensura$isDodgeBypass();
    DamageSource tensura$setDodgeBypass();
    @Nullable Element tensura$getElement();
    DamageSource tensura$setElement(@Nullable Element element);
    @Nullable Magic.MagicType tensura$getMagicType();
    DamageSource tensura$setMagicType(@Nullable Magic.MagicType type);
    @Nullable Skill.SkillType tensura$getSkillType();
    DamageSource tensura$setSkillType(@Nullable Skill.SkillType type);
    double tensura$getMagiculeCost();
    DamageSource tensura$setMagiculeCost(double cost);
    double tensura$getAuraCost();
    DamageSource tensura$setAuraCost(double cost);
    boolean tensura$isNotActualDeath();
    DamageSource tensura$setNotActualDeath(boolean value);
    @Nullable String tensura$getCustomMessage();
    DamageSource tensura$setCustomMessage(@Nullable String message);
    boolean tensura$isSpiritual();
    DamageSource tensura$setSpiritual();
    boolean tensura$isSlotting();
    DamageSource tensura$setSlotting();
    boolean tensura$isPhysicalConverted();
    DamageSource tensura$setPhysicalConverted();

}
