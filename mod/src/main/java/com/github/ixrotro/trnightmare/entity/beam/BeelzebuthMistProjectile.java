/*
 * Extends the inherited predator mist with configurable predation. Each devoured target first
 * loses magicules. A target that survives may lose random skills and is given corrosion. A killed
 * target loses all eligible skills and its EP, and drops near its body go to a player owner. Every
 * tuning value comes from the shared Beelzebuth config section, skill selection goes through
 * NightmarePredationHelper, and fluid consumption is replaced by removing fluids along the owner's
 * line of sight.
 */
package com.github.ixrotro.trnightmare.entity.beam;

import com.github.ixrotro.trnightmare.config.ability.skill.NightmareUltSkillConfig;
import com.github.ixrotro.trnightmare.registry.entity.NightmareEntityTypes;
import com.github.ixrotro.trnightmare.util.NightmarePredationHelper;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.data.TensuraEntityTags;
import io.github.manasmods.tensura.effect.template.TensuraMobEffect;
import io.github.manasmods.tensura.entity.magic.beam.PredatorMistProjectile;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;
import io.github.manasmods.tensura.util.EnergyHelper;
import io.github.manasmods.tensura.world.TensuraGameRules;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public class BeelzebuthMistProjectile extends PredatorMistProjectile {

    /**
     * Read from the config registry once, when the class loads, and shared by every mist instance;
     * devourTarget takes all of its predation numbers from here.
     */
    public static final NightmareUltSkillConfig.Beelzebuth CONFIG =
            ConfigRegistry.getConfig(NightmareUltSkillConfig.class).Beelzebuth;

    public BeelzebuthMistProjectile(EntityType<? extends BeelzebuthMistProjectile> type, Level level) {
        super(type, level);
        // Gravity is turned off for both constructors, because the owner constructor delegates to
        // this one.
        this.setNoGravity(true);
    }

    public BeelzebuthMistProjectile(Level level, LivingEntity entity) {
        this(NightmareEntityTypes.BEELZEBUTH_MIST.get(), level);
        this.setOwner(entity);
    }

    @Override
    protected void devourTarget(LivingEntity target, LivingEntity owner) {
        NightmareUltSkillConfig.Beelzebuth config = CONFIG;
        // Entities tagged to resist energy drain skip only the magicule drain; the rest of
        // predation still runs on them.
        if (!target.getType().is(TensuraEntityTags.NO_ENERGY_DRAIN)) {
            EnergyHelper.drainEnergy(target, owner, config.predationEPDrain, false, EnergyHelper.DrainType.MAGICULE, EnergyHelper.GainType.NORMAL);
        }

        // Survival is checked after the drain, because the drain itself can kill, and then the
        // kill branch runs instead.
        if (target.isAlive()) {
            // The config chance is a percentage: a value of 25 becomes 0.25, so nextFloat falls
            // below it about one time in four.
            if (target.getRandom().nextFloat() < config.predationSkillChance / 100.0F)
                NightmarePredationHelper.devourRandomSkills(this, target, owner, config.predationSkillNumber, 0);
            // The amplifier is the configured level minus one, so level 1 gives amplifier 0, the
            // base strength.
            MobEffectInstance corrosion = new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.CORROSION), config.predationCorrosionDuration, config.predationCorrosionLevel - 1, true, false, true);
            TensuraMobEffect.addEffect(target, corrosion, owner, this.getSkill() != null ? this.getSkill().getSkill() : null, this.getMode());
        } else {
            NightmarePredationHelper.devourAllSkills(this, target, owner, NightmarePredationHelper.defaultMagicCopyChance());
            this.devourEP(target, owner, config.predationEPSteal);
            if (owner instanceof Player player)
                for (ItemEntity item : owner.level().getEntitiesOfClass(ItemEntity.class, AABB.ofSize(target.position(), 2, 2, 2))) {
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

    @Override
    protected void consumeFluid(Player player, Vec3 playerEyePosition) {
        if (this.level() instanceof ServerLevel serverLevel && this.shouldGrief()) {
            // Only block modes 3 and 4 remove fluids; every other mode returns without changing
            // anything.
            if (this.getBlockMode() != 3 && this.getBlockMode() != 4) return;
            Vec3 from = player.getEyePosition();
            Vec3 look = player.getLookAngle();
            // Samples twelve points spaced 0.75 blocks apart from the eye, reaching 8.25 blocks
            // ahead, so each block the gaze crosses in that span is checked.
            for (int step = 0; step < 12; step++) {
                Vec3 point = from.add(look.scale(step * 0.75));
                BlockPos pos = BlockPos.containing(point);
                FluidState fluid = serverLevel.getFluidState(pos);
                if (fluid.isEmpty()) continue;
                // Removes source blocks and full-level (8) flowing fluid; thinner flowing fluid is
                // skipped.
                if (!fluid.isSource() && fluid.getAmount() < 8) continue;
                // Flag 3 updates neighbouring blocks and sends the change to clients.
                serverLevel.setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
            }
        }
    }

    @Override
    protected boolean canDevour(ManasSkillInstance skill, float skillCopyChance) {
        // This is null when no skill instance is attached, and null is then passed on to the
        // helper.
        ManasSkill predatorSkill = this.getSkill() != null ? this.getSkill().getSkill() : null;
        // The RIMURU_MODE game rule is read on every call, so a change to it applies to the next
        // devour check.
        boolean rimuru = this.level().getGameRules().getBoolean(TensuraGameRules.RIMURU_MODE);
        return NightmarePredationHelper.canDevour(skill, predatorSkill, skillCopyChance, this.getRandom(), rimuru);
    }

    @Override
    protected void devourRandomSkill(LivingEntity target, LivingEntity owner, int devourAmount) {
        // The trailing 0 matches the argument devourTarget passes for its chance-based random
        // devour.
        NightmarePredationHelper.devourRandomSkills(this, target, owner, devourAmount, 0);
    }

    @Override
    protected void devourAllSkills(LivingEntity target, LivingEntity owner) {
        NightmarePredationHelper.devourAllSkills(this, target, owner, NightmarePredationHelper.defaultMagicCopyChance());
    }

}
