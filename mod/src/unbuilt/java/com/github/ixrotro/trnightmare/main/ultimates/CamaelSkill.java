/*
 * Implements an ultimate skill that a player can gain only when a gamerule allows it, Absolute
 * Severance is mastered, and a statistic for the holy essence item reaches a configured cost. The
 * skill then binds itself to the first player who evolves it. While it is toggled on, each tick
 * refreshes several hidden effects and getImmuneEffects blocks a fixed set of effects, and
 * toggling also drives thought acceleration. Six modes, cycled by nextMode, send presses in modes
 * 1, 2, 3, 5 and 6 to cutter projectiles, a targeted strike or a zone; mode 4 acts only while
 * held, as a blade storm. State kept between calls sits on the skill object itself: the owner
 * UUID, a one-time message flag and a per-caster storm tick counter.
 */
package com.github.ixrotro.trnightmare.main.ultimates;

import com.github.ixrotro.trnightmare.config.NightmareUltimateConfig;
import com.github.ixrotro.trnightmare.main.entity.projectile.JudgmentCutterProjectile;
import com.github.ixrotro.trnightmare.main.uniques.InfinitySkill;
import com.github.ixrotro.trnightmare.registry.main.NightmareMobDrops;
import com.github.ixrotro.trnightmare.registry.main.NightmareMobEffects;
import com.github.ixrotro.trnightmare.util.TRNHelper;
import com.github.ixrotro.trnightmare.world.TRNightmareGamerules;
import com.github.manasmods.manascore.api.skills.ManasSkill;
import com.github.manasmods.manascore.api.skills.ManasSkillInstance;
import com.github.manasmods.manascore.api.skills.SkillAPI;
import com.github.manasmods.manascore.api.skills.capability.SkillStorage;
import com.github.manasmods.manascore.api.skills.event.UnlockSkillEvent;
import com.github.manasmods.tensura.ability.SkillHelper;
import com.github.manasmods.tensura.ability.SkillUtils;
import com.github.manasmods.tensura.ability.TensuraSkill;
import com.github.manasmods.tensura.ability.TensuraSkillInstance;
import com.github.manasmods.tensura.ability.skill.Skill;
import com.github.manasmods.tensura.ability.skill.extra.ThoughtAccelerationSkill;
import com.github.manasmods.tensura.ability.skill.resist.AbnormalConditionNullification;
import com.github.manasmods.tensura.capability.ep.TensuraEPCapability;
import com.github.manasmods.tensura.capability.race.ITensuraPlayerCapability;
import com.github.manasmods.tensura.capability.race.TensuraPlayerCapability;
import com.github.manasmods.tensura.entity.magic.TensuraProjectile;
import com.github.manasmods.tensura.entity.magic.projectile.DimensionCutProjectile;
import com.github.manasmods.tensura.entity.magic.projectile.PoisonCutterProjectile;
import com.github.manasmods.tensura.entity.magic.projectile.SeveranceCutterProjectile;
import com.github.manasmods.tensura.entity.magic.skill.WaterBladeProjectile;
import com.github.manasmods.tensura.registry.effects.TensuraMobEffects;
import com.github.manasmods.tensura.registry.skill.UniqueSkills;
import com.github.manasmods.tensura.util.damage.DamageSourceHelper;
import com.github.manasmods.tensura.util.damage.TensuraDamageSource;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.stats.Stats;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.NotNull;

/**
 * Skill whose behaviour splits into learning (meetEPRequirement, onLearnSkill), passive upkeep
 * while toggled (onTick, getImmuneEffects), and mode-dispatched attacks (onPressed, onHeld).
 */
public class CamaelSkill extends Skill {

    /**
     * UUID of the player who last evolved this skill, held on the skill object rather than in any
     * instance tag. It stays null until an evolution succeeds, and onLearnSkill compares every
     * later learner against it.
     */
    private UUID skillOwner = null;
    /**
     * Set after the first refusal message is shown and never cleared, so only the first refused
     * learner is told why.
     */
    private boolean messageSent = false;
    @Override
    public ResourceLocation getSkillIcon() {
        return new ResourceLocation("trnightmare", "textures/skill/camael.png");
    }

    public CamaelSkill() {
        super(SkillType.ULTIMATE);
    }

