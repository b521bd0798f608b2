/*
 * Defines a mist projectile, built on the Beelzebuth mist, that feeds on what it touches. While a
 * target lives, devourTarget drains its magicules, may steal a few random skills and applies
 * corrosion. Once the target is dead, it devours all of the target's skills and a share of its EP.
 * For a player owner, it also collects the dropped items nearby. Skill selection is delegated to
 * NightmarePredationHelper, both directly from devourTarget and through the overridden canDevour,
 * devourRandomSkill and devourAllSkills hooks, so all devouring follows one set of rules.
 */
package com.github.ixrotro.trnightmare.entity.beam;

import com.github.ixrotro.trnightmare.compat.tensura.TensuraExistenceCompat;
import com.github.ixrotro.trnightmare.registry.entity.NightmareEntityTypes;
import com.github.ixrotro.trnightmare.util.NightmarePredationHelper;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.data.TensuraEntityTags;
import io.github.manasmods.tensura.effect.template.TensuraMobEffect;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.util.EnergyHelper;
import io.github.manasmods.tensura.world.TensuraGameRules;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;

/**
 * Beelzebuth-mist variant: drains magicules and corrodes living targets, and devours the skills,
 * EP and nearby dropped items of killed ones.
 */
public class ScavengerMistProjectile extends BeelzebuthMistProjectile {
    public ScavengerMistProjectile(EntityType<? extends ScavengerMistProjectile> entityType, Level level) {
        super(entityType, level);
        this.setNoGravity(true);
    }

    public ScavengerMistProjectile(Level level, LivingEntity owner) {
        this(NightmareEntityTypes.SCAVENGER_MIST.get(), level);
        this.setOwner(owner);
    }

    @Override
    protected void devourTarget(LivingEntity target, LivingEntity owner) {
        // Entity types tagged NO_ENERGY_DRAIN are skipped; for all others, a drain of 1000
        // magicules toward the owner is requested on every call.
        if (!target.getType().is(TensuraEntityTags.NO_ENERGY_DRAIN)) {
            EnergyHelper.drainEnergy(target, owner, 1000.0, false, EnergyHelper.DrainType.MAGICULE, EnergyHelper.GainType.NORMAL);
        }

        // Liveness is read after the drain, so the branch taken reflects the target's state once
        // the drain has run.
        if (target.isAlive()) {
            // There is a 30% chance per call to steal skills. nextInt(3) yields 0 to 2, so times
            // is 1, 2 or 3, and the magic-copy chance passed is 0.0.
            if (target.getRandom().nextFloat() < 0.3F) {
                int times = 1 + target.getRandom().nextInt(3);
                NightmarePredationHelper.devourRandomSkills(this, target, owner, times, 0.0F);
            }

            // Corrosion lasts 100 ticks at amplifier 0, with the flags ambient true, visible false
            // and icon shown; reapplying it on each call while the target lives keeps it running.
            MobEffectInstance effect = new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.CORROSION), 100, 0, true, false, true);
            // The projectile's skill is passed when it has one, and null otherwise.
            TensuraMobEffect.addEffect(target, effect, owner, this.getSkill() != null ? this.getSkill().getSkill() : null, this.getMode());
        } else {
            // Dead target: every skill is offered at the helper's default copy chance. EP is then
            // devoured at 0.5 when the owner has mastered the skill, or at 0.3 otherwise,
            // including when there is no skill.
            float skillStealChance = NightmarePredationHelper.defaultMagicCopyChance();
            NightmarePredationHelper.devourAllSkills(this, target, owner, skillStealChance);
            this.devourEP(target, owner, this.getSkill() != null && this.getSkill().isMastered(owner) ? 0.5F : 0.3F);
            if (owner instanceof Player player) {
                // Items within a 2-block cube centred on the victim go first to spatial storage
                // and then to the inventory. Any that fit in neither are teleported to the player
                // rather than left where the victim died.
                for (ItemEntity item : owner.level().getEntitiesOfClass(ItemEntity.class, AABB.ofSize(target.position(), 2.0, 2.0, 2.0))) {
                    if (this.addItemToSpatialStorage(player, item.getItem())) {
                        item.discard();
                    } else if (player.addItem(item.getItem())) {
                        item.discard();
                    } else {
                        item.teleportTo(player.position().x(), player.position().y(), player.position().z());
                    }
                }
            }
        }
    }

    /** Persisted key for first-time-only entity-type EP rewards. */
    private static final String TAG_FIRST_KILLS = "ScavengerFirstKills";

    /** Grants 50% of the victim's EP the first time its entity type is recorded in the skill's tag. */
    private void grantFirstKillEp(LivingEntity owner, LivingEntity target) {
        if (owner.level().isClientSide()) {
            return;
        }
        ResourceLocation typeId = BuiltInRegistries.ENTITY_TYPE.getKey(target.getType());
        if (typeId == null) {
            return;
        }
        ManasSkillInstance skill = this.getSkill();
        if (skill == null) {
            return;
        }
        CompoundTag tag = skill.getOrCreateTag();
        ListTag seen = tag.getList(TAG_FIRST_KILLS, Tag.TAG_STRING);
        for (int i = 0; i < seen.size(); i++) {
            if (typeId.toString().equalsIgnoreCase(seen.getString(i))) {
                return;
            }
        }
        seen.add(StringTag.valueOf(typeId.toString()));
        tag.put(TAG_FIRST_KILLS, seen);
        skill.markDirty();

        double targetEp = TensuraStorages.getExistenceFrom(target).getEP();
        if (targetEp <= 0) {
            return;
        }
        double gained = targetEp * 0.5;
        TensuraExistenceCompat.setEP(owner,
                TensuraExistenceCompat.getEP(owner) + gained);
    }

    @Override
    protected boolean canDevour(ManasSkillInstance instance, float magicChance) {
        // Hands the projectile's skill (or null), the magic chance, this entity's random source
        // and the RIMURU_MODE game rule to the shared helper, so every devour check here uses the
        // same rules.
        return NightmarePredationHelper.canDevour(instance, this.getSkill() != null ? this.getSkill().getSkill() : null, magicChance, this.getRandom(), this.level().getGameRules().getBoolean(TensuraGameRules.RIMURU_MODE));
    }

    @Override
    protected void devourRandomSkill(LivingEntity target, LivingEntity owner, int time) {
        // Routes the base class's random-skill devour through the helper with a 0.0 copy chance,
        // matching the call made in devourTarget.
        NightmarePredationHelper.devourRandomSkills(this, target, owner, time, 0.0F);
    }

    @Override
    protected void devourAllSkills(LivingEntity target, LivingEntity owner) {
        // Uses the same default copy chance as the dead-target branch of devourTarget, so both
        // ways of devouring all skills behave alike.
        NightmarePredationHelper.devourAllSkills(this, target, owner, NightmarePredationHelper.defaultMagicCopyChance());
    }
}
