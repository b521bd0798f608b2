/*
 * Defines an ultimate skill that a player gains by evolving a mastered Bewilder skill and paying
 * three essence items counted in player statistics. Once gained, it offers seven modes that run on
 * press, hold or toggle. onLearnSkill controls the unlock: the UUID of the first player to succeed
 * is kept in skillOwner, and any other player who later learns the skill loses Bewilder and gets
 * base magicules instead. The control and gaze modes go through applyMindControl, which puts
 * MIND_CONTROL on targets and records the user as their temporary owner. The execute, steal and
 * explode modes act only on entities that already carry that effect, so one of those two modes has
 * to be used first. Spiritual attack resistance and nullification, when toggled on a target,
 * shorten, weaken or block several of these modes.
 */
package com.github.ixrotro.trnightmare.main.ultimates;

import com.github.ixrotro.trnightmare.config.NightmareUltimateConfig;
import com.github.ixrotro.trnightmare.registry.main.NightmareMobDrops;
import com.github.ixrotro.trnightmare.util.TRNHelper;
import com.github.ixrotro.trnightmare.world.TRNightmareGamerules;
import com.github.manasmods.manascore.api.skills.ManasSkillInstance;
import com.github.manasmods.manascore.api.skills.SkillAPI;
import com.github.manasmods.manascore.api.skills.capability.SkillStorage;
import com.github.manasmods.manascore.api.skills.event.UnlockSkillEvent;
import com.github.manasmods.tensura.ability.SkillHelper;
import com.github.manasmods.tensura.ability.SkillUtils;
import com.github.manasmods.tensura.ability.TensuraSkill;
import com.github.manasmods.tensura.ability.TensuraSkillInstance;
import com.github.manasmods.tensura.ability.skill.Skill;
import com.github.manasmods.tensura.ability.skill.intrinsic.CharmSkill;
import com.github.manasmods.tensura.capability.ep.TensuraEPCapability;
import com.github.manasmods.tensura.capability.race.TensuraPlayerCapability;
import com.github.manasmods.tensura.client.particle.TensuraParticleHelper;
import com.github.manasmods.tensura.race.RaceHelper;
import com.github.manasmods.tensura.registry.attribute.TensuraAttributeRegistry;
import com.github.manasmods.tensura.registry.effects.TensuraMobEffects;
import com.github.manasmods.tensura.registry.skill.ResistanceSkills;
import com.github.manasmods.tensura.registry.skill.UniqueSkills;
import com.github.manasmods.tensura.util.damage.DamageSourceHelper;

import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.stats.Stats;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

import org.jetbrains.annotations.NotNull;

public class AphroditeSkill extends Skill {

    /**
     * UUID of the first player whose evolution succeeded, and null until then. Once it is set, a
     * learner with any other UUID goes down the compensation branch of onLearnSkill and can no
     * longer evolve. The value is held on this object, not per player.
     */
    private UUID skillOwner = null;
    /**
     * Set after the first failure message is sent. From then on this object sends that message to
     * no one, but the Bewilder loss and magicule grant still happen on every non-owner attempt.
     */
    private boolean messageSent = false;

    public AphroditeSkill() {
        super(SkillType.ULTIMATE);
    }


    @Override
    public ResourceLocation getSkillIcon() {
        return new ResourceLocation("trnightmare", "textures/skill/aphrodite.png");
    }

    @Override
    public double getObtainingEpCost() {
        return 1000000D;
    }

    /**
     * Despite its name and the newEP argument, no EP value is compared here. The player qualifies
     * only when the ULTIMATED_SKILLS rule of the player's level reads true and Bewilder is
     * mastered.
     */
    public boolean meetEPRequirement(Player player, double newEP) {
        if (!player.m_9236_().m_46469_().m_46207_(TRNightmareGamerules.ULTIMATED_SKILLS)) {
            return false;
        }
        return SkillUtils.isSkillMastered(player, UniqueSkills.BEWILDER.get());
    }

