/*
 * Defines an ultimate skill that can be earned once Envy is mastered, and that is tied to one
 * owning player. The learn hook makes the entity majin, then either rejects a second player or
 * checks essence statistics and EP and claims ownership. The skill has five modes. Press actions
 * route to four of them, mode 2 works only while held, and mode 3 is the only mode with a magicule
 * cost. While the skill is in a slot, a per-tick hook and the damage, projectile and touch hooks
 * give passive effects, dodges, barrier theft and magicule drain. Three actions share
 * `calculateDrainAmount` and `drainEP` to turn an EP gap into an EP loss for the targets: absorb
 * for its stronger-target case, festival, and the held sap.
 */
package com.github.ixrotro.trnightmare.main.ultimates;

import com.github.ixrotro.trnightmare.config.NightmareUltimateConfig;
import com.github.ixrotro.trnightmare.main.uniques.HeavenlyKingSkill;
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
import com.github.manasmods.tensura.capability.ep.ITensuraEPCapability;
import com.github.manasmods.tensura.capability.ep.TensuraEPCapability;
import com.github.manasmods.tensura.capability.race.ITensuraPlayerCapability;
import com.github.manasmods.tensura.capability.race.TensuraPlayerCapability;
import com.github.manasmods.tensura.client.particle.TensuraParticleHelper;
import com.github.manasmods.tensura.config.TensuraConfig;
import com.github.manasmods.tensura.data.TensuraTags;
import com.github.manasmods.tensura.network.TensuraNetwork;
import com.github.manasmods.tensura.network.play2client.RequestFxSpawningPacket;
import com.github.manasmods.tensura.registry.attribute.TensuraAttributeRegistry;
import com.github.manasmods.tensura.registry.effects.TensuraMobEffects;
import com.github.manasmods.tensura.registry.items.TensuraMobDropItems;
import com.github.manasmods.tensura.registry.particle.TensuraParticles;
import com.github.manasmods.tensura.registry.skill.UniqueSkills;
import com.github.manasmods.tensura.util.damage.DamageSourceHelper;
import com.github.manasmods.tensura.world.TensuraGameRules;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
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
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.event.entity.ProjectileImpactEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.network.PacketDistributor;

import org.jetbrains.annotations.NotNull;

public class LeviathanSkill extends Skill {

    /**
     * UUID of the player who last passed `onLearnSkill`, or null before then. It is a plain field
     * on the skill object, so every learner of this object shares it rather than each having a
     * per-instance value.
     */
    private UUID skillOwner = null;
    /**
     * Shared like `skillOwner`: once one rejected learner has seen the failure message, no later
     * rejected learner of this object gets it.
     */
    private boolean messageSent = false;
    /**
     * Fixed id for the barrier modifier given to the attacker, so `onDamageEntity` can find and
     * replace its earlier modifier instead of adding another one.
     */
    public static final UUID STEAL_BARRIER = UUID.fromString("f1923c70-9cb3-46ef-b36a-22c1c982d3b4");

    public LeviathanSkill() {
        super(SkillType.ULTIMATE);
    }

    @Override
    public ResourceLocation getSkillIcon() {
        return new ResourceLocation("trnightmare", "textures/skill/leviathan.png");
    }

    @Override
    public double getObtainingEpCost() {
        return 2500000;
    }

    /**
     * Two conditions must hold: the `ULTIMATED_SKILLS` rule must be enabled in the entity's level,
     * and the player must hold a mastered Envy. The `newEP` argument is not read.
     */
    public boolean meetEPRequirement(Player entity, double newEP) {
        if (!entity.m_9236_().m_46469_().m_46207_(TRNightmareGamerules.ULTIMATED_SKILLS)) {
            return false;
        }

        SkillStorage storage = SkillAPI.getSkillsFrom(entity);
        ManasSkill envySkill = SkillAPI.getSkillRegistry().getValue(UniqueSkills.ENVY.getId());
        // Returns false when Envy is absent, because the empty Optional falls back to
        // `orElse(false)`.
        return storage.getSkill(envySkill).map(instance -> instance.isMastered(entity)).orElse(false);
    }

