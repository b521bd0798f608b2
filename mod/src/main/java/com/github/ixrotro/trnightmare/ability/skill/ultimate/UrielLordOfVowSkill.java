/*
 * Implements an ultimate skill with four modes, chosen by cycling with nextMode and run by
 * onPressed: imprisoning a target, firing a severance-cutter projectile, a three-hit strike that
 * can also break the ground, and opening a spatial storage. While the skill is in a slot,
 * onTakenDamage pays MP to absorb incoming damage and adds the paid MP to a running total. On each
 * server tick, onTick first drains magicules from every target recorded as imprisoned, then
 * updates learning and mastery attribute bonuses from the owner's subordinate count. All
 * persistent state lives in the skill instance's tag: the prison list, the absorbed-MP total and
 * the last applied bonus count.
 */
package com.github.ixrotro.trnightmare.ability.skill.ultimate;

import com.github.ixrotro.trnightmare.TRNightmare;
import com.github.ixrotro.trnightmare.ability.evolution.EvolutionConditions;
import com.github.ixrotro.trnightmare.ability.evolution.UltimateEvolutionHelper;
import com.github.ixrotro.trnightmare.config.ability.skill.NightmareUltSkillConfig;
import com.github.ixrotro.trnightmare.feature.ego.helper.EgoSkillCostHelper;
import com.github.ixrotro.trnightmare.network.play2client.NovaBreakFxPacket;
import com.github.ixrotro.trnightmare.registry.UltimateSkills;
import com.github.ixrotro.trnightmare.world.TRNightmareGamerules;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.SkillUtils;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.ability.subclass.ISpatialStorage;
import io.github.manasmods.tensura.damage.TensuraDamageHelper;
import io.github.manasmods.tensura.damage.TensuraDamageSource;
import io.github.manasmods.tensura.damage.TensuraDamageTypes;
import io.github.manasmods.tensura.effect.template.TensuraMobEffect;
import io.github.manasmods.tensura.entity.projectile.magic.SeveranceCutterProjectile;
import io.github.manasmods.tensura.event.TensuraSkillEvents;
import io.github.manasmods.tensura.menu.container.SpatialStorageContainer;
import io.github.manasmods.tensura.particle.TensuraParticleHelper;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;
import io.github.manasmods.tensura.registry.skill.UniqueSkills;
import io.github.manasmods.tensura.registry.sound.TensuraSoundEvents;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;
import io.github.manasmods.tensura.util.EnergyHelper;
import io.github.manasmods.tensura.util.ObjectSelectionHelper;
import io.github.manasmods.tensura.util.SubordinateHelper;
import io.github.manasmods.tensura.world.TensuraGameRules;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * <b>Uriel, Lord of Vow</b> — evolves from {@link UniqueSkills#INFINITY_PRISON Infinity Prison}.
 * <p>
 * Modes:
 * <ul>
 *   <li><b>Imprison</b> — imprisons the target; while the prison lasts it drains the target's magicules.
 *       Casting while sneaking releases the target instead. Longer on Master.</li>
 *   <li><b>Absolute End</b> — severance-cutter slash.</li>
 *   <li><b>Nova Break</b> — space, holy and severance strike on the target that also breaks the ground ahead.</li>
 *   <li><b>Imaginary Space</b> — personal spatial storage (the size the config allows).</li>
 * </ul>
 * Passive: while in a slot, incoming damage is paid for with MP and the paid MP is stored.
 */
public class UrielLordOfVowSkill extends UltimateSkill implements ISpatialStorage {
    private static final ResourceLocation ICON =
            ResourceLocation.fromNamespaceAndPath("trnightmare", "textures/ability/skill/ultimate/uriel_vow.png");
    /**
     * Key of a list in the instance tag; each entry is a compound holding the imprisoned target's
     * UUID and the game time at which the prison ends.
     */
    private static final String TAG_PRISONS = "UrielVowPrisons";
    /**
     * Key of a double in the instance tag that holds the total MP spent by the damage guard.
     */
    private static final String TAG_GUARD_STORAGE = "UrielGuardStored";
    /**
     * Fixed modifier id, so removeModifier can find and replace the learning bonus on any later
     * tick.
     */
    private static final ResourceLocation BELIEVER_LEARNING =
            ResourceLocation.fromNamespaceAndPath("trnightmare", "uriel_vow_believer_learning");
    /**
     * Fixed modifier id for the mastery bonus, used in the same way as the learning id above.
     */
    private static final ResourceLocation BELIEVER_MASTERY =
            ResourceLocation.fromNamespaceAndPath("trnightmare", "uriel_vow_believer_mastery");
    /**
     * Key of the capped subordinate count last turned into modifiers, so modifiers are only
     * rebuilt when the count changes.
     */
    private static final String TAG_LAST_BELIEVER_COUNT = "UrielLastBelieverCount";

    public UrielLordOfVowSkill() { super(Skill.SkillType.ULTIMATE); }

    /**
     * Returns false only when the effect being added is Infinite Imprisonment, the same effect
     * Imprison puts on targets; every other effect gets true.
     */
    public boolean onEffectAdded(ManasSkillInstance instance, LivingEntity entity, @Nullable Entity source, Changeable<MobEffectInstance> effect) {
        return !effect.get().getEffect().equals(TensuraMobEffects.getReference(TensuraMobEffects.INFINITE_IMPRISONMENT));
    }

    /**
     * Reads the UrielVow section from the registry on every call, so no config value is cached in
     * this class.
     */
    private NightmareUltSkillConfig.UrielVow cfg() {
        return ConfigRegistry.getConfig(NightmareUltSkillConfig.class).UrielVow;
    }

    @Override
    public ResourceLocation getSkillIcon() { return ICON; }

    @Override
    public int getModes(ManasSkillInstance instance) { return 4; }

    /**
     * Wraps around both ends with four modes: forward from 3 gives 0, and reverse from 0 gives 3
     * (getModes - 1).
     */
    @Override
    public int nextMode(LivingEntity entity, ManasSkillInstance instance, int mode, boolean reverse) {
        return reverse ? (mode == 0 ? getModes(instance) - 1 : mode - 1)
                       : (mode == getModes(instance) - 1 ? 0 : mode + 1);
    }

    @Override
    public boolean canLearnSkill(ManasSkillInstance instance, LivingEntity entity) {
        // Checks run in order: the parent's rules, the ultimate gamerule, then the config switch.
        // An instance with mastery below zero then passes; otherwise the entity must fully own
        // Infinity Prison.
        if (!super.canLearnSkill(instance, entity)) return false;
        if (!entity.level().getGameRules().getBoolean(TRNightmareGamerules.NIGHTMARE_ULTS)) return false;
        if (!cfg().enableUltimateEvolution) return false;
        if (instance.getMastery() < 0) return true;
        return SkillUtils.hasSkillFully(entity, UniqueSkills.INFINITY_PRISON.get());
    }

    @Override
    public boolean checkAcquiringRequirement(Player entity, double newEP) {
        // Each cheap gamerule, ownership and config check can end the call early, before
        // UltimateEvolutionHelper.tryEvolveFromUnique is reached. That call gets the Infinity
        // Prison condition set, the message key and the source unique skill.
        if (!entity.level().getGameRules().getBoolean(TRNightmareGamerules.AUTOMATIC_EVOLUTION)) return false;
        if (SkillAPI.getSkillsFrom(entity).getLearnedSkills().stream().map(ManasSkillInstance::getSkill).toList().contains(this)) return false;
        if (!SkillUtils.hasSkillFully(entity, UniqueSkills.INFINITY_PRISON.get())) return false;
        if (!entity.level().getGameRules().getBoolean(TRNightmareGamerules.NIGHTMARE_ULTS)) return false;
        if (!cfg().enableUltimateEvolution) return false;
        if (EvolutionConditions.INFINITY_PRISON_TO_URIEL == null) return false;
        return UltimateEvolutionHelper.tryEvolveFromUnique(entity, UltimateSkills.URIEL_LORD_OF_VOW.get(),
                EvolutionConditions.INFINITY_PRISON_TO_URIEL, Component.translatable("trnightmare.evolution.infinity_prison"), UniqueSkills.INFINITY_PRISON.get());
    }

    @Override
    public String getModeId(ManasSkillInstance instance, int mode) {
        // Indices 0 to 3 match the onPressed switch; any other index falls back to the parent's
        // id.
        return switch (mode) {
            case 0 -> "trnightmare.uriel_vow.imprison";
            case 1 -> "trnightmare.uriel_vow.absolute_end";
            case 2 -> "trnightmare.uriel_vow.nova_break";
            case 3 -> "trnightmare.uriel_vow.imaginary_space";
            default -> super.getModeId(instance, mode);
        };
    }

    @Override
    public double getDefaultAcquiringMagiculeCost() { return cfg().mpAcquirement; }

    @Override
    public boolean canTick(ManasSkillInstance instance, LivingEntity entity) { return instance.getMastery() >= 0; }

    @Override
    public void onTick(ManasSkillInstance instance, LivingEntity entity) {
        // Only server-side players are handled, so a non-player holder gets neither the prison
        // drain nor the believer bonus.
        if (entity.level().isClientSide || !(entity instanceof ServerPlayer player)) return;
        tickPrisons(instance, player);
        applyBelieverPassive(instance, player);
    }

    @Override
    public void onForgetSkill(ManasSkillInstance instance, LivingEntity entity) {
        // The believer modifiers are removed here because onTick, which manages them, stops
        // running once the skill is gone.
        super.onForgetSkill(instance, entity);
        removeBelieverPassive(instance, entity);
    }

    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {
        // The key number is ignored and dispatch uses the mode alone; mode 3 uses the
        // ISpatialStorage opener.
        switch (mode) {
            case 0 -> castImprison(instance, entity);
            case 1 -> castAbsoluteEnd(instance, entity);
            case 2 -> castNovaBreak(instance, entity);
            case 3 -> openSpatialStorage(entity, instance);
        }
    }

    // ---- Guard of Vow ----

    public boolean onTakenDamage(ManasSkillInstance instance, LivingEntity owner, DamageSource source, Changeable<Float> amount) {
        // Returning true lets the hit proceed unchanged. The guard is skipped when the skill is
        // not in a slot, when the damage bypasses invulnerability, or when the source's barrier
        // bypass level is 2 or more, which Nova Break's own hits set.
        if (!isInSlot(owner, instance)) return true;
        if (source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) return true;
        if (source instanceof TensuraDamageSource tds && tds.tensura$getBarrierBypassLevel() >= 2F) return true;

        Entity attacker = source.getEntity();
        if (attacker instanceof LivingEntity living) {
            IExistence sourceEx = TensuraStorages.getExistenceFrom(living);
            IExistence ownerEx = TensuraStorages.getExistenceFrom(owner);
            // An attacker is also let through when its EP reaches the owner's EP times
            // guardBypassEpRatio; for example, with a ratio of 0.5 and an owner at 1000 EP, any
            // attacker with 500 EP or more is not guarded against.
            if (sourceEx.getEP() >= ownerEx.getEP() * cfg().guardBypassEpRatio) return true;
        }

        float incoming = amount.get();
        if (incoming <= 0F) return true;

        // MP is paid to cover the damage; only what could actually be paid is blocked.
        double requiredMp = incoming * cfg().guardMpPerDamage;
        // The value returned is treated as the MP shortfall. Example: 10 damage at 50 MP per
        // damage needs 500 MP; a shortfall of 200 means 300 is paid, which blocks 300/50 = 6, so 4
        // damage goes through. A shortfall of zero or less means all 500 is paid and the hit is
        // cancelled.
        double lacked = EnergyHelper.isOutOfMagiculeConsuming(owner, (int) Math.ceil(requiredMp));
        double actuallyPaid = requiredMp - Math.max(0, lacked);
        // The 0.0001 floor only keeps the division defined. If guardMpPerDamage is 0, required and
        // paid MP are both 0, so the block is 0 and the next line lets the hit through.
        float proposedBlock = (float) Math.min(incoming, actuallyPaid / Math.max(0.0001, cfg().guardMpPerDamage));
        if (proposedBlock <= 0F) return true;

        // Only store the MP that was actually spent.
        storeGuardEnergy(instance, actuallyPaid);

        // A fully covered hit is cancelled; otherwise only the uncovered part goes through.
        if (proposedBlock >= incoming) return false;
        amount.set(incoming - proposedBlock);
        return true;
    }

    @Override
    public boolean canIgnoreCoolDown(ManasSkillInstance instance, LivingEntity entity, int mode) {
        // Sneaking in mode 0 is the release action, so releasing a prisoner works even while
        // Imprison is on cooldown.
        return (mode == 0 && entity.isShiftKeyDown()) || super.canIgnoreCoolDown(instance, entity, mode);
    }

    // ---- Imprison ----

    private void castImprison(ManasSkillInstance instance, LivingEntity caster) {
        LivingEntity target = ObjectSelectionHelper.getTargetingEntity(LivingEntity.class, caster, cfg().imprisonRange, 0.75D, false, true, false);
        // a missed cast applies the (configurable) miss cooldown
        int failCd = instance.isMastered(caster) ? cfg().imprisonMissCooldownMastered : cfg().imprisonMissCooldown;
        if (target == null || !target.isAlive()) {
            caster.sendSystemMessage(Component.translatable("tensura.targeting.not_targeted").withStyle(ChatFormatting.RED));
            instance.setCoolDown(failCd, 0);
            return;
        }
        // Releasing costs no MP and sets no cooldown. The prison entry stays in the tag until
        // tickPrisons finds the effect gone and drops it.
        if (caster.isShiftKeyDown()) { removePrison(caster, target); return; }
        // Players with invulnerable abilities, such as creative players, are never imprisoned; the
        // miss cooldown applies and no MP is taken.
        if (target instanceof Player p && p.getAbilities().invulnerable) { instance.setCoolDown(failCd, 0); return; }
        // MP is paid before anything is applied, and a failed payment counts as a miss.
        if (!EnergyHelper.drainEnergy(caster, null, cfg().imprisonCost, false, EnergyHelper.DrainType.MAGICULE, EnergyHelper.GainType.NONE)) {
            instance.setCoolDown(failCd, 0);
            return;
        }
        // Config durations are in seconds and are turned into ticks; for example, 30 seconds
        // becomes 600 ticks.
        int durationTicks = (instance.isMastered(caster) ? cfg().imprisonDurationMastered : cfg().imprisonDuration) * 20;
        applyPrison(caster, target, durationTicks, 0);
        instance.setCoolDown(cfg().imprisonCooldown, 0);
    }

    // ---- Absolute End ----

    private void castAbsoluteEnd(ManasSkillInstance instance, LivingEntity caster) {
        // A failed MP payment returns before the projectile is made, so no cooldown or mastery is
        // applied.
        if (!EnergyHelper.drainEnergy(caster, null, cfg().absoluteEndCost, false, EnergyHelper.DrainType.MAGICULE, EnergyHelper.GainType.NONE)) return;
        SeveranceCutterProjectile cutter = new SeveranceCutterProjectile(caster.level(), caster);
        cutter.setDelayVec(caster.getLookAngle().normalize().scale(2.5D));
        cutter.setDelayTick(3);
        cutter.setSpeed(2.5F);
        cutter.setDamage(instance.isMastered(caster) ? cfg().absoluteEndDamageMastered : cfg().absoluteEndDamage);
        cutter.setSize(instance.isMastered(caster) ? cfg().absoluteEndSizeMastered : cfg().absoluteEndSize);
        // Ties the projectile to this skill instance under mode 1.
        cutter.setSkill(caster, instance, this, 1);
        cutter.setLife(40);
        cutter.setNoGravity(true);
        // Spawns 2 blocks ahead along the look direction and centers the projectile on eye height
        // by subtracting half its box height. For example, an eye height of 1.62 and a box height
        // of 0.5 put its base 1.37 above the feet.
        cutter.setPos(caster.position().add(caster.getLookAngle().scale(2.0)).add(0, caster.getEyeHeight() - cutter.getBoundingBox().getYsize() * 0.5, 0));
        cutter.updateShootRotation();
        caster.level().addFreshEntity(cutter);
        caster.swing(InteractionHand.MAIN_HAND, true);
        caster.level().playSound(null, caster.getX(), caster.getY(), caster.getZ(),
                TensuraSoundEvents.CAST_SPACE.get(), SoundSource.PLAYERS, 1.0F, 1.0F);
        instance.addMasteryPoint(caster);
        instance.setCoolDown(cfg().absoluteEndCooldown, 1);
    }

    // ---- Nova Break ----

    private void castNovaBreak(ManasSkillInstance instance, LivingEntity caster) {
        // Unlike Imprison, a miss here sets no cooldown and costs no MP.
        LivingEntity target = ObjectSelectionHelper.getTargetingEntity(caster, cfg().novaBreakRange, false);
        if (target == null || !target.isAlive()) {
            caster.sendSystemMessage(Component.translatable("tensura.targeting.not_targeted").withStyle(ChatFormatting.RED));
            return;
        }
        boolean casterCreative = caster instanceof Player cp && cp.isCreative();
        // Creative casters skip the MP payment entirely.
        if (!casterCreative && !EnergyHelper.drainEnergy(caster, null, cfg().novaBreakCost, false, EnergyHelper.DrainType.MAGICULE, EnergyHelper.GainType.NONE)) return;

        boolean targetCreative = target instanceof Player tp && tp.isCreative();
        if (!targetCreative) {
            // Each of the three hits gains one point per subordinate the caster has over the target.
            int diff = Math.max(0, countLoadedSubordinates(caster) - countLoadedSubordinates(target));
            float spaceDamage = cfg().novaBreakSpaceDamage + diff;
            float holyDamage = cfg().novaBreakHolyDamage + diff;
            float severanceDamage = cfg().novaBreakSeveranceDamage + diff;

            DamageSource space = TensuraDamageTypes.getEntityDamageSource(caster.level(), TensuraDamageTypes.SPACE_ELEMENTAL, caster);
            DamageSource holy = TensuraDamageTypes.getEntityDamageSource(caster.level(), TensuraDamageTypes.HOLY_DAMAGE, caster);
            DamageSource severance = TensuraDamageTypes.getEntityDamageSource(caster.level(), TensuraDamageTypes.SEVERANCE, caster);
            // Every hit gets dodge bypass, resistance bypass 1.0 and barrier bypass 2.0. That
            // barrier level meets the threshold checked in onTakenDamage, so another holder's
            // guard does not absorb these hits.
            for (DamageSource ds : new DamageSource[]{space, holy, severance}) {
                if (ds instanceof TensuraDamageSource tds) {
                    tds.tensura$setDodgeBypass();
                    tds.tensura$setResistanceBypassLevel(1.0F);
                    tds.tensura$setBarrierBypassLevel(2.0F);
                }
            }
            target.hurt(space, spaceDamage);
            target.hurt(holy, holyDamage);
            target.hurt(severance, severanceDamage);
            TensuraDamageHelper.markHurt(target, caster);
        }

        // the ground breaking happens whether or not the target took damage
        if (caster.level() instanceof ServerLevel sl && TensuraGameRules.canSkillGrief(sl)) {
            breakGroundLine(sl, caster, instance);
        }

        // Visual effect from just in front of the caster's eyes to the target's center.
        if (caster.level() instanceof ServerLevel sl) {
            Vec3 look = caster.getLookAngle().normalize();
            Vec3 from = caster.getEyePosition().add(look.scale(0.8)).add(0, -0.3, 0);
            Vec3 to = target.getBoundingBox().getCenter();
            // Sent to players within 160 blocks of the target. One seed drawn from the caster's
            // random source goes into the packet for all of them.
            PacketDistributor.sendToPlayersNear(sl, null, to.x, to.y, to.z, 160.0, new NovaBreakFxPacket(from, to, caster.getRandom().nextLong()));
            sl.playSound(null, to.x, to.y, to.z, SoundEvents.TRIDENT_THUNDER.value(), SoundSource.PLAYERS, 1.2F, 1.6F);
        }

        caster.swing(InteractionHand.MAIN_HAND, true);
        caster.level().playSound(null, caster.getX(), caster.getY(), caster.getZ(),
                TensuraSoundEvents.CAST_SPACE.get(), SoundSource.PLAYERS, 1.0F, 0.9F);
        instance.addMasteryPoint(caster);
        // Cooldown goes to mode 2 only, leaving the other modes usable.
        instance.setCoolDown(cfg().novaBreakCooldown, 2);
    }

    /** Breaks the blocks one below the caster's feet in a band 1..novaBreakLength blocks ahead along its
     *  horizontal facing. Skips air, unbreakable blocks (hardness &lt; 0) and blocks at least as
     *  blast-resistant as obsidian; stops as soon as the grief event denies it. */
    private void breakGroundLine(ServerLevel level, LivingEntity caster, ManasSkillInstance instance) {
        // The look vector is flattened to the horizontal plane. Looking straight up or down leaves
        // almost nothing, so +Z is used then; right is the flat vector turned a quarter turn, for
        // example facing (1,0,0) gives right (0,0,1).
        Vec3 look = caster.getLookAngle().normalize();
        Vec3 flat = new Vec3(look.x, 0, look.z).normalize();
        if (flat.lengthSqr() < 0.0001D) flat = new Vec3(0, 0, 1);
        Vec3 right = new Vec3(-flat.z, 0, flat.x);
        float obsidianRes = Blocks.OBSIDIAN.getExplosionResistance();
        // Example: with a length of 5 and a half-width of 1, the loop visits 5 × 3 = 15 columns,
        // all at the single height one block below the caster's feet.
        for (int i = 1; i <= cfg().novaBreakLength; i++) {
            Vec3 center = caster.position().add(flat.scale(i));
            for (int w = -cfg().novaBreakHalfWidth; w <= cfg().novaBreakHalfWidth; w++) {
                Vec3 p = center.add(right.scale(w));
                int x = (int) Math.floor(p.x);
                int z = (int) Math.floor(p.z);
                int y = (int) Math.floor(caster.getY()) - 1;
                BlockState state = level.getBlockState(new BlockPos(x, y, z));
                // The pre-grief event is asked before the air check, so a denial on any position,
                // even air, ends the whole sweep rather than skipping one block.
                if (TensuraSkillEvents.SKILL_GRIEF_PRE.invoker().grief(instance, level, caster, x, y, z).isFalse()) return;
                if (state.isAir()) continue;
                if (state.getDestroySpeed(level, new BlockPos(x, y, z)) < 0) continue;
                // obsidian-tier and tougher blocks are left alone
                if (state.getBlock().getExplosionResistance() >= obsidianRes) continue;
                // Blocks are destroyed with drops on and the caster as the breaker; the post-grief
                // event is fired after each destroyed block.
                level.destroyBlock(new BlockPos(x, y, z), true, caster);
                TensuraSkillEvents.SKILL_GRIEF_POS.invoker().grief(instance, level, caster, x, y, z);
            }
        }
    }

    // ---- Prison helpers + storage ----

    private void applyPrison(LivingEntity caster, LivingEntity target, int durationTicks, int mode) {
        // Three effects share the same duration and amplifier 0, and are created with ambient,
        // visible particles and icon all set to false.
        MobEffectInstance prison = new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.INFINITE_IMPRISONMENT), durationTicks, 0, false, false, false);
        TensuraMobEffect.addEffect(target, prison, caster, this, mode);
        TensuraMobEffect.addEffect(target, new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.MAGIC_INTERFERENCE), durationTicks, 0, false, false, false), caster, this, mode);
        TensuraMobEffect.addEffect(target, new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.ANTI_SKILL), durationTicks, 0, false, false, false), caster, this, mode);
        TensuraDamageHelper.markHurt(target, caster);
        TensuraParticleHelper.addServerParticlesAroundSelf(target, ParticleTypes.FLASH, 1.0D);
        TensuraParticleHelper.addServerParticlesAroundSelf(target, ParticleTypes.EXPLOSION, 1.0D);
        caster.level().playSound(null, caster.getX(), caster.getY(), caster.getZ(), TensuraSoundEvents.DEBUFF_ACTIVATE.get(), SoundSource.PLAYERS, 1.0F, 1.0F);
        // Only player casters get a prison entry, so a non-player caster's prisoners are never
        // drained by tickPrisons.
        if (caster instanceof ServerPlayer sp) {
            // The list is read from and written back to the owner's own instance of this skill,
            // found again through SkillAPI.
            ListTag prisons = getPrisonList(sp, this);
            CompoundTag e = new CompoundTag();
            e.putUUID("Target", target.getUUID());
            e.putLong("End", sp.level().getGameTime() + durationTicks);
            prisons.add(e);
            putPrisonList(sp, this, prisons);
        }
    }

    private void removePrison(LivingEntity caster, LivingEntity target) {
        // Each effect is removed only if present; the stored prison entry is left for tickPrisons
        // to drop.
        if (target.hasEffect(TensuraMobEffects.getReference(TensuraMobEffects.INFINITE_IMPRISONMENT))) target.removeEffect(TensuraMobEffects.getReference(TensuraMobEffects.INFINITE_IMPRISONMENT));
        if (target.hasEffect(TensuraMobEffects.getReference(TensuraMobEffects.MAGIC_INTERFERENCE))) target.removeEffect(TensuraMobEffects.getReference(TensuraMobEffects.MAGIC_INTERFERENCE));
        if (target.hasEffect(TensuraMobEffects.getReference(TensuraMobEffects.ANTI_SKILL))) target.removeEffect(TensuraMobEffects.getReference(TensuraMobEffects.ANTI_SKILL));
    }

    private void tickPrisons(ManasSkillInstance instance, ServerPlayer owner) {
        // Type 10 is the NBT compound id. The list is rebuilt each tick, and only entries that
        // pass every check below are kept.
        ListTag prisons = instance.getOrCreateTag().getList(TAG_PRISONS, 10);
        if (prisons.isEmpty()) return;
        ListTag kept = new ListTag();
        long now = owner.level().getGameTime();
        for (int i = 0; i < prisons.size(); i++) {
            CompoundTag e = prisons.getCompound(i);
            long end = e.getLong("End");
            if (end <= now) continue; // expired
            if (!e.hasUUID("Target")) continue;
            // The target is looked up only in the owner's current level, so a target in another
            // dimension is not found and its entry is dropped.
            Entity targetEntity = owner.serverLevel().getEntity(e.getUUID("Target"));
            if (!(targetEntity instanceof LivingEntity target) || !target.isAlive()
                    || !target.hasEffect(TensuraMobEffects.getReference(TensuraMobEffects.INFINITE_IMPRISONMENT))) continue;
            // drain the prisoner's magicules every tick while the prison holds
            EnergyHelper.drainEnergy(target, owner, cfg().imprisonDrainPerPulse * 10.0, false, EnergyHelper.DrainType.MAGICULE, EnergyHelper.GainType.NONE);
            kept.add(e);
        }
        instance.getOrCreateTag().put(TAG_PRISONS, kept);
    }

    private static ListTag getPrisonList(ServerPlayer owner, UrielLordOfVowSkill skill) {
        ManasSkillInstance inst = SkillAPI.getSkillsFrom(owner).getSkill(skill).orElse(null);
        // Returns the stored list when the key exists, otherwise a new empty list; if the owner no
        // longer has the skill, the entry added by the caller is lost.
        return inst == null ? new ListTag() : inst.getOrCreateTag().contains(TAG_PRISONS) ? inst.getOrCreateTag().getList(TAG_PRISONS, 10) : new ListTag();
    }

    private static void putPrisonList(ServerPlayer owner, UrielLordOfVowSkill skill, ListTag list) {
        ManasSkillInstance inst = SkillAPI.getSkillsFrom(owner).getSkill(skill).orElse(null);
        if (inst != null) inst.getOrCreateTag().put(TAG_PRISONS, list);
    }

    private void storeGuardEnergy(ManasSkillInstance instance, double amount) {
        CompoundTag tag = instance.getOrCreateTag();
        // A missing key reads as 0.0, so the first paid amount starts the total. markDirty flags
        // the instance as changed.
        tag.putDouble(TAG_GUARD_STORAGE, tag.getDouble(TAG_GUARD_STORAGE) + amount);
        instance.markDirty();
    }

    // ---- Believer passive (applied/removed directly as attribute modifiers) ----

    private void applyBelieverPassive(ManasSkillInstance instance, LivingEntity entity) {
        if (!(entity instanceof ServerPlayer))
            return;
        // Example: with believerMaxBonus at 10 and 14 subordinates, the capped count is 10, and
        // both attributes get +10 as ADD_VALUE modifiers.
        int currentCount = countLoadedSubordinates(entity);
        int cappedCount = Math.min(currentCount, cfg().believerMaxBonus);
        CompoundTag tag = instance.getOrCreateTag();
        // A missing key reads as 0, so an owner with no subordinates causes no change on the first
        // tick.
        int lastCount = tag.getInt(TAG_LAST_BELIEVER_COUNT);
        if (entity instanceof ServerPlayer debugPlayer) {
            if (cappedCount != lastCount) {
                TRNightmare.LOGGER.info("[Believer] Player {} - Current: {}, Capped: {}, Last: {}", entity.getName().getString(), currentCount, cappedCount, lastCount);
            }
        }
        if (cappedCount != lastCount) {
            AttributeInstance learning = entity.getAttribute(TensuraAttributes.ABILITY_LEARNING_GAIN);
            AttributeInstance mastery = entity.getAttribute(TensuraAttributes.ABILITY_MASTERY_GAIN);
            if (entity instanceof ServerPlayer debugPlayer) {
                TRNightmare.LOGGER.info("[Believer] Applying modifiers - Learning attr: {}, Mastery attr: {}", (learning != null), (mastery != null));
            }
            // Both old modifiers are removed before any new ones are added, so a count that drops
            // to 0 leaves neither attribute with a bonus.
            if (learning != null)
                learning.removeModifier(BELIEVER_LEARNING);
            if (mastery != null)
                mastery.removeModifier(BELIEVER_MASTERY);
            if (cappedCount > 0) {
                if (learning != null)
                    learning.addOrReplacePermanentModifier(new AttributeModifier(BELIEVER_LEARNING, cappedCount,
                            AttributeModifier.Operation.ADD_VALUE));
                if (mastery != null)
                    mastery.addOrReplacePermanentModifier(new AttributeModifier(BELIEVER_MASTERY, cappedCount,
                            AttributeModifier.Operation.ADD_VALUE));
            }
            // The capped count is cached only after the modifiers are updated, which keeps later
            // ticks from rebuilding them while the count stays the same.
            tag.putInt(TAG_LAST_BELIEVER_COUNT, cappedCount);
            instance.markDirty();
            if (entity instanceof ServerPlayer debugPlayer) {
                TRNightmare.LOGGER.info("[Believer] Modifiers updated, cached count set to {}", cappedCount);
            }
        }
    }

    private void removeBelieverPassive(ManasSkillInstance instance, LivingEntity entity) {
        AttributeInstance learning = entity.getAttribute(TensuraAttributes.ABILITY_LEARNING_GAIN);
        AttributeInstance mastery = entity.getAttribute(TensuraAttributes.ABILITY_MASTERY_GAIN);
        if (learning != null)
            learning.removeModifier(BELIEVER_LEARNING);
        if (mastery != null)
            mastery.removeModifier(BELIEVER_MASTERY);
        // Resetting the cache to 0 makes the next tick after relearning add the modifiers again.
        instance.getOrCreateTag().putInt(TAG_LAST_BELIEVER_COUNT, 0);
    }

    public static int countOnlineSubordinates(ServerPlayer owner) {
        int count = 0;
        // Counts every online player except the owner for whom SubordinateHelper reports the owner
        // as their superior, across all levels of the server.
        for (ServerPlayer candidate : owner.server.getPlayerList().getPlayers()) {
            if (candidate == owner)
                continue;
            if (!SubordinateHelper.isSubordinate(owner, candidate))
                continue;
            count++;
        }
        return count;
    }

    /**
     * Count ALL subordinates (online players + loaded mobs).
     * Authority applies to all beings - both sapient players and mobs.
     */
    public static int countLoadedSubordinates(LivingEntity owner) {
        // Outside a server level there is nothing to count, so the result is 0.
        if (!(owner.level() instanceof ServerLevel sl))
            return 0;

        // UUID list to avoid double-counting
        List<UUID> uniqueSubordinateIds = new ArrayList<>();

        // Count online player subordinates
        int playerCount = 0;
        // Player subordinates are counted from the whole server's player list, not only from the
        // owner's level.
        for (ServerPlayer player : sl.getServer().getPlayerList().getPlayers()) {
            if (player == owner)
                continue;
            if (SubordinateHelper.isSubordinate(owner, player)) {
                uniqueSubordinateIds.add(player.getUUID());
                playerCount++;
            }
        }

        // Count loaded non-player subordinates (mobs, etc.)
        AABB largeBox = owner.getBoundingBox().inflate(10000.0D);
        List<LivingEntity> loaded = sl.getEntitiesOfClass(LivingEntity.class, largeBox,
                e -> !(e instanceof net.minecraft.world.entity.player.Player) // Exclude players
                        && e != owner
                        && e.isAlive()
                        && SubordinateHelper.isSubordinate(owner, e));

        int mobCount = 0;
        for (LivingEntity entity : loaded) {
            // UUIDs already in the list are skipped, so no entity is counted twice.
            if (!uniqueSubordinateIds.contains(entity.getUUID())) {
                uniqueSubordinateIds.add(entity.getUUID());
                mobCount++;
            }
        }

        // Equal to playerCount plus mobCount, because each added UUID raised exactly one of them.
        int totalCount = uniqueSubordinateIds.size();

        // Debug log
        if (owner instanceof ServerPlayer debugPlayer) {
            if (owner.tickCount % 100 == 0) { // Log every 5 seconds to avoid spam
                TRNightmare.LOGGER.debug("[Believer] {} subordinates: {} players + {} mobs", owner.getName().getString(), playerCount, mobCount);
            }
        }

        return totalCount;
    }

    // ---- Imaginary Space ----

    @Override
    @NotNull
    public SpatialStorageContainer getSpatialStorage(ManasSkillInstance instance, HolderLookup.Provider provide) {
        // A new container is built on every call, with slot count and stack size taken from
        // config, and filled from the instance's SpatialStorage list.
        SpatialStorageContainer container = new SpatialStorageContainer(cfg().imaginarySpaceSlots, cfg().imaginarySpaceStack);
        container.fromTag(instance.getOrCreateTag().getList("SpatialStorage", 10), provide);
        return container;
    }

    @Override
    public int getAcquirementMastery(LivingEntity entity) {
        // The skill is acquired with zero mastery.
        return 0;
    }

    @Override
    public NightmareUltSkillConfig.Default DefaultConfig() {
        // Returns the same UrielVow config section that cfg() reads.
        return ConfigRegistry.getConfig(NightmareUltSkillConfig.class).UrielVow;
    }

    @Override
    public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
        // The parent's cost for the mode is passed through the ego ultimate cost adjustment before
        // it is returned.
        return EgoSkillCostHelper.applyEgoUltimateCost(entity, this, super.getMagiculeCost(entity, instance, mode));
    }
}