    @Override
    public void onLearnSkill(ManasSkillInstance instance, @NotNull LivingEntity entity, @NotNull UnlockSkillEvent event) {
        // Negative mastery, temporary copies and non-player entities are dropped here, so none of
        // the ownership, compensation or evolution steps below apply to them.
        if (instance.getMastery() < 0 || instance.isTemporarySkill() || !(entity instanceof Player player)) return;

        SkillStorage storage = SkillAPI.getSkillsFrom(player);
        Skill bewilderSkill = UniqueSkills.BEWILDER.get();

        // If another player has already claimed Aphrodite
        if (skillOwner != null && !skillOwner.equals(player.m_20148_())) {
            // Forget Bewilder if present
            storage.getSkill(bewilderSkill).ifPresent(storage::forgetSkill);

            // Grant 2,500,000 base magicules
            TensuraPlayerCapability.getFrom(player).ifPresent(cap -> {
                // The base value grows by 2,500,000, then the capability is synced and EP is
                // recomputed, so the new total reaches the client and is counted in EP.
                cap.setBaseMagicule(cap.getBaseMagicule() + 2_500_000D, player);
                TensuraPlayerCapability.sync(player);
                TensuraEPCapability.updateEP(player);
            });

            // Send failure message only once
            if (!messageSent) {
                player.m_5661_(Component.m_237115_("trnightmare.skill.learn_failed")
                        .m_130940_(ChatFormatting.RED), false);
                messageSent = true;
            }
            // Returning before the Bewilder and essence checks means a non-owner never evolves,
            // even with Bewilder mastered and every essence available.
            return;
        }

        // Proceed only if Bewilder is mastered
        if (!SkillUtils.isSkillMastered(player, bewilderSkill)) return;

        // Get essence stats
        int soulEssence = 0, elderEssence = 0, lifeEssence = 0;
        // Each count comes from the player's per-item statistic for that essence, read from the
        // server or the client copy depending on the player type. Any other Player subclass keeps
        // all three counts at zero, which fails every positive cost.
        if (player instanceof ServerPlayer serverPlayer) {
            soulEssence = serverPlayer.m_8951_().m_13015_(Stats.f_12982_.m_12902_(NightmareMobDrops.SOUL_ESSENCE.get()));
            elderEssence = serverPlayer.m_8951_().m_13015_(Stats.f_12982_.m_12902_(NightmareMobDrops.ELDER_ESSENCE.get()));
            lifeEssence = serverPlayer.m_8951_().m_13015_(Stats.f_12982_.m_12902_(NightmareMobDrops.LIFE_ESSENCE.get()));
        } else if ((Object) player instanceof LocalPlayer localPlayer) {
            soulEssence = localPlayer.m_108630_().m_13015_(Stats.f_12982_.m_12902_(NightmareMobDrops.SOUL_ESSENCE.get()));
            elderEssence = localPlayer.m_108630_().m_13015_(Stats.f_12982_.m_12902_(NightmareMobDrops.ELDER_ESSENCE.get()));
            lifeEssence = localPlayer.m_108630_().m_13015_(Stats.f_12982_.m_12902_(NightmareMobDrops.LIFE_ESSENCE.get()));
        }

        // Configurable costs
        int soulCost = NightmareUltimateConfig.INSTANCE.AphroditeSoulCost.get();
        // Costs are read from config on every attempt, so a config change applies to the next
        // learn event.
        int elderCost = NightmareUltimateConfig.INSTANCE.AphroditeElderCost.get();
        int lifeCost = NightmareUltimateConfig.INSTANCE.AphroditeLifeCost.get();

        // The checks are inclusive. With soulCost 10, a count of exactly 10 soul essence is
        // enough.
        boolean hasEnoughSoul = soulEssence >= soulCost;
        boolean hasEnoughElder = elderEssence >= elderCost;
        boolean hasEnoughLife = lifeEssence >= lifeCost;

        boolean evolvedSuccessfully = false;

        // If player has all required essences
        if (hasEnoughSoul && hasEnoughElder && hasEnoughLife) {
            List<TensuraSkill> requiredSkills = List.of(bewilderSkill);
            // TRNHelper decides whether the evolution happens, with Bewilder as the only required
            // skill. Its boolean picks the success or failure message, and only success leads to
            // payment and ownership.
            boolean evolved = TRNHelper.ultimateEvolution(player, requiredSkills);

            if (evolved) {
                evolvedSuccessfully = true;
                player.m_5661_(Component.m_237115_("trnightmare.skill.evolution_success")
                        .m_130940_(ChatFormatting.LIGHT_PURPLE), false);

                // Consume configured essence
                if (player instanceof ServerPlayer serverPlayer) {
                    // Each statistic receives the negative of its cost, and Math.max stops the
                    // change from going past the current count. Because the counts were already
                    // checked against the costs, the cost is what gets taken: soulEssence 12 and
                    // soulCost 10 give max(-12, -10) = -10, leaving 2. Only a ServerPlayer is
                    // charged here.
                    serverPlayer.m_6278_(Stats.f_12982_.m_12902_(NightmareMobDrops.SOUL_ESSENCE.get()), Math.max(-soulEssence, -soulCost));
                    serverPlayer.m_6278_(Stats.f_12982_.m_12902_(NightmareMobDrops.ELDER_ESSENCE.get()), Math.max(-elderEssence, -elderCost));
                    serverPlayer.m_6278_(Stats.f_12982_.m_12902_(NightmareMobDrops.LIFE_ESSENCE.get()), Math.max(-lifeEssence, -lifeCost));
                }
            } else {
                player.m_5661_(Component.m_237115_("trnightmare.skill.evolution_failed")
                        .m_130940_(ChatFormatting.RED), false);
            }
        }

        // Forget Bewilder if evolution succeeded
        if (evolvedSuccessfully) {
            // The skill is read before Bewilder is forgotten so that both names can go into the
            // message, old skill first and new skill second.
            Skill currentSkill = (Skill) instance.getSkill();
            storage.getSkill(bewilderSkill).ifPresent(storage::forgetSkill);

            player.m_5661_(Component.m_237110_("trnightmare.skill.aphrodite.obtainment",
                            bewilderSkill.getName(), currentSkill.getName())
                    .m_130940_(ChatFormatting.LIGHT_PURPLE), false);

            // Ownership is recorded last and only on success, so a failed or unpaid attempt leaves
            // the skill unclaimed.
            skillOwner = player.m_20148_();
        }
    }