    @Override
    public boolean meetEPRequirement(Player entity, double newEP) {
        if(!entity.m_9236_().m_46469_().m_46207_(TRNightmareGamerules.ULTIMATED_SKILLS)) return false;
        SkillStorage storage = SkillAPI.getSkillsFrom(entity);
        ManasSkill PrideSkill = SkillAPI.getSkillRegistry().getValue(UniqueSkills.ABSOLUTE_SEVERANCE.getId());
        return storage.getSkill(PrideSkill).map((instance) -> instance.isMastered(entity)).orElse(false);
    }

    @Override
    public void onLearnSkill(ManasSkillInstance instance, @NotNull LivingEntity entity, @NotNull UnlockSkillEvent event) {
        // Negative mastery, temporary copies and non-players are left alone, so only real player
        // learns go through the ownership and evolution steps.
        if (instance.getMastery() < 0 || instance.isTemporarySkill() || !(entity instanceof Player player)) return;

        SkillStorage storage = SkillAPI.getSkillsFrom(player);
        Skill absoluteSeverance = (Skill) UniqueSkills.ABSOLUTE_SEVERANCE.get();

        // Only one player may own this skill
        if (skillOwner != null && !skillOwner.equals(player.m_20148_())) {
            // A second player is refused: both this skill and its prerequisite are removed, and
            // 1,500,000 base magicule is added as compensation. Capability sync and an EP update
            // follow, so the client and EP totals see the new value.
            storage.getSkill(absoluteSeverance).ifPresent(storage::forgetSkill);
            storage.forgetSkill(instance);

            // Add base magicule and inform the player
            TensuraPlayerCapability.getFrom(player).ifPresent(playerCapability -> {
                ITensuraPlayerCapability cap = (ITensuraPlayerCapability) playerCapability;
                cap.setBaseMagicule(cap.getBaseMagicule() + 1500000.0, player);
                TensuraPlayerCapability.sync(player);
                TensuraEPCapability.updateEP(player);
            });

            if (!messageSent) {
                player.m_5661_(Component.m_237115_("trnightmare.skill.learn_failed").m_130940_(ChatFormatting.RED), false);
                messageSent = true;
            }
            return;
        }

        // Reaching this point with an unmastered prerequisite ends the method, and nothing is
        // removed or granted.
        if (!SkillUtils.isSkillMastered(player, absoluteSeverance)) return;

        // The essence count is read from the server-side or client-side stat counter, whichever
        // side this player object belongs to; any other Player subtype keeps 0.
        int holyEssence = 0;
        if (player instanceof ServerPlayer serverPlayer) {
            holyEssence = serverPlayer.m_8951_().m_13015_(Stats.f_12982_.m_12902_(NightmareMobDrops.HOLY_ESSENCE.get()));
        } else if (player instanceof LocalPlayer localPlayer) {
            holyEssence = localPlayer.m_108630_().m_13015_(Stats.f_12982_.m_12902_(NightmareMobDrops.HOLY_ESSENCE.get()));
        }

        int holyCost = NightmareUltimateConfig.INSTANCE.CamaelHolyCost.get();
        // Example: with 30 essence recorded and a cost of 20, this is true. With a cost above 30,
        // evolution is never attempted and the method forgets nothing.
        boolean hasEnoughHoly = holyEssence >= holyCost;

        boolean evolvedSuccessfully = false;
        if (hasEnoughHoly) {
            List<TensuraSkill> requiredSkills = List.of(absoluteSeverance);
            if (TRNHelper.ultimateEvolution(player, requiredSkills)) {
                evolvedSuccessfully = true;
                player.m_5661_(Component.m_237115_("trnightmare.skill.evolution_success").m_130940_(ChatFormatting.GOLD), false);

                if (player instanceof ServerPlayer serverPlayer) {
                    // Only the server deducts essence. hasEnoughHoly already guarantees essence >=
                    // cost, so max(-30, -20) gives -20 and exactly the cost is removed.
                    serverPlayer.m_6278_(Stats.f_12982_.m_12902_(NightmareMobDrops.HOLY_ESSENCE.get()), Math.max(-holyEssence, -holyCost));
                }
            } else {
                player.m_5661_(Component.m_237115_("trnightmare.skill.evolution_failed").m_130940_(ChatFormatting.RED), false);
            }
        }

        if (evolvedSuccessfully) {
            // The prerequisite is forgotten only after a successful evolution, and only then is
            // the owner recorded, so failed attempts leave skillOwner unchanged.
            Skill currentSkill = (Skill) instance.getSkill();
            storage.getSkill(absoluteSeverance).ifPresent(storage::forgetSkill);
            player.m_5661_(Component.m_237110_("trnightmare.skill.camael.obtainment",
                    absoluteSeverance.getName(), currentSkill.getName()).m_130940_(ChatFormatting.DARK_PURPLE), false);
            skillOwner = player.m_20148_();
        }
    }

