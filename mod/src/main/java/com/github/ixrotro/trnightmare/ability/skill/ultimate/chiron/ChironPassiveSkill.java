/*
 * Heals the holder with magicule from the shared Chiron config, but only for the RESENTMENT kind
 * and only while the instance is toggled; the RAGE kind only supplies an icon and the flags below.
 * Healing runs through two paths into the same mend routine: onTick for entities that are not
 * players, and tickEveryTick once every 10 ticks for any entity. Each heal needs a held Chiron
 * instance. The price per point of health depends on that instance's mastery, on the true visage
 * and on serpent venom.
 */
package com.github.ixrotro.trnightmare.ability.skill.ultimate.chiron;

import com.github.ixrotro.trnightmare.ability.skill.EveryTickSkill;
import com.github.ixrotro.trnightmare.config.ability.skill.NightmareUltSkillConfig;
import com.github.ixrotro.trnightmare.registry.NightmareMobEffects;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.SkillUtils;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

public class ChironPassiveSkill extends Skill implements EveryTickSkill {
    public enum Kind {
        RESENTMENT("chiron_healers_resentment"),
        RAGE("chiron_primal_rage");

        private final String id;

        Kind(String id) {
            this.id = id;
        }
    }

    private final Kind kind;
    private final ResourceLocation icon;

    public ChironPassiveSkill(Kind kind) {
        super(SkillType.EXTRA);
        this.kind = kind;
        // The icon path comes from the kind's id, so RAGE resolves to
        // textures/ability/skill/extra/chiron_primal_rage.png in the trnightmare namespace.
        this.icon = ResourceLocation.fromNamespaceAndPath("trnightmare",
                "textures/ability/skill/extra/" + kind.id + ".png");
    }

    @Override
    public ResourceLocation getSkillIcon() {
        return this.icon;
    }

    @Override
    public double getAcquiringMagiculeCost(ManasSkillInstance skillInstance) {
        return 0.0;
    }

    @Override
    public double getDefaultAcquiringMagiculeCost() {
        return 0.0;
    }

    @Override
    public boolean checkAcquiringRequirement(Player entity, double newEP) {
        // Always false, so the normal acquisition check never hands this out; ChironSkill grants
        // it directly.
        return false;
    }

    @Override
    public double getAuraCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
        return 0.0;
    }

    @Override
    public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
        return 0.0;
    }

    @Override
    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity entity) {
        // ChironSkill grants these with mastery 0.0, which passes this check, so granted copies
        // can be toggled at once.
        return instance.getMastery() >= 0.0;
    }

    @Override
    public boolean canTick(ManasSkillInstance instance, LivingEntity entity) {
        return instance.isToggled();
    }

    @Override
    public void onLearnSkill(ManasSkillInstance instance, LivingEntity entity) {
        super.onLearnSkill(instance, entity);
        // Marks the instance as not copyable in its tag, then flags the instance dirty so the
        // changed tag is picked up.
        instance.getOrCreateTag().putBoolean("CannotCopy", true);
        instance.markDirty();
    }

    @Override
    public void onTick(ManasSkillInstance instance, LivingEntity entity) {
        if (entity instanceof Player)
            return;
        if (this.kind != Kind.RESENTMENT || !instance.isToggled())
            return;
        mend(entity);
    }

    @Override
    public void tickEveryTick(ManasSkillInstance instance, LivingEntity entity) {
        if (this.kind != Kind.RESENTMENT || !instance.isToggled())
            return;
        // At 20 ticks per second this heals twice a second.
        if (entity.tickCount % 10 != 0)
            return;
        mend(entity);
    }

    private static void mend(LivingEntity entity) {
        if (entity.level().isClientSide() || !entity.isAlive() || SkillUtils.shouldCancelHealing(entity))
            return;
        // Without a held Chiron instance, or at full health, nothing happens.
        ManasSkillInstance chiron = ChironCore.held(entity);
        float missing = entity.getMaxHealth() - entity.getHealth();
        if (chiron == null || missing <= 0.0F)
            return;
        NightmareUltSkillConfig.Chiron c = ChironCore.cfg();
        // Example: a per-health cost of 100 and a share of 0.5 make 50 magicule per point healed.
        double cost = chiron.isMastered(entity) ? c.resentmentCostPerHealthMastered : c.resentmentCostPerHealth;
        cost *= ChironCore.visage(entity) ? c.resentmentCostShareVisage : c.resentmentCostShare;

        MobEffectInstance venom = entity.getEffect(NightmareMobEffects.SERPENT_VENOM);
        // Only venom above amplifier 0 (level II or higher) applies the multiplier.
        if (venom != null && venom.getAmplifier() > 0) {
            cost *= c.serpentRegenCostMultiplier;
        }
        float heal = Math.min(missing, c.resentmentHealCap);

        IExistence existence = TensuraStorages.getExistenceFrom(entity);
        // Only non-creative players pay; other entities and creative players heal up to the cap
        // for free. With 30 magicule at a cost of 10, heal shrinks to at most 3, and the floor at
        // zero keeps float rounding from leaving a negative pool.
        if (cost > 0.0 && entity instanceof Player player && !player.getAbilities().instabuild) {
            heal = (float) Math.min(heal, existence.getMagicule() / cost);
            if (heal <= 0.0F)
                return;
            existence.setMagicule(Math.max(0.0, existence.getMagicule() - heal * cost));
            existence.markDirty();
        }
        entity.heal(heal);
    }
}