    /**
     * While the skill is toggled, each tick gives the player two effects at amplifier 4 for 220
     * ticks. It also gives INSPIRATION at amplifier 1 for 220 ticks to every subordinate found in
     * a 30-block search around the player. Because the effects are reapplied every tick, they last
     * as long as the toggle does and run out about 220 ticks after it ends.
     */
    public void onTick(LivingEntity entity, ManasSkillInstance instance) {
        if (entity instanceof Player player) {
            if (!instance.isToggled()) return;

            player.m_7292_(new MobEffectInstance(MobEffects.f_19595_, 220, 4, false, false, true));
            player.m_7292_(new MobEffectInstance(MobEffects.f_19621_, 220, 4, false, false, true));

            List<LivingEntity> subordinates = entity.m_9236_().m_6443_(LivingEntity.class,
                    entity.m_20191_().m_82400_(30D),
                    subordinate -> SkillHelper.isSubordinate(player, subordinate));
            for (LivingEntity subordinate : subordinates) {
                subordinate.m_7292_(new MobEffectInstance(TensuraMobEffects.INSPIRATION.get(), 220, 1));
            }
        }
    }

    /**
     * Restores up to amount of spiritual health, capped at what is missing. For players it first
     * charges 40 magicule per healed point, cast to int. Example: max 100, current 90, amount 25
     * heals 10 for a charge of 400. If the charge reports any shortfall, the player gets the
     * lack-of-magicule message and nothing is healed. Non-players heal for free.
     */
    private void healSHP(LivingEntity entity, double amount) {
        double shp = TensuraEPCapability.getSpiritualHealth(entity);
        double maxSHP = entity.m_21133_(TensuraAttributeRegistry.MAX_SPIRITUAL_HEALTH.get());
        double missingSHP = maxSHP - shp;
        if (missingSHP <= 0) return;

        double toHeal = Math.min(missingSHP, amount);

        if (entity instanceof Player player) {
            float costPerPoint = 40f;
            double totalCost = toHeal * costPerPoint;
            double lackedMagicule = SkillHelper.outOfMagiculeStillConsume(player, (int) totalCost);

            if (lackedMagicule > 0) {
                player.m_5661_(Component.m_237115_("tensura.skill.lack_magicule.toggled_off")
                        .m_6270_(Style.f_131099_.m_131140_(ChatFormatting.RED)), false);
                return;
            }
        }

        TensuraEPCapability.setSpiritualHealth(entity, shp + toHeal);
    }



