/*
 * Runs the predator-mist devour, fluid-removal and skill-theft hooks with values from the
 * Beelzebuth section of NightmareUltSkillConfig. Skill selection and theft are passed to
 * NightmarePredationHelper. A devoured target first loses magicule energy unless its type is
 * tagged NO_ENERGY_DRAIN. A target that survives the drain may lose random skills and is given
 * corrosion. A target that dies loses all devourable skills and has EP stolen, and a player owner
 * collects the items dropped around it. The canDevour, devourRandomSkill and devourAllSkills
 * overrides all go through the helper, so the mist follows the helper's devour rules.
 */
package com.github.ixrotro.trnightmare.main.entity.beam;

import com.github.ixrotro.trnightmare.config.ability.skill.NightmareUltSkillConfig;
import com.github.ixrotro.trnightmare.registry.main.NeoNightmareEntityTypes;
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
     * Config section shared by every instance; devourTarget reads all of its drain, chance, count
     * and corrosion values from here.
     */
    public static final NightmareUltSkillConfig.Beelzebuth CONFIG =
            ConfigRegistry.getConfig(NightmareUltSkillConfig.class).Beelzebuth;

    public BeelzebuthMistProjectile(EntityType<? extends BeelzebuthMistProjectile> type, Level level) {
        super(type, level);
        // With gravity off the mist is not pulled down while it travels.
        this.setNoGravity(true);
    }

    public BeelzebuthMistProjectile(Level level, LivingEntity owner) {
        // Spawning code uses this constructor; it fills in the registered entity type so callers
        // only give level and owner.
        this(NeoNightmareEntityTypes.BEELZEBUTH_MIST.get(), level);
        this.setOwner(owner);
    }

    @Override
    protected void devourTarget(LivingEntity target, LivingEntity owner) {
        NightmareUltSkillConfig.Beelzebuth cfg = CONFIG;
        // The drain runs before the isAlive check, so a target killed by the drain falls into the
        // dead branch below and is fully plundered.
        if (!target.getType().is(TensuraEntityTags.NO_ENERGY_DRAIN)) {
            EnergyHelper.drainEnergy(target, owner, cfg.predationEPDrain, false, EnergyHelper.DrainType.MAGICULE, EnergyHelper.GainType.NORMAL);
        }
        if (target.isAlive()) {
            // The config chance is a percentage: a predationSkillChance of 25 becomes 0.25, so the
            // roll passes about one time in four.
            if (target.getRandom().nextFloat() < cfg.predationSkillChance / 100.0F) {
                NightmarePredationHelper.devourRandomSkills(this, target, owner, cfg.predationSkillNumber, 0.0F);
            }
            // The amplifier is zero-based, so a configured level of 1 gives amplifier 0; the
            // trailing flags are ambient, visible and show-icon.
            MobEffectInstance effect = new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.CORROSION), cfg.predationCorrosionDuration, cfg.predationCorrosionLevel - 1, true, false, true);
            TensuraMobEffect.addEffect(target, effect, owner, this.getSkill() != null ? this.getSkill().getSkill() : null, this.getMode());
        } else {
            NightmarePredationHelper.devourAllSkills(this, target, owner, NightmarePredationHelper.defaultMagicCopyChance());
            this.devourEP(target, owner, cfg.predationEPSteal);
            if (owner instanceof Player player) {
                // The box is 2 blocks on each side and centred on the corpse, so it catches drops
                // within one block of its position in each axis.
                for (ItemEntity itemEntity : owner.level().getEntitiesOfClass(ItemEntity.class, AABB.ofSize(target.position(), 2.0, 2.0, 2.0))) {
                    // Each drop tries spatial storage first, then the player's inventory; it is
                    // discarded only after one of them accepts it, and otherwise it is teleported
                    // to the player so nothing is lost.
                    if (this.addItemToSpatialStorage(player, itemEntity.getItem())) {
                        itemEntity.discard();
                    } else if (player.addItem(itemEntity.getItem())) {
                        itemEntity.discard();
                    } else {
                        itemEntity.teleportTo(player.position().x(), player.position().y(), player.position().z());
                    }
                }
            }
        }
    }

    @Override
    protected void consumeFluid(Player player, Vec3 origin) {
        // Only acts on the server, with griefing allowed and block mode 3 or 4; any other mode
        // returns before touching the world.
        if (!(this.level() instanceof ServerLevel serverLevel) || !this.shouldGrief() || this.getBlockMode() != 3 && this.getBlockMode() != 4) return;
        Vec3 eyes = player.getEyePosition();
        Vec3 forward = player.getLookAngle();
        // Twelve samples spaced 0.75 apart cover the gaze ray from the eyes out to 8.25 blocks (11
        // × 0.75).
        for (int step = 0; step < 12; ++step) {
            Vec3 point = eyes.add(forward.scale((double) step * 0.75));
            BlockPos pos = BlockPos.containing(point);
            FluidState fluidState = serverLevel.getFluidState(pos);
            // Empty cells are skipped, and so are flowing fluids below full level; a non-source
            // fluid at amount 8 is still removed. Flag 3 makes setBlock notify neighbours and send
            // the change to clients.
            if (fluidState.isEmpty() || !fluidState.isSource() && fluidState.getAmount() < 8) continue;
            serverLevel.setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
        }
    }

    @Override
    protected boolean canDevour(ManasSkillInstance skill, float magicChance) {
        ManasSkill predator = this.getSkill() != null ? this.getSkill().getSkill() : null;
        // The RIMURU_MODE game rule is read on each call, so changing the rule takes effect on the
        // next devour check.
        return NightmarePredationHelper.canDevour(skill, predator, magicChance, this.getRandom(), this.level().getGameRules().getBoolean(TensuraGameRules.RIMURU_MODE));
    }

    @Override
    protected void devourRandomSkill(LivingEntity target, LivingEntity owner, int number) {
        // Passes 0.0 as the last argument, unlike devourAllSkills, which passes the helper's
        // default magic copy chance.
        NightmarePredationHelper.devourRandomSkills(this, target, owner, number, 0.0F);
    }

    @Override
    protected void devourAllSkills(LivingEntity target, LivingEntity owner) {
        NightmarePredationHelper.devourAllSkills(this, target, owner, NightmarePredationHelper.defaultMagicCopyChance());
    }
}