    @Override
    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity entity) {
        // Toggling stays locked until this instance itself is mastered.
        return instance.isMastered(entity);
    }

    @Override
    public void onToggleOn(ManasSkillInstance instance, LivingEntity entity) {
        // The acceleration setting used for Infinity is shared, so both skills apply the same
        // thought acceleration when toggled.
        ThoughtAccelerationSkill.onToggle(instance, entity, InfinitySkill.ACCELERATION, true);
    }

    @Override
    public void onToggleOff(ManasSkillInstance instance, LivingEntity entity) {
        ThoughtAccelerationSkill.onToggle(instance, entity, InfinitySkill.ACCELERATION, false);
    }

    @Override
    public boolean canTick(ManasSkillInstance instance, LivingEntity entity) {
        return true;
    }

    @Override
    public void onTick(ManasSkillInstance instance, LivingEntity entity) {
        // When magicule runs short, the skill switches itself off and tells players why. Otherwise
        // every tick re-applies five effects for 240 ticks at amplifier 1 with particles and icons
        // hidden, so they never lapse while it stays on.
        if (SkillHelper.outOfMagicule(entity, instance)) {
            if (entity instanceof Player player) {
                player.m_5661_(Component.m_237110_("tensura.skill.lack_magicule.toggled_off", instance.getSkill().getName()).m_6270_(Style.f_131099_.m_131140_(ChatFormatting.DARK_RED)), false);
            }
            instance.setToggled(false);
        } else {
            entity.m_7292_(new MobEffectInstance(TensuraMobEffects.SEVERANCE_BLADE.get(), 240, 1, false, false, false));
            entity.m_7292_(new MobEffectInstance(TensuraMobEffects.STRENGTHEN.get(), 240, 1, false, false, false));
            entity.m_7292_(new MobEffectInstance(MobEffects.f_19606_, 240, 1, false, false, false));
            entity.m_7292_(new MobEffectInstance(MobEffects.f_19605_, 240, 1, false, false, false));
            entity.m_7292_(new MobEffectInstance(MobEffects.f_19598_, 240, 1, false, false, false));
        }
    }

    @Override
    public double getObtainingEpCost() {
        // EP needed to obtain the skill, 2,600,000, which is separate from the 1,500,000 magicule
        // refund paid to refused learners.
        return 2600000.0;
    }

    @Override
    public @NotNull List<MobEffect> getImmuneEffects(ManasSkillInstance instance, LivingEntity entity) {
        // Immunities apply only while toggled on; otherwise a fresh empty list is returned. The
        // abnormal-condition list is extended with further Tensura effects.
        List<MobEffect> list = new ArrayList<>();
        if (!instance.isToggled()) {
            return list;
        } else {
            list.addAll(AbnormalConditionNullification.getAbnormalEffects());
            list.add(TensuraMobEffects.CHILL.get());
            list.add(TensuraMobEffects.BLACK_BURN.get());
            list.add(TensuraMobEffects.MAGIC_INTERFERENCE.get());
            list.add(TensuraMobEffects.SPATIAL_BLOCKADE.get());
            list.add(TensuraMobEffects.TRUE_BLINDNESS.get());
            list.add(TensuraMobEffects.ANTI_SKILL.get());
            list.add(TensuraMobEffects.MAGICULE_POISON.get());
            list.add(TensuraMobEffects.DISINTEGRATING.get());
            list.add(TensuraMobEffects.SOUL_DRAIN.get());
            list.add(TensuraMobEffects.FEAR.get());
            list.add(TensuraMobEffects.INFINITE_IMPRISONMENT.get());
            list.add(TensuraMobEffects.INFECTION.get());
            list.add(TensuraMobEffects.ENERGY_BLOCKADE.get());
            list.add(TensuraMobEffects.SILENCE.get());
            list.add(TensuraMobEffects.REST.get());
            list.add(TensuraMobEffects.SLEEP_MODE.get());
            list.add(TensuraMobEffects.DROWSINESS.get());
            list.add(TensuraMobEffects.CURSE.get());
            return list;
        }
    }

    @Override
    public int modes() {
        return 6;
    }

    @Override
    public int nextMode(LivingEntity entity, TensuraSkillInstance instance, boolean reverse) {
        int mode = instance.getMode();
        // The reverse flag is ignored, so modes cycle forward only: 6 wraps to 1, and any value
        // below 6, including 0, steps up by one.
        return mode >= modes() ? 1 : mode + 1;
    }

    @Override
    public Component getModeName(int mode) {
        return switch (mode) {
            case 1 -> Component.m_237115_("trnightmare.skill.mode.camael.sever");
            case 2 -> Component.m_237115_("trnightmare.skill.mode.camael.projectile");
            case 3 -> Component.m_237115_("trnightmare.skill.mode.camael.eclipse");
            case 4 -> Component.m_237115_("trnightmare.skill.mode.camael.thousand");
            case 5 -> Component.m_237115_("trnightmare.skill.mode.camael.zone");
            case 6 -> Component.m_237115_("trnightmare.skill.mode.camael.wcc");
            // Mode numbers outside 1 to 6 show an empty name.
            default -> Component.m_237119_();
        };
    }

    @Override
    public double magiculeCost(LivingEntity entity, ManasSkillInstance instance) {
        // Only modes 1 to 3 cost magicule: 2500, 3000 and 10000. Modes 4, 5 and 6 return 0, so
        // their outOfMagicule checks and the damage source's MP cost see a cost of 0.
        return switch (instance.getMode()) {
            case 1 -> 2500;
            case 2 -> 3000;
            case 3 -> 10000;
            default -> 0;
        };
    }

    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity) {
        // Mode 4 is absent here because the storm fires from onHeld; unknown modes do nothing.
        if (SkillHelper.outOfMagicule(entity, instance)) return;
        switch (instance.getMode()) {
            case 1 -> launchTrueSeverance(instance, entity);
            case 2 -> launchVoidProjectile(instance, entity);
            case 3 -> castEclipseCleave(instance, entity);
            case 5 -> castTotalCombatZone(instance, entity);
            case 6 -> WorldCuttingCleave(instance, entity);
        }
    }

    @Override
    public void onHeld(ManasSkillInstance instance, LivingEntity entity) {
        if (SkillHelper.outOfMagicule(entity, instance)) return;
        switch (instance.getMode()) {
            case 4 -> castThousandCutterStorm(instance, entity);
        }
    }

    /**
     * Per-caster count of held ticks for the blade storm. Entries are only written and never
     * removed, so the count continues across separate holds.
     */
    private final Map<UUID, Integer> stormTickMap = new HashMap<>();

    public void castThousandCutterStorm(ManasSkillInstance instance, LivingEntity caster) {
        if (SkillHelper.outOfMagicule(caster, instance)) return;

        // Example: when mastered the interval is 2, so volleys fire on counts 0, 2, 4 and so on;
        // unmastered, they fire on 0, 4, 8. The count is advanced after the check, so the first
        // held tick always fires.
        int interval = instance.isMastered(caster) ? 2 : 4;
        UUID uuid = caster.m_20148_();
        int ticks = stormTickMap.getOrDefault(uuid, 0);

        if (ticks % interval == 0) {
            spawnStormBlades(instance, caster);
        }

        stormTickMap.put(uuid, ticks + 1);
    }

    /**
     * Picks targets inside the caster's bounding box grown by 16 blocks, skipping the caster, its
     * allies and dead entities. It fires 3 blades per volley when mastered and 1 otherwise, and
     * returns early when nothing qualifies.
     */
    private void spawnStormBlades(ManasSkillInstance instance, LivingEntity caster) {
        Level level = caster.m_9236_();
        RandomSource random = caster.m_217043_();

        float radius = 16.0f;
        int projectilesPerTick = instance.isMastered(caster) ? 3 : 1;

        List<LivingEntity> targets = level.m_6443_(LivingEntity.class, caster.m_20191_().m_82400_(radius),
                e -> e != caster && !e.m_7307_(caster) && e.m_6084_());

        if (targets.isEmpty()) return;

        for (int i = 0; i < projectilesPerTick; i++) {
            // Targets are drawn with replacement, so one entity can receive several blades in the
            // same volley.
            LivingEntity target = targets.get(random.nextInt(targets.size()));

            // Each blade's projectile type is chosen uniformly from four cutter kinds.
            Projectile projectile = switch (random.nextInt(4)) {
                case 0 -> new SeveranceCutterProjectile(level, caster);
                case 1 -> new PoisonCutterProjectile(level, caster);
                case 2 -> new WaterBladeProjectile(level, caster);
                default -> new DimensionCutProjectile(level, caster);
            };

            // Spawn above and around the target, then aim at its center
            double offsetX = (random.nextDouble() - 0.5) * 8.0;
            // Offsets span [-4, 4) horizontally and [2, 8) upward, so blades always start above
            // the target and within a box of 8 blocks.
            double offsetY = 2.0 + random.nextDouble() * 6.0;
            double offsetZ = (random.nextDouble() - 0.5) * 8.0;

            double spawnX = target.m_20185_() + offsetX;
            double spawnY = target.m_20186_() + offsetY;
            double spawnZ = target.m_20189_() + offsetZ;

            projectile.m_6034_(spawnX, spawnY, spawnZ);

            // Aims at the target's mid-height. The vector is normalised and then scaled, so each
            // blade moves 6 blocks per tick whatever its spawn distance.
            Vec3 direction = new Vec3(
                    target.m_20185_() - spawnX,
                    target.m_20186_() + target.m_20206_() / 2.0f - spawnY,
                    target.m_20189_() - spawnZ
            ).m_82541_().m_82490_(6);

            projectile.m_20256_(direction);
            // Gravity is turned off so blades travel straight along the aimed line.
            projectile.m_20242_(true);
            level.m_7967_(projectile);
        }

        // The sound is tied to the caster's own tick count rather than the storm counter, so it
        // plays only on volleys that land on a multiple of 10.
        if (caster.f_19797_ % 10 == 0) {
            level.m_5594_(null, caster.m_20183_(), SoundEvents.f_12520_, SoundSource.PLAYERS, 0.8f, 1.0f);
        }
    }

    public void castEclipseCleave(ManasSkillInstance instance, LivingEntity caster) {
        if (SkillHelper.outOfMagicule(caster, instance)) return;
        CompoundTag tag = instance.getOrCreateTag();
        // PowerScale is read from the instance tag and divided with integer division; a missing
        // key reads 0. Example: PowerScale 25 gives power 2, so damage is attack value × (2500.5 +
        // 17) = attack × 2517.5 and life is 40 ticks.
        int power = tag.m_128451_("PowerScale") / 10;
        Level level = caster.m_9236_();

        // At power 2 or more this extra skill-level mastery call runs on top of the
        // instance.addMasteryPoint below.
        if (power >= 2) addMasteryPoint(instance, caster);

        SeveranceCutterProjectile cutter = new SeveranceCutterProjectile(level, caster);
        cutter.setSkill(instance);
        cutter.setSpeed(3.5f);
        cutter.setSize(instance.isMastered(caster) ? 10.0f : 6.0f);
        // Scales with the caster's attribute value, so a caster with 0 in it deals 0 damage.
        cutter.setDamage((float)caster.m_21133_(Attributes.f_22281_) * (2500.5f + 8.5f * power));
        cutter.setKnockForce(4f);
        cutter.setLife(20 * power);
        // The projectile carries the mode's magicule cost, 10000 in mode 3.
        cutter.setMpCost(magiculeCost(caster, instance));
        cutter.m_20242_(true);
        cutter.setSize(15.0f);
        // Position and launch are set from the caster before the spawn position is moved to the
        // middle anchor; the projectile joins the world only after both.
        cutter.setPosAndShoot(caster);
        cutter.setPosDirection(caster, TensuraProjectile.PositionDirection.MIDDLE);
        level.m_7967_(cutter);
        instance.addMasteryPoint(caster);
        instance.setCoolDown(5);

        // Both hands swing, so the cast shows a two-handed cleave.
        level.m_5594_(null, caster.m_20183_(), SoundEvents.f_12520_, SoundSource.PLAYERS, 1.2f, 0.9f);
        caster.m_21011_(InteractionHand.MAIN_HAND, true);
        caster.m_21011_(InteractionHand.OFF_HAND, true);
    }

    /**
     * The mastery factor multiplies only the base term. Example: attack value 10, mastered: 8.5 ×
     * 10 + 2 × 5475 = 11035; unmastered, it is 85 + 5475 = 5560.
     */
    public float calculateDamage(LivingEntity entity, ManasSkillInstance instance) {
        double baseDamage = 5475;
        double multiplier = 8.5;
        double attackDamage = entity.m_21133_(Attributes.f_22281_);
        int masteryMultiplier = instance.isMastered(entity) ? 2 : 1;
        float totalDamage = (float) (multiplier * attackDamage + masteryMultiplier * baseDamage);
        return totalDamage;
    }

    public void WorldCuttingCleave(ManasSkillInstance instance, LivingEntity entity) {
        // In mode 6 this cost is 0, so the magicule check passes unless the helper refuses zero
        // cost.
        double magiculeCost = magiculeCost(entity, instance);
        if (!SkillHelper.outOfMagicule(entity, magiculeCost)) {
            double reach = 35.0D;
            // Hits the entity the caster is aiming at within 35 blocks, with no projectile
            // involved. When nothing is targeted, no damage, mastery or cooldown is applied.
            LivingEntity target = SkillHelper.getTargetingEntity(entity, reach, false);

            if (target != null) {
                // Players deal player attack damage; any other LivingEntity deals mob attack damage.
                TensuraDamageSource source = DamageSourceHelper.turnTensura(entity instanceof Player player ? DamageSource.m_19344_(player) : DamageSource.m_19370_(entity)).setSpatial().setIgnoreBarrier(2F).setMpCost(magiculeCost);
                target.m_6469_(source, calculateDamage(entity, instance));
                addMasteryPoint(instance, entity);
                // Cooldown is 3 when mastered and 5 otherwise; a successful hit also adds mastery
                // through the skill-level helper.
                instance.setCoolDown(instance.isMastered(entity) ? 3 : 5);
                instance.getMastery();
            }
        }
    }

    /**
     * Mode 1 shot: the same launch sequence as the eclipse cleave but with fixed damage, 500 when
     * mastered and 200 otherwise, and no life setting.
     */
    public void launchTrueSeverance(ManasSkillInstance instance, LivingEntity caster) {
        if (SkillHelper.outOfMagicule(caster, instance)) return;
        Level level = caster.m_9236_();

        SeveranceCutterProjectile cutter = new SeveranceCutterProjectile(level, caster);
        cutter.setSkill(instance);
        cutter.setSpeed(3.5f);
        cutter.setSize(instance.isMastered(caster) ? 10.0f : 6.0f);
        cutter.setDamage(instance.isMastered(caster) ? 500f : 200f);
        cutter.setKnockForce(4f);
        cutter.setMpCost(magiculeCost(caster, instance));
        cutter.m_20242_(true);
        cutter.setSize(15.0f);
        cutter.setPosAndShoot(caster);
        cutter.setPosDirection(caster, TensuraProjectile.PositionDirection.MIDDLE);
        level.m_7967_(cutter);
        instance.addMasteryPoint(caster);
        instance.setCoolDown(5);

        level.m_5594_(null, caster.m_20183_(), SoundEvents.f_12520_, SoundSource.PLAYERS, 1.2f, 0.9f);
        caster.m_21011_(InteractionHand.MAIN_HAND, true);
        caster.m_21011_(InteractionHand.OFF_HAND, true);
    }

    public void castTotalCombatZone(ManasSkillInstance instance, LivingEntity caster) {
        if (SkillHelper.outOfMagicule(caster, instance)) return;
        Level level = caster.m_9236_();
        // The zone is a fixed cube 20 blocks on each side, centred on the caster's block at cast
        // time; it does not follow the caster afterwards.
        BlockPos center = caster.m_20183_();
        AABB zoneBounds = new AABB(
                center.m_123341_() - 10, center.m_123342_() - 10, center.m_123343_() - 10,
                center.m_123341_() + 10, center.m_123342_() + 10, center.m_123343_() + 10
        );

        // 12000 ticks is 600 seconds at 20 ticks per second, which matches the 600 one-second
        // checks made by the loop below.
        int duration = 12000;

        // The trapped list is a snapshot taken at cast time. Entities entering later are never
        // checked, and the caster itself is not filtered out.
        List<LivingEntity> trapped = level.m_45976_(LivingEntity.class, zoneBounds)
                .stream().filter(e -> !e.m_5833_() && e.m_6084_()).toList();

        // Courage lasts the full zone duration at amplifier 0, with particles and icon shown.
        caster.m_7292_(new MobEffectInstance(NightmareMobEffects.COURAGE.get(), duration, 0, false, true, true));

        // Every second, trapped entities that have left the zone are marked as cowards
        level.m_7654_().execute(() -> {
            // The server executor only starts this thread. The separate thread times the checks by
            // wall-clock seconds rather than game ticks; each check runs on the server thread.
            Thread zoneThread = new Thread(() -> {
                try {
                    // Steps of 20 over 12000 give 600 iterations, each sleeping 1000 ms.
                    for (int i = 0; i < duration; i += 20) {
                        Thread.sleep(1000);
                        // Ends once the caster is dead or unloaded, such as when the world stops.
                        if (!caster.m_6084_()) break;
                        // Effect changes are handed back to the server executor rather than made
                        // on this thread.
                        level.m_7654_().execute(() -> {
                            for (LivingEntity entity : trapped) {
                                if (entity.m_6084_()) {
                                    // An entity still inside the cube, or already marked as a
                                    // coward, is skipped, so the effect is not re-applied while it
                                    // lasts.
                                    if (zoneBounds.m_82390_(entity.m_20182_()) ||
                                            entity.m_21023_(NightmareMobEffects.COWARD.get())) continue;
                                    // Cowardice lasts 1200 ticks at amplifier 1; once it expires,
                                    // an entity still outside the zone is marked again on the next
                                    // check.
                                    entity.m_7292_(new MobEffectInstance(NightmareMobEffects.COWARD.get(), 1200, 1, false, true, true));
                                }
                            }
                        });
                    }
                } catch (InterruptedException ignored) {}
            });
            // As a daemon, the thread does not keep the JVM running if the server shuts down
            // first.
            zoneThread.setDaemon(true);
            zoneThread.start();
        });

        instance.addMasteryPoint(caster);
        // The 60 cooldown, against 5 for the single shots, limits how often zones can be started;
        // each cast starts its own timing thread.
        instance.setCoolDown(60);
        caster.m_21011_(InteractionHand.MAIN_HAND, true);
        level.m_5594_(null, center, SoundEvents.f_11736_, SoundSource.PLAYERS, 1.0f, 0.75f);
    }

    /**
     * Mode 2 shot: identical to launchTrueSeverance apart from using the mod's own judgment cutter
     * projectile and the mode's 3000 magicule cost.
     */
    public void launchVoidProjectile(ManasSkillInstance instance, LivingEntity caster) {
        if (SkillHelper.outOfMagicule(caster, instance)) return;
        Level level = caster.m_9236_();

        JudgmentCutterProjectile cutter = new JudgmentCutterProjectile(level, caster);
        cutter.setSkill(instance);
        cutter.setSpeed(3.5f);
        cutter.setSize(instance.isMastered(caster) ? 10.0f : 6.0f);
        cutter.setDamage(instance.isMastered(caster) ? 500f : 200f);
        cutter.setKnockForce(4f);
        cutter.setMpCost(magiculeCost(caster, instance));
        cutter.m_20242_(true);
        cutter.setSize(15.0f);
        cutter.setPosAndShoot(caster);
        cutter.setPosDirection(caster, TensuraProjectile.PositionDirection.MIDDLE);
        level.m_7967_(cutter);
        // Mastery is added once per shot and the cooldown is set to 5, as for the other
        // single-projectile modes.
        instance.addMasteryPoint(caster);
        instance.setCoolDown(5);

        level.m_5594_(null, caster.m_20183_(), SoundEvents.f_12520_, SoundSource.PLAYERS, 1.2f, 0.9f);
        caster.m_21011_(InteractionHand.MAIN_HAND, true);
        caster.m_21011_(InteractionHand.OFF_HAND, true);
    }
}