    /**
     * Runs only when a player hits a living target that carries MIND_CONTROL. It deals spiritual
     * damage equal to 5% of maxHP, so maxHP 200 gives 10. The attacker then regains up to the same
     * amount of spiritual health through healSHP, which costs 40 magicule per point.
     */
    public void onDamageEntity(LivingEntity attacker, @Nullable Entity target, ManasSkillInstance instance, float damageDealt) {
        if (attacker instanceof Player player && target instanceof LivingEntity living) {
            if (!living.m_21023_(TensuraMobEffects.MIND_CONTROL.get())) return;

            // Ignora se tiver Spiritual Nullification ligada
            if (SkillUtils.hasSkill(living, ResistanceSkills.SPIRITUAL_ATTACK_NULLIFICATION.get())
                    && SkillUtils.isSkillToggled(living, ResistanceSkills.SPIRITUAL_ATTACK_NULLIFICATION.get())) {
                return;
            }

            float maxHP = living.m_21233_();
            float shpDamage = maxHP * 0.05f;
            DamageSourceHelper.directSpiritualHurt(living, attacker, shpDamage);
            healSHP(player, shpDamage); // ✅ Já consome magicule se necessário
        }
    }



    /**
     * Dispatches on the mode number. Mode 6 does nothing here because it runs only from onHeld.
     * Mode 7 passes any entity found within 5 blocks to liveToggle. Any mode outside 1 to 7 does
     * nothing.
     */
    public void onPressed(ManasSkillInstance instance, LivingEntity entity) {
        switch (instance.getMode()) {
            case 1 -> control(entity, instance);
            case 2 -> gaze(entity, instance);
            case 3 -> execute(entity, instance);
            case 4 -> grovel(entity, instance);
            case 5 -> stealMagicules(entity);
            case 7 -> {
                LivingEntity target = SkillHelper.getTargetingEntity(entity, 5D, false);
                if (target != null) liveToggle(entity, instance, target);
            }
        }
    }

    public void onHeld(LivingEntity entity, ManasSkillInstance instance) {
        if (instance.getMode() == 6) explode(entity, instance);
    }

    /**
     * Both toggle edges call liveToggle with the user as its own target. liveToggle's subordinate,
     * toggle and state checks then decide whether anything happens.
     */
    public void onToggleOn(LivingEntity entity, ManasSkillInstance instance) {
        if (instance.getMode() == 7) liveToggle(entity, instance, entity);
    }

    public void onToggleOff(LivingEntity entity, ManasSkillInstance instance) {
        if (instance.getMode() == 7) liveToggle(entity, instance, entity);
    }

    public int modes() {
        return 7;
    }

    public int nextMode(LivingEntity entity, TensuraSkillInstance instance, boolean reverse) {
        int current = instance.getMode();
        // Cycles through 1 to 7 and wraps around. Going forward from 7 gives 1, and going back
        // from 1 gives 7. A stored 0 goes forward to 1 and back to 7.
        return reverse ? (current <= 1 ? 7 : current - 1) : (current >= 7 ? 1 : current + 1);
    }

    public Component getModeName(int mode) {
        return switch (mode) {
            case 1 -> Component.m_237115_("trnightmare.skill.mode.aphrodite.control");
            case 2 -> Component.m_237115_("trnightmare.skill.mode.aphrodite.gaze");
            case 3 -> Component.m_237115_("trnightmare.skill.mode.aphrodite.execute");
            case 4 -> Component.m_237115_("trnightmare.skill.mode.aphrodite.grovel");
            case 5 -> Component.m_237115_("trnightmare.skill.mode.aphrodite.steal");
            case 6 -> Component.m_237115_("trnightmare.skill.mode.aphrodite.explode");
            case 7 -> Component.m_237115_("trnightmare.skill.mode.aphrodite.live");
            default -> Component.m_237119_();
        };
    }