    @Override
    public void onLearnSkill(ManasSkillInstance instance, @NotNull LivingEntity entity, @NotNull UnlockSkillEvent event) {
        // This runs before any other check, so even a rejected or non-player learner is made majin
        // and synced.
        TensuraEPCapability.getFrom(entity).ifPresent(value -> {
            ITensuraEPCapability cap = (ITensuraEPCapability) value;

            // `setMajin(true)` runs unless the capability already reports both chaos and majin.
            if (!cap.isChaos() || !cap.isMajin()) {
                cap.setMajin(true);
            }

        });
        TensuraEPCapability.sync(entity);

        // Negative mastery, temporary copies and non-player entities stop here. They skip both the
        // owner check and the evolution logic.
        if (instance.getMastery() < 0 || instance.isTemporarySkill() || !(entity instanceof Player player)) return;
        SkillStorage storage = SkillAPI.getSkillsFrom(player);
        Skill forbiddenSkill1 = UniqueSkills.ENVY.get();

        // Only one player may hold this skill; anyone else loses Envy and this skill and gets compensated
        if (skillOwner != null && !skillOwner.equals(player.m_20148_())) {
            // A rejected learner loses Envy and this skill, and gains 9,500,000 base magicules as
            // compensation. EP is then recomputed from the updated capability.
            storage.getSkill(forbiddenSkill1).ifPresent(storage::forgetSkill);
            storage.forgetSkill(instance);
            TensuraPlayerCapability.getFrom(player).ifPresent(value -> {
                ITensuraPlayerCapability cap = (ITensuraPlayerCapability) value;
                cap.setBaseMagicule(cap.getBaseMagicule() + 9500000, player);
                TensuraPlayerCapability.sync(player);
                TensuraEPCapability.updateEP(player);
            });

            if (!messageSent) {
                player.m_5661_(Component.m_237115_("trnightmare.skill.learn_failed").m_130940_(ChatFormatting.RED), false);
                messageSent = true;
            }
            return;
        }

        // Without a mastered Envy the method returns before `skillOwner` is set, so the first
        // owner is only recorded after this check.
        if (!SkillUtils.isSkillMastered(player, UniqueSkills.ENVY.get())) {
            return;
        }

        // The essence counts start at 0, so they stay 0 if the player is neither a `LocalPlayer`
        // nor a `ServerPlayer` on its side.
        int demonEss = 0;
        int elementalEss = 0;
        int soulEss = 0;

        // The `f_46443_` branch chooses the stats source: `m_108630_` on a `LocalPlayer`,
        // otherwise `m_8951_` on a `ServerPlayer`. Each count is the player's stat for one essence
        // item.
        if (player.f_19853_.f_46443_) {
            if (player instanceof LocalPlayer localPlayer) {
                demonEss = localPlayer.m_108630_().m_13015_(Stats.f_12982_.m_12902_(NightmareMobDrops.ELDER_ESSENCE.get()));
                elementalEss = localPlayer.m_108630_().m_13015_(Stats.f_12982_.m_12902_(TensuraMobDropItems.ELEMENTAL_ESSENCE.get()));
                soulEss = localPlayer.m_108630_().m_13015_(Stats.f_12982_.m_12902_(NightmareMobDrops.SOUL_ESSENCE.get()));
            }
        } else {
            if (player instanceof ServerPlayer serverPlayer) {
                demonEss = serverPlayer.m_8951_().m_13015_(Stats.f_12982_.m_12902_(NightmareMobDrops.ELDER_ESSENCE.get()));
                elementalEss = serverPlayer.m_8951_().m_13015_(Stats.f_12982_.m_12902_(TensuraMobDropItems.ELEMENTAL_ESSENCE.get()));
                soulEss = serverPlayer.m_8951_().m_13015_(Stats.f_12982_.m_12902_(NightmareMobDrops.SOUL_ESSENCE.get()));
            }
        }

        int requiredDemon = NightmareUltimateConfig.INSTANCE.LeviathanElderCost.get();
        int requiredElemental = NightmareUltimateConfig.INSTANCE.LeviathanElementalCost.get();
        int requiredSoul = NightmareUltimateConfig.INSTANCE.LeviathanSoulCost.get();
        // This matches `getObtainingEpCost`. A hero egg bypasses the EP check but not the essence
        // checks.
        double requiredEP = 2_500_000;

        // Example: with config costs of 10, 10 and 10, a player with 2,600,000 soul points and
        // essence counts of 12, 10 and 9 fails, because soul essence 9 < 10. No evolution message
        // is sent then.
        if ((TRNHelper.getSoulPoints(player) >= requiredEP || TRNHelper.isHeroEgg(player)) &&
                demonEss >= requiredDemon && elementalEss >= requiredElemental && soulEss >= requiredSoul) {

            List<TensuraSkill> requiredSkills = List.of(UniqueSkills.ENVY.get());

            // `ultimateEvolution` decides success or failure for the listed Envy requirement. Only
            // its boolean result is shown here, as one of two chat messages.
            if (TRNHelper.ultimateEvolution(player, requiredSkills)) {
                player.m_5661_(Component.m_237115_("trnightmare.skill.evolution_success").m_130940_(ChatFormatting.AQUA), false);
            } else {
                player.m_5661_(Component.m_237115_("trnightmare.skill.evolution_failed").m_130940_(ChatFormatting.RED), false);
            }
        }
        // The steps from here run whether or not the essence condition above held. Envy is
        // forgotten, the obtainment message is sent, and this player becomes the owner.
        Skill previousSkill = UniqueSkills.ENVY.get();
        Skill currentSkill = (Skill) instance.getSkill();
        storage.getSkill(previousSkill).ifPresent(storage::forgetSkill);
        player.m_5661_(Component.m_237110_("trnightmare.skill.leviathan.obtainment", previousSkill.getName(), currentSkill.getName()).m_130940_(ChatFormatting.DARK_PURPLE), false);
        skillOwner = player.m_20148_();
    }

