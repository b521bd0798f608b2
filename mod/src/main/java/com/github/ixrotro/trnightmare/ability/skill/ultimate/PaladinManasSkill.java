/*
 * Turns the owner's magicules into damage absorption while the Uriel, Lord of Vow base skill is
 * owned but not slotted. The bonus counts as active whenever that base instance exists.
 * onTakenDamage checks its bypass rules first: invulnerability-bypassing damage, barrier bypass
 * level 2 or more, or an attacker with enough EP all get through untouched. Otherwise the hit is
 * reduced by as much as the paid magicules cover, and false is returned only when they cover all
 * of it.
 */
package com.github.ixrotro.trnightmare.ability.skill.ultimate;

import com.github.ixrotro.trnightmare.config.ability.skill.NightmareUltSkillConfig;
import com.github.ixrotro.trnightmare.registry.PersonalityRegistry;
import com.github.ixrotro.trnightmare.registry.UltimateSkills;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.TensuraSkill;
import io.github.manasmods.tensura.damage.TensuraDamageSource;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;
import io.github.manasmods.tensura.util.EnergyHelper;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

public class PaladinManasSkill extends ManasCompanionSkill {

    /**
     * Reads the config on every call, so changed values apply to the next hit.
     */
    private NightmareUltSkillConfig.UrielVow cfg() {
        return ConfigRegistry.getConfig(NightmareUltSkillConfig.class).UrielVow;
    }

    @Override
    protected ResourceLocation egoId() { return PersonalityRegistry.PALADIN.getId(); }

    @Override
    protected ResourceLocation[] baseSkillIds() {
        return new ResourceLocation[]{ UltimateSkills.URIEL_LORD_OF_VOW.getId() };
    }

    @Override
    protected boolean isBonusActive(LivingEntity entity, ManasSkillInstance base) {
        // Any owned base instance counts, whether or not it is slotted.
        return base != null;
    }

    public boolean onTakenDamage(ManasSkillInstance instance, LivingEntity owner, DamageSource source, Changeable<Float> amount) {
        // The guard only works while the base skill is owned but not slotted.
        ManasSkillInstance base = baseInstance(owner);
        if (base == null || (base.getSkill() instanceof TensuraSkill ts && ts.isInSlot(owner, base))) return true;
        if (source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) return true;
        if (source instanceof TensuraDamageSource tds && tds.tensura$getBarrierBypassLevel() >= 2) return true;
        Entity attacker = source.getEntity();
        if (attacker instanceof LivingEntity src) {
            IExistence s = TensuraStorages.getExistenceFrom(src);
            IExistence self = TensuraStorages.getExistenceFrom(owner);
            // For example, with a ratio of 2 and owner EP 1000, an attacker with 2000 EP or more
            // ignores the guard.
            if (s.getEP() >= self.getEP() * cfg().guardBypassEpRatio) return true;
        }
        float incoming = amount.get();
        if (incoming <= 0) return true;
        // Pay magicules for the damage; whatever was paid is blocked.
        double requiredMp = incoming * cfg().guardMpPerDamage;
        // The request is rounded up to whole magicules, and the returned value is treated as the
        // shortfall; a negative result counts as no shortfall.
        double lacked = EnergyHelper.isOutOfMagiculeConsuming(owner, (int) Math.ceil(requiredMp));
        double paid = requiredMp - Math.max(0.0, lacked);
        // The divisor floor avoids division by zero. Example: 10 damage at 5 MP per damage asks
        // for 50 MP; a shortfall of 20 pays 30, blocks 6 and leaves 4.
        float blocked = (float) Math.min(incoming, paid / Math.max(0.0001, cfg().guardMpPerDamage));
        if (blocked <= 0) return true;
        if (blocked >= incoming) return false;
        amount.set(incoming - blocked);
        return true;
    }
}