    /**
     * Targets one entity within 5 blocks. Mind control lasts 24000 ticks with no protection, 12000
     * with resistance and 1200 with nullification. The cooldown and mastery point are applied even
     * when applyMindControl skips the target.
     */
    public static void control(LivingEntity user, ManasSkillInstance instance) {
        LivingEntity target = SkillHelper.getTargetingEntity(user, 5D, false);
        if (target == null || !target.m_6084_() || target == user) return;

        applyMindControl(user, target, 24000, 12000, 1200);
        instance.setCoolDown(5);
        instance.addMasteryPoint(user);
    }

    /**
     * The radius is 20 when mastered and 15 otherwise. The cooldown and a mastery point are
     * applied once per entity found, so five targets give five points, and an empty area gives
     * neither. Nullified targets are held for only 20 ticks.
     */
    public static void gaze(LivingEntity user, ManasSkillInstance instance) {
        float radius = instance.isMastered(user) ? 20F : 15F;
        List<LivingEntity> targets = user.m_9236_().m_6443_(LivingEntity.class,
                user.m_20191_().m_82400_(radius),
                e -> !e.m_7307_(user) && e.m_6084_());

        for (LivingEntity target : targets) {
            applyMindControl(user, target, 12_000, 6_000, 20);
            instance.setCoolDown(10);
            instance.addMasteryPoint(user);
        }
    }

    /**
     * Affects every entity in the radius that carries MIND_CONTROL, with no check that excludes
     * the user. Nullification is tested first, so it wins when both protections are toggled: it
     * takes 25% of the target's maximum health, and resistance takes 75%. Any other target goes
     * through m_6074_, its health is set to 0F when the m_21224_ check fails, and a sound plays.
     * This mode sets no cooldown and grants no mastery.
     */
    public static void execute(LivingEntity user, ManasSkillInstance instance) {
        float radius = instance.isMastered(user) ? 25F : 15F;
        List<LivingEntity> targets = user.m_9236_().m_6443_(LivingEntity.class,
                user.m_20191_().m_82400_(radius),
                e -> e.m_21023_(TensuraMobEffects.MIND_CONTROL.get()));

        for (LivingEntity target : targets) {
            if (SkillUtils.isSkillToggled(target, ResistanceSkills.SPIRITUAL_ATTACK_NULLIFICATION.get())) {
                target.m_6469_(DamageSource.f_19319_, target.m_21233_() * 0.25F);
            } else if (SkillUtils.isSkillToggled(target, ResistanceSkills.SPIRITUAL_ATTACK_RESISTANCE.get())) {
                target.m_6469_(DamageSource.f_19319_, target.m_21233_() * 0.75F);
            } else {
                target.m_6074_();
                if (!target.m_21224_()) target.m_21153_(0F);
                target.m_9236_().m_5594_(null, target.m_20183_(), SoundEvents.f_11913_, SoundSource.HOSTILE, 1.0F, 1.0F);
            }
        }
    }

    /**
     * Searches 16 blocks around the user. Each target gets PARALYSIS for 100 ticks at amplifier 4,
     * or 2 with resistance toggled. Nullification is checked last, so it overrides with amplifier
     * 1. As in gaze, the cooldown and mastery point are applied once per target.
     */
    public static void grovel(LivingEntity user, ManasSkillInstance instance) {
        List<LivingEntity> targets = user.m_9236_().m_6443_(LivingEntity.class,
                user.m_20191_().m_82400_(16.0),
                e -> !e.m_7307_(user) && e.m_6084_() && e != user);

        for (LivingEntity target : targets) {
            int amplifier = 4;
            if (SkillUtils.hasSkill(target, ResistanceSkills.SPIRITUAL_ATTACK_RESISTANCE.get())
                    && SkillUtils.isSkillToggled(target, ResistanceSkills.SPIRITUAL_ATTACK_RESISTANCE.get())) {
                amplifier = 2;
            }
            if (SkillUtils.hasSkill(target, ResistanceSkills.SPIRITUAL_ATTACK_NULLIFICATION.get())
                    && SkillUtils.isSkillToggled(target, ResistanceSkills.SPIRITUAL_ATTACK_NULLIFICATION.get())) {
                amplifier = 1;
            }
            target.m_7292_(new MobEffectInstance(TensuraMobEffects.PARALYSIS.get(), 100, amplifier));
            instance.setCoolDown(5);
            instance.addMasteryPoint(user);
        }
    }