    public int modes() {
        return 5;
    }

    /**
     * Cycles through modes 1 to 5 with wrap-around. Example: going forward from 5 gives 1, and
     * going in reverse from 1 gives 5. A stored mode outside 1 to 5 also moves back into range,
     * for example 0 forward gives 1.
     */
    public int nextMode(LivingEntity entity, TensuraSkillInstance instance, boolean reverse) {
        int current = instance.getMode();
        return reverse ? (current <= 1 ? 5 : current - 1) : (current >= 5 ? 1 : current + 1);
    }

    /**
     * Any mode outside 1 to 5 gets an empty component.
     */
    public Component getModeName(int mode) {
        MutableComponent component;
        switch (mode) {
            case 1 -> component = Component.m_237115_("trnightmare.skill.mode.leviathan.absorb");
            case 2 -> component = Component.m_237115_("trnightmare.skill.mode.leviathan.strength_sap");
            case 3 -> component = Component.m_237115_("trnightmare.skill.mode.leviathan.festival");
            case 4 -> component = Component.m_237115_("trnightmare.skill.mode.leviathan.dragon");
            case 5 -> component = Component.m_237115_("trnightmare.skill.mode.leviathan.mirror");
            default -> component = Component.m_237119_();
        }
        return component;
    }

    @Override
    public double magiculeCost(LivingEntity entity, ManasSkillInstance instance) {
        // Only the festival mode costs magicules (1000). Every other mode reports 0 to
        // `outOfMagicule` checks.
        if (instance.getMode() == 3) {
            return 1000.0;
        }
        return 0;
    }

    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity living) {
        return true;
    }

    @Override
    public void onToggleOn(ManasSkillInstance instance, LivingEntity entity) {
        ThoughtAccelerationSkill.onToggle(instance, entity, HeavenlyKingSkill.ACCELERATION, true);
        // Toggling on applies `f_19621_` at amplifier 10 for 240 ticks, which is stronger than the
        // amplifier-5 refresh in `onTick`, and clears two effects.
        entity.m_7292_(new MobEffectInstance(MobEffects.f_19621_, 240, 10, false, false, false));
        entity.m_21195_(MobEffects.f_19613_);
        entity.m_21195_(MobEffects.f_19597_);
    }

    /**
     * Turning off removes `f_19621_` outright, even if `onTick` keeps reapplying it while the
     * skill stays in a slot.
     */
    public void onToggleOff(ManasSkillInstance instance, LivingEntity entity) {
        ThoughtAccelerationSkill.onToggle(instance, entity, HeavenlyKingSkill.ACCELERATION, false);
        entity.m_21195_(MobEffects.f_19621_);
    }

    /**
     * Ticking is gated on the skill being in a slot. `onTick` repeats the same check.
     */
    public boolean canTick(ManasSkillInstance instance, LivingEntity entity) {
        return isInSlot(entity);
    }

    @Override
    public void onTick(ManasSkillInstance instance, LivingEntity entity) {
        if (isInSlot(entity)) {
            // This runs every tick while the skill is slotted. It refreshes `f_19621_` at
            // amplifier 5, removes two effects, and awards mastery each tick.
            entity.m_7292_(new MobEffectInstance(MobEffects.f_19621_, 240, 5, false, false, false));
            entity.m_21195_(MobEffects.f_19597_);
            entity.m_21195_(MobEffects.f_19613_);
            addMasteryPoint(instance, entity);
        }
    }

    /**
     * Immunity applies only while the skill is toggled. Otherwise the caller gets a new empty
     * list.
     */
    @NotNull
    public List<MobEffect> getImmuneEffects(ManasSkillInstance instance, LivingEntity entity) {
        List<MobEffect> list = new ArrayList<>();
        if (!instance.isToggled()) {
            return list;
        }
        list.addAll(AbnormalConditionNullification.getAbnormalEffects());
        list.add(TensuraMobEffects.CHILL.get());
        list.add(TensuraMobEffects.MAGIC_INTERFERENCE.get());
        list.add(TensuraMobEffects.MAGICULE_POISON.get());
        list.add(NightmareMobEffects.SLOWHEAL.get());
        return list;
    }

    /**
     * Sources flagged by `m_19378_` or `m_19387_` are never dodged, and an earlier cancellation is
     * left as it is.
     */
    public void onBeingDamaged(ManasSkillInstance instance, LivingAttackEvent event) {
        if (event.isCanceled()) {
            return;
        }
        LivingEntity entity = event.getEntity();
        if (!isInSlot(entity)) {
            return;
        }
        DamageSource damageSource = event.getSource();
        if (damageSource.m_19378_()) {
            return;
        }
        if (damageSource.m_19387_()) {
            return;
        }

        // Chance to dodge direct hits
        if (damageSource.m_7639_() != null && damageSource.m_7640_() == damageSource.m_7639_() && entity.m_217043_().m_188501_() <= 0.75F) {
            entity.m_9236_().m_6263_(null, entity.m_20185_(), entity.m_20186_(), entity.m_20189_(), SoundEvents.f_12318_, SoundSource.PLAYERS, 2.0F, 1.0F);

            // The event is cancelled first and then restored if `canNegateDodge` allows the hit
            // through. The sound has already played, even in that case.
            event.setCanceled(true);
            if (SkillUtils.canNegateDodge(entity, damageSource)) {
                event.setCanceled(false);
            }
        }

    }

    /**
     * Independent 75% dodge for projectiles. `isProjectileAlwaysHit` projectiles are never dodged.
     */
    public void onProjectileHit(ManasSkillInstance instance, LivingEntity entity, ProjectileImpactEvent event) {
        if (!isInSlot(entity)) {
            return;
        }
        if (SkillUtils.isProjectileAlwaysHit(event.getProjectile())) {
            return;
        }
        if (entity.m_217043_().m_188501_() <= 0.75F) {
            entity.m_9236_().m_6263_(null, entity.m_20185_(), entity.m_20186_(), entity.m_20189_(), SoundEvents.f_12318_, SoundSource.PLAYERS, 2.0F, 1.0F);
            event.setCanceled(true);
        }
    }

    public void onTouchEntity(ManasSkillInstance instance, LivingEntity attacker, LivingHurtEvent e) {
        if (!isInSlot(attacker)) {
            return;
        }
        // `drainMP` only runs when `m_188499_` on the attacker's random source returns true.
        // Short-circuiting means the sound plays only if that drain also reports success and the
        // attacker is a player.
        if (attacker.m_217043_().m_188499_() && SkillHelper.drainMP(e.getEntity(), attacker, 0.05, true) && attacker instanceof Player player) {
            player.m_6330_(SoundEvents.f_12275_, SoundSource.PLAYERS, 1.0F, 1.0F);
        }
    }

    /**
     * Either barrier theft or a magicule drain happens on each hit, never both.
     */
    @Override
    public void onDamageEntity(ManasSkillInstance instance, LivingEntity attacker, LivingHurtEvent e) {
        LivingEntity target = e.getEntity();
        if (!isInSlot(attacker)) {
            return;
        }
        AttributeInstance barrierAttr = target.m_21051_(TensuraAttributeRegistry.BARRIER.get());

        // Steal a quarter of the target's barrier, otherwise drain magicules
        if (barrierAttr != null && barrierAttr.m_22115_() > 0) {
            // Example: a target barrier value of 40 gives stolenAmount 10. The target is set to
            // 30, and the attacker gets a +10 modifier.
            double stolenAmount = barrierAttr.m_22115_() * 0.25;
            double newValue = Math.max(0, barrierAttr.m_22115_() - stolenAmount);
            barrierAttr.m_22100_(newValue);
            AttributeInstance attackerBarrier = attacker.m_21051_(TensuraAttributeRegistry.BARRIER.get());

            if (attackerBarrier != null) {
                // The old modifier is removed first, so the attacker's bonus equals the most
                // recent theft only. Thefts of 10 and then 6 leave +6, not +16.
                if (attackerBarrier.m_22111_(STEAL_BARRIER) != null) {
                    attackerBarrier.m_22120_(STEAL_BARRIER);
                }

                AttributeModifier barrierMod = new AttributeModifier(STEAL_BARRIER, "Stolen Barrier", stolenAmount, AttributeModifier.Operation.ADDITION);
                attackerBarrier.m_22118_(barrierMod);
            }

            if (attacker instanceof Player player) {
                player.m_6330_(SoundEvents.f_11871_, SoundSource.PLAYERS, 1.0F, 1.2F);
            }

        } else if(SkillHelper.drainMP(target, attacker, 0.05, true) && attacker instanceof Player player) {
            player.m_6330_(SoundEvents.f_12275_, SoundSource.PLAYERS, 1.0F, 1.0F);
        }
    }

    /**
     * Mode 2 has no press action and acts only through `onHeld`. The magicule check uses
     * `magiculeCost`, so it only matters in mode 3.
     */
    public void onPressed(ManasSkillInstance instance, LivingEntity entity) {
        if (SkillHelper.outOfMagicule(entity, instance)) {
            return;
        }
        switch (instance.getMode()) {
            case 1 -> {
                absorb(instance, entity);
            }
            case 3 -> {
                festival(instance, entity);
            }
            case 4 -> {
                misfortune(instance, entity);
            }
            case 5 -> {
                mirror(instance, entity);
            }
        }
    }

    /**
     * Mode 4 gives every living non-allied entity within the search box an effect for 600 ticks.
     * The caster's own reward grows with the number of targets.
     */
    private void misfortune(ManasSkillInstance instance, LivingEntity caster) {
        Level level = caster.f_19853_;
        AABB area = caster.m_20191_().m_82400_(20.0);
        List<LivingEntity> targets = level.m_6443_(LivingEntity.class, area,
                e -> e != caster && e.m_6084_() && !caster.m_7307_(e));

        int affectedCount = 0;

        for (LivingEntity target : targets) {
            target.m_7292_(new MobEffectInstance(MobEffects.f_19590_, 600, 0));
            affectedCount++;
        }

        if (affectedCount > 0) {
            // The amplifier is the count minus one, capped at 3. One target gives 0, three give 2,
            // and five or more give 3. With no targets the caster gets nothing, but mastery and
            // the sound still apply.
            int resistanceLevel = Math.min(affectedCount - 1, 3);
            caster.m_7292_(new MobEffectInstance(MobEffects.f_19606_, 600, resistanceLevel));
        }
        addMasteryPoint(instance, caster);
        level.m_6263_(null, caster.m_20185_(), caster.m_20186_(), caster.m_20189_(), SoundEvents.f_11887_, SoundSource.PLAYERS, 1.0F, 0.6F + caster.m_217043_().m_188501_() * 0.4F);
    }

    /**
     * Returning false ends the hold when the mode is not 2 or when magicules run out. Otherwise
     * the hold continues.
     */
    @Override
    public boolean onHeld(ManasSkillInstance instance, LivingEntity entity, int heldTicks) {
        if (instance.getMode() != 2) {
            return false;
        }

        // The magicule check runs on every 20th tick, including tick 0, not every tick.
        if (heldTicks % 20 == 0) {
            if (SkillHelper.outOfMagicule(entity, instance)) {
                return false;
            }
        }

        // From tick 200 on, every 200 ticks add mastery and give a 15% chance of insanity. Each
        // roll that succeeds adds one amplifier level on top of any existing insanity.
        if (heldTicks % 200 == 0 && heldTicks > 0) {
            addMasteryPoint(instance, entity);

            if (entity.m_217043_().m_188501_() <= 0.15F) {
                int level = 0;
                MobEffectInstance insanity = entity.m_21124_(TensuraMobEffects.INSANITY.get());
                if (insanity != null) {
                    level = insanity.m_19564_() + 1;
                }
                entity.m_7292_(new MobEffectInstance(TensuraMobEffects.INSANITY.get(), 300, level, false, false, false));
            }
        }

        // Every 10 ticks, a sound plays and a strength-sap effect request is sent to everyone
        // tracking the holder and to the holder itself.
        if (heldTicks % 10 == 0) {
            entity.f_19853_.m_6263_(null, entity.m_20185_(), entity.m_20186_(), entity.m_20189_(),
                    SoundEvents.f_12362_, SoundSource.PLAYERS, 0.6F, 0.8F);

            TensuraNetwork.INSTANCE.send(
                    PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> entity),
                    new RequestFxSpawningPacket(
                            new ResourceLocation("tensura:strength_sap"),
                            entity.m_19879_(),
                            0, 1, 0,
                            true
                    )
            );
        }
        // This search and the drain below run once every 20 held ticks, so targets lose EP once
        // per second while mode 2 is held.
        if (heldTicks % 20 != 0) {
            return true;
        }
        // Because tick 0 is a multiple of 20, the first drain happens on the very first held tick.
        List<LivingEntity> targets = entity.f_19853_.m_6443_(
                LivingEntity.class,
                entity.m_20191_().m_82400_(35.0),
                target -> !target.m_7306_(entity) && target.m_6084_() && !target.m_7307_(entity));

        // The holder's EP is read once per pulse. Targets here use their raw EP, whereas absorb
        // and festival use `getEPGain`.
        double userEP = TensuraEPCapability.getEP(entity);
        for (LivingEntity target : targets) {
            // Players whose `m_150110_().f_35934_` flag is set are skipped entirely.
            if (target instanceof Player player && player.m_150110_().f_35934_) continue;
            double targetEP = TensuraEPCapability.getEP(target);
            double diff = calculateDrainAmount(entity.f_19853_, userEP, targetEP, instance.isMastered(entity), target.m_217043_());

            if (TensuraGameRules.canEpSteal(entity.f_19853_)) {
                drainEP(target, diff);
            }
            // Example: userEP 1000 and targetEP 500 give 1 - 0.5 - 0.3 = 0.2, so levelEffect = 1 +
            // 2 = 3. If mastered, 0.45 gives 5, which is capped to 4. A non-positive ratio becomes
            // 0.1, which gives level 2.
            double diffRatio = 1.0 - (targetEP / userEP) - 0.3;
            if (instance.isMastered(entity)) {
                diffRatio += 0.25;
            }
            if (diffRatio <= 0.0) diffRatio = 0.1;

            // The result always falls between 1 and 4. A small positive ratio such as 0.05 gives
            // 1.
            int levelEffect = Math.min(4, 1 + (int) (diffRatio / 0.1));

            target.m_7292_(new MobEffectInstance(MobEffects.f_19613_, 300, levelEffect));
            target.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 300, levelEffect));
            target.m_7292_(new MobEffectInstance(NightmareMobEffects.SLOWHEAL.get(), 300, levelEffect));
            SkillHelper.reduceEnergy(target, entity, 0.015, true);

            // The holder's buffs are reapplied once per target, so several targets only refresh
            // the same effects.
            entity.m_7292_(new MobEffectInstance(MobEffects.f_19600_, 120, Math.min(2, levelEffect)));
            entity.m_7292_(new MobEffectInstance(MobEffects.f_19605_, 120, 1));
            entity.m_7292_(new MobEffectInstance(NightmareMobEffects.COSTLESS.get(), 300, levelEffect));
        }

        return true;
    }

    /**
     * Mode 1 targets one entity within 6 blocks. A weaker target loses a fixed share of its EP,
     * and a stronger one goes through `calculateDrainAmount`.
     */
    public void absorb(ManasSkillInstance instance, LivingEntity entity) {
        Level level = entity.f_19853_;
        LivingEntity target = SkillHelper.getTargetingEntity(entity, 6.0, false);

        if (target == null || !target.m_6084_()) {
            if (entity instanceof Player player)
                player.m_213846_(Component.m_237115_("tensura.targeting.not_targeted")
                        .m_130948_(Style.f_131099_.m_131140_(ChatFormatting.RED)));
            return;
        }

        if (target instanceof Player player && player.m_150110_().f_35934_) return;

        double userEP = TensuraEPCapability.getEP(entity);
        double targetEP = SkillUtils.getEPGain(target, entity);
        boolean mastered = instance.isMastered(entity);
        // A target with EP equal to the user's counts as weaker.
        boolean isWeakerTarget = targetEP <= userEP;

        double drainAmount;

        // Example: user 5000 and target 4000, mastered, gives a drain of 800 (20%). The
        // weaker-target branch of `calculateDrainAmount` would give 25%, so its branch is not used
        // here.
        if (isWeakerTarget) {
            drainAmount = targetEP * (mastered ? 0.2 : 0.1);
        } else {
            drainAmount = calculateDrainAmount(level, userEP, targetEP, mastered, target.m_217043_());
        }

        // This branch mainly catches a target with no EP gain. When that happens there is no
        // cooldown, no mastery and no effects.
        if (drainAmount <= 0.0) {
            if (entity instanceof Player player) {
                player.m_213846_(Component.m_237115_("trnightmare.absorb.fail")
                        .m_130948_(Style.f_131099_.m_131140_(ChatFormatting.GRAY)));
            }
            return;
        }

        // With EP stealing disabled the target keeps its EP, but the user still gains a smaller
        // reward below.
        if (TensuraGameRules.canEpSteal(level)) {
            drainEP(target, drainAmount);
        }

        addMasteryPoint(instance, entity);
        DamageSourceHelper.markHurt(target, entity);

        // Example: a drain of 1200 with stealing on gives max MP +1000, MP +600 and AP +600. With
        // stealing off it gives MP +400 and AP +400, and no max MP.
        if (TensuraGameRules.canEpSteal(level)) {
            SkillHelper.gainMaxMP(entity, drainAmount / 1.2);
            SkillHelper.gainMP(entity, drainAmount / 2.0, false);
            SkillHelper.gainAP(entity, drainAmount / 2.0, false);
        } else {
            SkillHelper.gainMP(entity, drainAmount / 3.0, false);
            SkillHelper.gainAP(entity, drainAmount / 3.0, false);
        }

        entity.m_7292_(new MobEffectInstance(MobEffects.f_19600_, 120, 1));
        entity.m_7292_(new MobEffectInstance(MobEffects.f_19605_, 120, 1));
        entity.m_7292_(new MobEffectInstance(MobEffects.f_19596_, 120, 0));

        // The cooldown is only set after a successful absorb, so failed targeting can be retried
        // at once.
        instance.setCoolDown(mastered ? 10 : 25);
        entity.m_21011_(InteractionHand.MAIN_HAND, true);

        level.m_6263_(null, entity.m_20185_(), entity.m_20186_(), entity.m_20189_(),
                SoundEvents.f_12275_, SoundSource.PLAYERS, 1.0F, 1.0F);
        TensuraParticleHelper.addServerParticlesAroundSelf(target, ParticleTypes.f_123748_, 1.0D);
    }

    /**
     * Mode 3 drains every non-allied living entity within 20 blocks in one press. The magicule
     * check repeats the one already done in `onPressed`.
     */
    public void festival(ManasSkillInstance instance, LivingEntity entity) {
        if (SkillHelper.outOfMagicule(entity, instance)) {
            return;
        }

        Level level = entity.f_19853_;
        List<LivingEntity> targets = level.m_6443_(
                LivingEntity.class,
                entity.m_20191_().m_82400_(20.0),
                t -> t != entity && t.m_6084_() && !t.m_7307_(entity)
        );

        // With no targets the method returns before the cooldown is set.
        if (targets.isEmpty()) return;

        double userEP = TensuraEPCapability.getEP(entity);
        for (LivingEntity target : targets) {
            if (target instanceof Player player && player.m_150110_().f_35934_) continue;
            double targetEP = SkillUtils.getEPGain(target, entity);
            // A target stronger than the user gives a gap-based drain. Otherwise the drain is a
            // share of the target's EP (10%, or 25% if mastered).
            double diff = calculateDrainAmount(level, userEP, targetEP, instance.isMastered(entity), target.m_217043_());

            if (TensuraGameRules.canEpSteal(level)) {
                drainEP(target, diff);
            }

            DamageSourceHelper.markHurt(target, entity);
            // The user gains these amounts even when EP stealing is off. Example: a diff of 900
            // gives max MP +500, MP +225 and AP +225.
            SkillHelper.gainMaxMP(entity, diff / 1.8);
            SkillHelper.gainMP(entity, diff / 4.0, false);
            SkillHelper.gainAP(entity, diff / 4.0, false);

            entity.m_7292_(new MobEffectInstance(MobEffects.f_19605_, 100, 1));
            entity.m_7292_(new MobEffectInstance(MobEffects.f_19621_, 100, 2));
            entity.m_21011_(InteractionHand.MAIN_HAND, true);

            level.m_6263_(null, entity.m_20185_(), entity.m_20186_(), entity.m_20189_(),
                    SoundEvents.f_12049_, SoundSource.PLAYERS, 1.0F, 1.0F);
            TensuraParticleHelper.addServerParticlesAroundSelf(target, ParticleTypes.f_123792_, 1.0D);
        }

        // The cooldown is 10 if mastered, otherwise 30. It is set once after all targets are
        // processed.
        instance.setCoolDown(instance.isMastered(entity) ? 10 : 30);
    }

    /**
     * Removes EP from one target. A player loses the amount across magicules and aura. Any other
     * entity loses it from its EP capability, unless its type is tagged `NO_EP_PLUNDER`.
     */
    private void drainEP(LivingEntity target, double amount) {
        if (target instanceof Player playerTarget) {
            // Players lose the amount split evenly between magicules and aura
            TensuraPlayerCapability.getFrom(playerTarget).ifPresent(value -> {
                ITensuraPlayerCapability cap = (ITensuraPlayerCapability) value;
                double half = amount / 2.0;

                cap.setBaseMagicule(Math.max(0, cap.getBaseMagicule() - half), playerTarget);
                cap.setBaseAura(Math.max(0, cap.getBaseAura() - half), playerTarget);
                cap.setMagicule(Math.max(0, cap.getMagicule() - half));
                cap.setAura(Math.max(0, cap.getAura() - half));
            });
            TensuraPlayerCapability.sync(playerTarget);
        } else if (!target.m_6095_().m_204039_(TensuraTags.EntityTypes.NO_EP_PLUNDER)) {
            TensuraEPCapability.getFrom(target).ifPresent(value -> {
                ITensuraEPCapability cap = (ITensuraEPCapability) value;
                cap.setEP(target, Math.max(0, cap.getEP() - amount));
            });
        }
    }

    /**
     * Shared drain formula. The `level` argument is not read.
     */
    public static double calculateDrainAmount(Level level, double userEP, double targetEP, boolean mastered, RandomSource random) {
        if (targetEP > userEP) {
            double rawDiff = targetEP - userEP;
            // A roll of 0.4 or above halves the gap, so there is a 60% chance of half and a 40%
            // chance of the full gap. Example: user 1000 and target 3000 give 2000 or 1000, capped
            // by the configured maximum EP steal.
            if (random.m_188501_() >= 0.4f) {
                rawDiff /= 2d;
            }
            return Math.min(rawDiff, TensuraConfig.INSTANCE.skillsConfig.maximumEPSteal.get());
        }

        // A target with EP equal to or below the user's gives a flat share: 800 EP gives 80, or
        // 200 if mastered.
        return targetEP * (mastered ? 0.25 : 0.1);
    }

    /**
     * Mode 5 acts as a toggle on the `ENVIOUS_MIRROR` effect. Activating it sets a 120 cooldown,
     * while cancelling it sets none.
     */
    public void mirror(ManasSkillInstance instance, LivingEntity entity) {
        if (!entity.m_21023_(NightmareMobEffects.ENVIOUS_MIRROR.get())) {
            if (SkillHelper.outOfMagicule(entity, instance)) {}
            instance.setCoolDown(120);
            entity.m_21011_(entity.m_7655_(), true);
            entity.f_19853_.m_6263_(null, entity.m_20185_(), entity.m_20186_(), entity.m_20189_(), SoundEvents.f_11894_, SoundSource.PLAYERS, 1.0F, 1.0F);
            int duration = 600;
            // The duration is 600 ticks, or 1200 if mastered. The amplifier is always 1.
            if (isMastered(instance, entity)) {
                duration = 1200;
            }
            entity.m_7292_(new MobEffectInstance(NightmareMobEffects.ENVIOUS_MIRROR.get(), duration, 1, false, false, false));
            if (entity instanceof Player player) {
                // Refill magicules and aura up to their maximum
                TensuraPlayerCapability.getFrom(player).ifPresent(value -> {
                    ITensuraPlayerCapability cap = (ITensuraPlayerCapability) value;
                    boolean shouldSync = false;

                    double maxMagicule = entity.m_21133_(TensuraAttributeRegistry.MAX_MAGICULE.get());
                    if (cap.getMagicule() != maxMagicule) {
                        // `Math.max` moves current magicules up to the maximum but never lowers a
                        // value already above it. Aura is handled the same way. The capability is
                        // synced only if either value changed.
                        cap.setMagicule(Math.max(maxMagicule, cap.getMagicule()));
                        shouldSync = true;
                    }

                    double maxAura = entity.m_21133_(TensuraAttributeRegistry.MAX_AURA.get());
                    if (cap.getAura() != maxAura) {
                        cap.setAura(Math.max(maxAura, cap.getAura()));
                        shouldSync = true;
                    }

                    if (shouldSync) {
                        TensuraPlayerCapability.sync(player);
                    }
                });
            }
            TensuraParticleHelper.addServerParticlesAroundSelf(entity, ParticleTypes.f_123810_);
            TensuraParticleHelper.spawnServerParticles(entity.f_19853_, TensuraParticles.LIGHTNING_SPARK.get(), entity.m_20185_(), entity.m_20186_(), entity.m_20189_(), 55, 0.08, 0.08, 0.08, 0.5, true);
            TensuraParticleHelper.spawnServerParticles(entity.f_19853_, TensuraParticles.YELLOW_LIGHTNING_SPARK.get(), entity.m_20185_(), entity.m_20186_(), entity.m_20189_(), 55, 0.08, 0.08, 0.08, 0.5, true);
        } else {
            // Removing the effect early only plays a sound. Magicules or aura gained from
            // activation are kept.
            entity.m_21195_(NightmareMobEffects.ENVIOUS_MIRROR.get());
            entity.f_19853_.m_6263_(null, entity.m_20185_(), entity.m_20186_(), entity.m_20189_(), SoundEvents.f_12347_, SoundSource.PLAYERS, 1.0F, 1.0F);
        }
    }
}