    /**
     * Takes 5% of each mind-controlled target's current magicule, 2.5% with resistance or 0.5%
     * with nullification, and nullification overrides when both are toggled. Only player targets
     * lose magicule. Example: a resisting player with 10000 loses 250, which is added to the user
     * only if the user is a player. No cost, cooldown or mastery is involved.
     */
    public static void stealMagicules(LivingEntity user) {
        List<LivingEntity> targets = user.m_9236_().m_6443_(LivingEntity.class,
                user.m_20191_().m_82400_(16.0),
                e -> e != user && e.m_6084_() && e.m_21023_(TensuraMobEffects.MIND_CONTROL.get()));

        for (LivingEntity target : targets) {
            float percent = 0.05F;
            if (SkillUtils.hasSkill(target, ResistanceSkills.SPIRITUAL_ATTACK_RESISTANCE.get())
                    && SkillUtils.isSkillToggled(target, ResistanceSkills.SPIRITUAL_ATTACK_RESISTANCE.get())) {
                percent = 0.025F;
            }
            if (SkillUtils.hasSkill(target, ResistanceSkills.SPIRITUAL_ATTACK_NULLIFICATION.get())
                    && SkillUtils.isSkillToggled(target, ResistanceSkills.SPIRITUAL_ATTACK_NULLIFICATION.get())) {
                percent = 0.005F;
            }

            if (target instanceof Player targetPlayer) {
                // The lambda cannot capture percent because it is reassigned above, so it is
                // copied into an effectively final local.
                float finalPercent = percent;
                TensuraPlayerCapability.getFrom(targetPlayer).ifPresent(cap -> {
                    double steal = cap.getMagicule() * finalPercent;
                    cap.setMagicule(cap.getMagicule() - steal);
                    TensuraPlayerCapability.sync(targetPlayer);

                    if (user instanceof Player userPlayer) {
                        TensuraPlayerCapability.getFrom(userPlayer).ifPresent(userCap -> {
                            userCap.setMagicule(userCap.getMagicule() + steal);
                            TensuraPlayerCapability.sync(userPlayer);
                        });
                    }
                });
            }
        }
    }

    /**
     * Server-side only, reached through holding mode 6. It targets other entities that carry
     * MIND_CONTROL, lack toggled nullification, and have EP below 20% of the user's EP: a user
     * with 1,000,000 EP can only hit targets under 200,000. Each target costs 20 magicule when
     * mastered or 30 otherwise, so four targets unmastered cost 120. If outOfMagicule reports a
     * shortfall, the method returns without doing anything.
     */
    public static void explode(LivingEntity user, ManasSkillInstance instance) {
        if (!(user.f_19853_ instanceof ServerLevel serverLevel)) return;

        double userEP = TensuraEPCapability.getEP(user);
        float radius = instance.isMastered(user) ? 20F : 15F;

        List<LivingEntity> targets = serverLevel.m_6443_(LivingEntity.class,
                user.m_20191_().m_82400_(radius),
                e ->
                        e != user &&
                                e.m_6084_() &&
                                e.m_21023_(TensuraMobEffects.MIND_CONTROL.get()) &&
                                !(SkillUtils.hasSkill(e, ResistanceSkills.SPIRITUAL_ATTACK_NULLIFICATION.get()) &&
                                        SkillUtils.isSkillToggled(e, ResistanceSkills.SPIRITUAL_ATTACK_NULLIFICATION.get())) &&
                                TensuraEPCapability.getEP(e) < userEP * 0.2);

        // Returning before the cost is computed means an empty area charges nothing and sets no
        // cooldown.
        if (targets.isEmpty()) return;

        double totalCost = (instance.isMastered(user) ? 20 : 30) * targets.size();
        if (SkillHelper.outOfMagicule(user, totalCost)) return;

        instance.setCoolDown(instance.isMastered(user) ? 4 : 6);
        user.m_21011_(InteractionHand.MAIN_HAND, true);
        TensuraParticleHelper.addServerParticlesAroundSelf(user, ParticleTypes.f_123813_, 1);

        for (LivingEntity target : targets) {
            // Health is set to 0F only for targets that fail the m_21224_ check, and a mastery
            // point is granted for each one of them.
            if (!target.m_21224_()) {
                target.m_21153_(0F);
                TensuraParticleHelper.addServerParticlesAroundSelf(target, ParticleTypes.f_123797_, 1);
                serverLevel.m_5594_(null, target.m_20183_(), SoundEvents.f_11913_, SoundSource.PLAYERS, 1.0F, 1.0F);
                instance.addMasteryPoint(user);
            }
        }
    }

    /**
     * Acts only when entity is a subordinate of user, the skill is toggled, and m_6084_ is false
     * for entity. It then sets the entity's health from m_21233_ times 0.5 and moves the entity to
     * the user's position; a ServerPlayer is moved through its connection and keeps its own
     * rotation. A sound and particles follow, and the entity is added back to the level when
     * m_213877_ reports true.
     */
    public static void liveToggle(LivingEntity user, ManasSkillInstance instance, LivingEntity entity) {
        boolean toggled = instance.isToggled();

        if (!SkillHelper.isSubordinate(user, entity) || entity.m_6084_() || !toggled) return;

        entity.m_21153_(entity.m_21233_() * 0.5F);

        if (entity instanceof ServerPlayer player) {
            player.f_8906_.m_9774_(user.m_20185_(), user.m_20186_(), user.m_20189_(), player.m_146908_(), player.m_146909_());
        } else {
            entity.m_146884_(user.m_20182_());
        }

        entity.f_19853_.m_5594_(null, entity.m_20183_(), SoundEvents.f_11860_, SoundSource.PLAYERS, 1.0F, 1.0F);
        TensuraParticleHelper.addServerParticlesAroundSelf(entity, ParticleTypes.f_123767_, 1);

        if (entity.m_213877_()) {
            entity.f_19853_.m_7967_(entity);
        }
    }




    /**
     * Skips targets that have RAMPAGE, that CharmSkill.canMindControl rejects, that are the user
     * itself, or that are spiritual life forms. The duration starts at baseDur. Nullification is
     * checked after resistance, so nullDur wins when both are toggled. The effect is applied at
     * amplifier 0.
     */
    private static void applyMindControl(LivingEntity user, LivingEntity target, int baseDur, int resistDur, int nullDur) {
        if (target.m_21023_(TensuraMobEffects.RAMPAGE.get())) return;
        if (!CharmSkill.canMindControl(target, user.f_19853_)) return;
        if (target == user || !target.m_6084_()) return;
        if (RaceHelper.isSpiritualLifeForm(target)) return;

        int duration = baseDur;
        if (SkillUtils.isSkillToggled(target, ResistanceSkills.SPIRITUAL_ATTACK_RESISTANCE.get())) {
            duration = resistDur;
        }
        if (SkillUtils.isSkillToggled(target, ResistanceSkills.SPIRITUAL_ATTACK_NULLIFICATION.get())) {
            duration = nullDur;
        }

        SkillHelper.checkThenAddEffectSource(target, user, TensuraMobEffects.MIND_CONTROL.get(), duration, 0);

        // Checked again because checkThenAddEffectSource can leave the target without the effect.
        // The owner change, hand swing, sound and particles follow only when the effect is
        // present. The temporary owner is written and synced only when it differs from the user.
        if (target.m_21023_(TensuraMobEffects.MIND_CONTROL.get())) {
            TensuraEPCapability.getFrom(target).ifPresent(cap -> {
                if (!user.m_20148_().equals(cap.getTemporaryOwner())) {
                    cap.setTemporaryOwner(user.m_20148_());
                    TensuraEPCapability.sync(target);
                }
            });
            if (user instanceof Player) user.m_21011_(InteractionHand.MAIN_HAND, true);
            user.m_9236_().m_5594_(null, target.m_20183_(), SoundEvents.f_215670_, SoundSource.PLAYERS, 1.0F, 1.0F);
            TensuraParticleHelper.addServerParticlesAroundSelf(target, ParticleTypes.f_123750_);
        }
    }
}
