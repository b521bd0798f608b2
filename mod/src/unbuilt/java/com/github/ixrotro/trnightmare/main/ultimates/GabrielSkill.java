/*
 * Defines an ultimate skill that a player gets by evolving a mastered Cadence skill, paying
 * config-set amounts of life and soul essence read from per-item player statistics, with one
 * recorded owner per skill object. While toggled, its tick freezes the layer under the player and
 * debuffs nearby non-allied entities. Its damage hooks cancel some incoming attacks and multiply
 * outgoing damage of certain elements, and a static hurt listener strips negative max-health
 * modifiers. Pressing the skill dispatches on the current mode (1 to 5) to time-stop abilities, a
 * temporary counter stance, or an area chill that a named timer later turns into time stop.
 * Cooldowns, mastery points and the instance tag carry state between calls.
 */
package com.github.ixrotro.trnightmare.main.ultimates;

import com.github.ixrotro.trnightmare.config.NightmareUltimateConfig;
import com.github.ixrotro.trnightmare.registry.main.NightmareMobDrops;
import com.github.ixrotro.trnightmare.registry.main.NightmareMobEffects;
import com.github.ixrotro.trnightmare.registry.main.NightmareRaces;
import com.github.ixrotro.trnightmare.registry.main.UltimateSkills;
import com.github.ixrotro.trnightmare.registry.main.UniqueSkills;
import com.github.ixrotro.trnightmare.util.NightmareHelper;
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
import com.github.manasmods.tensura.race.Race;
import com.github.manasmods.tensura.registry.attribute.TensuraAttributeRegistry;
import com.github.manasmods.tensura.registry.effects.TensuraMobEffects;
import com.github.manasmods.tensura.registry.race.TensuraRaces;
import com.github.manasmods.tensura.util.damage.DamageSourceHelper;

import io.github.Memoires.trmysticism.registry.effects.MysticismMobEffects;
import io.github.Memoires.trmysticism.registry.race.MysticismRaces;
import io.github.Memoires.trmysticism.util.TimerUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.stats.Stats;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

import org.jetbrains.annotations.NotNull;

/**
 * Skill hooks here are called per instance, but the fields below live on the skill object itself,
 * so every entity this object serves shares them.
 */
public class GabrielSkill extends Skill {
    public static final UUID CADENCE_UUID = UUID.fromString("a87c5a6d-b1a2-41f4-9020-d4c3a1120020");
    /**
     * One UUID tags both Countering modifiers in counter(). They sit on two separate attribute
     * instances, so the id can be reused, and the timer removes each modifier by this id.
     */
    protected static final UUID COUNTERING = UUID.fromString("7469ab52-812e-4f4b-870f-79d0f3da4b4c");
    /**
     * UUID of the player whose evolution last succeeded in onLearnSkill. While it is set, a
     * different player learning the skill is refused and compensated instead.
     */
    private UUID skillOwner = null;
    /**
     * Once true, the refusal message in onLearnSkill is not sent again by this skill object,
     * whichever player is refused later.
     */
    private boolean messageSent = false;

    public GabrielSkill() {
        super(SkillType.ULTIMATE);
    }

    // While the skill is toggled, negative max health and max spiritual health modifiers are stripped
    @SubscribeEvent
    public static void onLivingHurt(LivingHurtEvent event) {
        LivingEntity entity = event.getEntity();
        // The ownership check runs first, so only holders pay for the storage lookup. The
        // orElse(null) still guards against a missing instance.
        if (SkillUtils.hasSkill(entity, UltimateSkills.GABRIEL.get())) {
            ManasSkillInstance instance = SkillAPI.getSkillsFrom(entity).getSkill(UltimateSkills.GABRIEL.get()).orElse(null);
            if (instance != null && instance.isToggled()) {
                // Negative modifiers are collected first and removed in a second loop, so the
                // collection being iterated is not changed during the loop.
                AttributeInstance maxHealthAttr = entity.m_21051_(Attributes.f_22276_);
                if (maxHealthAttr != null) {
                    List<AttributeModifier> toRemove = new ArrayList<>();
                    for (AttributeModifier mod : maxHealthAttr.m_22122_()) {
                        // Only the sign of the amount matters, and the operation type is not
                        // checked. For example, modifiers of -4 and -0.5 are both removed, while
                        // +4 or 0 stays.
                        if (mod.m_22218_() < 0) {
                            toRemove.add(mod);
                        }
                    }
                    for (AttributeModifier mod : toRemove) {
                        maxHealthAttr.m_22130_(mod);
                    }
                }

                // The same two-pass removal runs for max spiritual health. An entity without that
                // attribute yields null and is skipped.
                AttributeInstance maxSHPAttr = entity.m_21051_(TensuraAttributeRegistry.MAX_SPIRITUAL_HEALTH.get());
                if (maxSHPAttr != null) {
                    List<AttributeModifier> toRemove = new ArrayList<>();
                    for (AttributeModifier mod : maxSHPAttr.m_22122_()) {
                        if (mod.m_22218_() < 0) {
                            toRemove.add(mod);
                        }
                    }
                    for (AttributeModifier mod : toRemove) {
                        maxSHPAttr.m_22130_(mod);
                    }
                }
            }
        }
    }

    /**
     * Returns true only when the ULTIMATED_SKILLS game rule is on and the player's storage holds a
     * mastered Cadence instance. With no Cadence stored, the empty Optional maps to false.
     */
    public boolean meetEPRequirement(Player player, double newEP) {
        if (!player.m_9236_().m_46469_().m_46207_(TRNightmareGamerules.ULTIMATED_SKILLS)) {
            return false;
        }
        SkillStorage storage = SkillAPI.getSkillsFrom(player);
        ManasSkill cadenceSkill = SkillAPI.getSkillRegistry().getValue(UniqueSkills.CADENCE.getId());

        return storage.getSkill(cadenceSkill)
                .map(instance -> instance.isMastered(player))
                .orElse(false);
    }

    @Override
    public void onLearnSkill(ManasSkillInstance instance, @NotNull LivingEntity entity, @NotNull UnlockSkillEvent event) {
        // Acts only for a player learning a non-temporary instance with mastery of at least 0.
        // Other entities and temporary copies pass through untouched.
        if (instance.getMastery() >= 0 && !instance.isTemporarySkill() && entity instanceof Player player) {
            SkillStorage storage = SkillAPI.getSkillsFrom(player);
            Skill cadenceSkill = (Skill) UniqueSkills.CADENCE.get();

            // Only one player may own this skill; anyone else loses Cadence and is compensated with magicules
            if (skillOwner != null && !skillOwner.equals(player.m_20148_())) {
                // The refused player loses Cadence if held and gains 1,500,000 base magicules. For
                // example, a base of 200,000 becomes 1,700,000. The capability is then synced and
                // EP updated so the new total takes effect.
                storage.getSkill(cadenceSkill).ifPresent(storage::forgetSkill);
                TensuraPlayerCapability.getFrom(player).ifPresent(capability -> {
                    ITensuraPlayerCapability cap = ((ITensuraPlayerCapability) capability);
                    double newMagicule = cap.getBaseMagicule() + 1_500_000.0;
                    cap.setBaseMagicule(newMagicule, player);
                    TensuraPlayerCapability.sync(player);
                    TensuraEPCapability.updateEP(player);
                });
                // The message is sent at most once, but the Cadence loss and magicule gain repeat
                // on every refused learn.
                if (!messageSent) {
                    player.m_5661_(Component.m_237115_("trnightmare.skill.learn_failed").m_130940_(ChatFormatting.RED), false);
                    messageSent = true;
                }
                // Returning here leaves the skill owner unchanged and skips the whole evolution
                // path below.
                return;
            }

            // Without a mastered Cadence, learning goes on with no evolution, no cost and no
            // change of owner.
            if (!SkillUtils.isSkillMastered(player, cadenceSkill)) {
                return;
            }

            // Each essence count is a statistic keyed by its drop item. A server player reads its
            // stats counter and a client LocalPlayer reads its own copy. Any other Player keeps 0,
            // which fails every positive cost.
            int lifeEssence = 0;
            int soulEssence = 0;
            if (player instanceof ServerPlayer serverPlayer) {
                lifeEssence = serverPlayer.m_8951_().m_13015_(Stats.f_12982_.m_12902_(NightmareMobDrops.LIFE_ESSENCE.get()));
                soulEssence = serverPlayer.m_8951_().m_13015_(Stats.f_12982_.m_12902_(NightmareMobDrops.SOUL_ESSENCE.get()));
            } else if (player instanceof LocalPlayer localPlayer) {
                lifeEssence = localPlayer.m_108630_().m_13015_(Stats.f_12982_.m_12902_(NightmareMobDrops.LIFE_ESSENCE.get()));
                soulEssence = localPlayer.m_108630_().m_13015_(Stats.f_12982_.m_12902_(NightmareMobDrops.SOUL_ESSENCE.get()));
            }
            // Costs come from config. For example, with a life cost of 50, a count of 60 makes
            // hasEnoughLife true, while 40 makes it false and no evolution is tried.
            int lifeCost = NightmareUltimateConfig.INSTANCE.GabrielLifeCost.get();
            int soulCost = NightmareUltimateConfig.INSTANCE.GabrielSoulCost.get();

            boolean hasEnoughLife = lifeEssence >= lifeCost;
            boolean hasEnoughSoul = soulEssence >= soulCost;

            boolean evolvedSuccessfully = false;

            // Both counts must reach their costs before TRNHelper.ultimateEvolution is asked to
            // evolve from the list holding only Cadence.
            if (hasEnoughLife && hasEnoughSoul) {
                List<TensuraSkill> requiredSkills = List.of(cadenceSkill);
                if (TRNHelper.ultimateEvolution(player, requiredSkills)) {
                    evolvedSuccessfully = true;
                    player.m_5661_(Component.m_237115_("trnightmare.skill.evolution_success").m_130940_(ChatFormatting.GOLD), false);

                    // Costs are paid only on the server, by passing a negative amount for each
                    // statistic. Math.max picks the smaller deduction: with cost 50 and 60 held,
                    // -50 beats -60, leaving 10. The checks above already ensure the count is at
                    // least the cost.
                    if (player instanceof ServerPlayer serverPlayer) {
                        serverPlayer.m_6278_(
                                Stats.f_12982_.m_12902_(NightmareMobDrops.LIFE_ESSENCE.get()),
                                Math.max(-lifeEssence, -lifeCost)
                        );
                        serverPlayer.m_6278_(
                                Stats.f_12982_.m_12902_(NightmareMobDrops.SOUL_ESSENCE.get()),
                                Math.max(-soulEssence, -soulCost)
                        );
                    }
                } else {
                    player.m_5661_(Component.m_237115_("trnightmare.skill.evolution_failed").m_130940_(ChatFormatting.RED), false);
                }
            }

            // Only a successful evolution removes Cadence, announces the change using both skill
            // names, and records this player as owner, which refuses other players from then on.
            if (evolvedSuccessfully) {
                Skill currentSkill = (Skill) instance.getSkill();
                storage.getSkill(cadenceSkill).ifPresent(storage::forgetSkill);
                player.m_5661_(Component.m_237110_("trnightmare.skill.cadence.obtainment", cadenceSkill.getName(), currentSkill.getName()).m_130940_(ChatFormatting.DARK_PURPLE), false);
                skillOwner = player.m_20148_();
            }
        }
    }

    /**
     * Grants a skill to the teacher, not the learner. A true demon lord teacher gets Envy;
     * otherwise a teacher of one of the seven listed races gets Cessation. Non-player teachers and
     * other races get nothing, and every path returns 0.
     */
    public double onLearnSkill(Player player, LivingEntity teacher) {
        if (!(teacher instanceof Player p)) {
            return 0;
        }

        if (TensuraPlayerCapability.isTrueDemonLord(p)) {
            SkillUtils.learnSkill(p, com.github.manasmods.tensura.registry.skill.UniqueSkills.ENVY.get());
            p.m_5661_(((Component.m_237115_("trnightmare.skill.gained_envy")).m_130940_(ChatFormatting.DARK_PURPLE)), false);
        } else {
            Race playerRace = TensuraPlayerCapability.getRace(p);
            if (playerRace != null) {
                // Each race is resolved from the race registry at call time and compared with
                // equals. A race the registry cannot resolve just fails that comparison.
                if (playerRace.equals(TensuraRaces.RACE_REGISTRY.get().getValue(NightmareRaces.RUIN_DRAGON)) ||
                        playerRace.equals(TensuraRaces.RACE_REGISTRY.get().getValue(NightmareRaces.BURNING_EMPEROR_DRAGON)) ||
                        playerRace.equals(TensuraRaces.RACE_REGISTRY.get().getValue(NightmareRaces.TYRANT_SHADOW_DRAGON)) ||
                        playerRace.equals(TensuraRaces.RACE_REGISTRY.get().getValue(MysticismRaces.DRAGONOID)) ||
                        playerRace.equals(TensuraRaces.RACE_REGISTRY.get().getValue(MysticismRaces.FROSTWROUGHT_LEVIATHAN)) ||
                        playerRace.equals(TensuraRaces.RACE_REGISTRY.get().getValue(MysticismRaces.RIMEBLIGHT_HYDRA)) ||
                        playerRace.equals(TensuraRaces.RACE_REGISTRY.get().getValue(TensuraRaces.DIVINE_DRAGON.getId()))) {

                    SkillUtils.learnSkill(p, UniqueSkills.CESSATION.get());
                    p.m_5661_(((Component.m_237115_("tensura.skill.gained_cessation")).m_130940_(ChatFormatting.AQUA)), false);
                }
            }
        }
        return 0;
    }

    /**
     * Non-players and untoggled instances do nothing. Otherwise each call freezes within radius 15
     * and debuffs targets within 6 blocks.
     */
    public void onTick(LivingEntity entity, ManasSkillInstance instance) {
        if (!(entity instanceof Player player)) return;

        if (!instance.isToggled()) return;

        freezeWaterAround(player, 15);
        applySlownessToEnemies(player, instance, 6);
    }

    @Override
    public ResourceLocation getSkillIcon() {
        return new ResourceLocation("trnightmare", "textures/skill/gabriel.png");
    }

    @Override
    public void onToggleOn(ManasSkillInstance instance, LivingEntity entity) {
        // Delegates to the shared thought acceleration handler with ProvidenceSkill.ACCELERATION.
        // Passing true here and false in onToggleOff means both must keep using the same key.
        ThoughtAccelerationSkill.onToggle(instance, entity, ProvidenceSkill.ACCELERATION, true);
    }

    public void onToggleOff(ManasSkillInstance instance, LivingEntity entity) {
        ThoughtAccelerationSkill.onToggle(instance, entity, ProvidenceSkill.ACCELERATION, false);
    }

    public double learningCost() {
        return 1000.0D;
    }

    public int getMaxMastery() {
        return 1000;
    }

    public int modes() {
        return 5;
    }

    /**
     * Cycles modes 1 to 5 with wraparound: forward from 5 gives 1, backward from 1 gives 5, and
     * mode 3 backward gives 2. Keep this in step with modes() and the switch in onPressed.
     */
    public int nextMode(LivingEntity entity, TensuraSkillInstance instance, boolean backward) {
        if (backward) {
            return instance.getMode() == 1 ? 5 : instance.getMode() - 1;
        }
        return instance.getMode() == 5 ? 1 : instance.getMode() + 1;
    }

    /**
     * Any mode outside 1 to 5 gets an empty component as its name.
     */
    public Component getModeName(int mode) {
        return switch (mode) {
            case 1 -> Component.m_237115_("trnightmare.skill.mode.stasis.flash");
            case 2 -> Component.m_237115_("trnightmare.skill.mode.cadence.white");
            case 3 -> Component.m_237115_("trnightmare.skill.mode.gabirel.white");
            case 4 -> Component.m_237115_("trnightmare.skill.mode.gabirel.counter");
            case 5 -> Component.m_237115_("trnightmare.skill.mode.gabirel.world");
            default -> Component.m_237119_();
        };
    }

    @Override
    public double getObtainingEpCost() {
        return 300000;
    }

    public void onBeingDamaged(ManasSkillInstance instance, LivingAttackEvent event) {
        // Acts only when no earlier handler canceled the attack and the skill is toggled. A source
        // matching the first flag is canceled outright. One matching the second flag is canceled
        // unless it also matches the third.
        if (!event.isCanceled() && instance.isToggled()) {
            if (event.getSource().m_146707_()) {
                event.setCanceled(true);
            } else if (event.getSource().m_19360_() && !event.getSource().m_19387_()) {
                event.setCanceled(true);
            }
        }
    }

    public void onPressed(ManasSkillInstance instance, LivingEntity entity) {
        // The magicule check runs before any mode is chosen; if SkillHelper reports the entity is
        // out, the press does nothing at all.
        if (SkillHelper.outOfMagicule(entity, instance)) return;

        switch (instance.getMode()) {
            case 1 -> flash(instance, entity);
            case 2 -> white(instance, entity);
            case 3 -> whiteout(instance, entity);
            case 4 -> counter(instance, entity);
            case 5 -> {
                // Mode 5 runs only for a server player in a server level. Elsewhere the press has
                // no effect and sets no cooldown.
                if (entity instanceof ServerPlayer serverPlayer && entity.f_19853_ instanceof ServerLevel serverLevel) {
                    world(instance, serverPlayer, serverLevel);
                }
            }
        }
    }


    /**
     * Gives the user TIMESTOP_CORE and every other living entity from DrawCircle, players
     * included, TIMESTOP for 200 at amplifier 1. One mastery point is added per affected entity,
     * so catching 5 entities adds 5 points. The cooldown is 65 if mastered, else 120, even when
     * nothing was caught.
     */
    private void flash(ManasSkillInstance instance, LivingEntity entity) {
        entity.m_7292_(new MobEffectInstance(MysticismMobEffects.TIMESTOP_CORE.get(), 200, 1, false, false, false));
        for (Entity e : DrawCircle(entity, 160, true)) {
            if (e instanceof LivingEntity living && living != entity) {
                living.m_7292_(new MobEffectInstance(MysticismMobEffects.TIMESTOP.get(), 200, 1, false, false, false));

                instance.addMasteryPoint(entity);
            }
        }
        instance.setCoolDown(instance.isMastered(entity) ? 65 : 120);
    }

    private void white(ManasSkillInstance instance, LivingEntity entity) {
        // A miss warns players and sets a short cooldown of 10 if mastered, else 20, with no
        // mastery gained.
        LivingEntity target = SkillHelper.getTargetingEntity(LivingEntity.class, entity, 40, 0.2, false, true);
        if (target == null) {
            if (entity instanceof Player player) {
                player.m_5661_(Component.m_237115_("trnightmare.targeting.not_targeted").m_130940_(ChatFormatting.RED), false);
            }
            instance.setCoolDown(instance.isMastered(entity) ? 10 : 20);
            return;
        }
        // A target that fails either check gets no effect, no cooldown and no mastery. Otherwise
        // target and user each get a 60-long effect: TIMESTOP for the target, TIMESTOP_CORE for
        // the user.
        if (!target.m_7307_(entity) && target.m_6084_()) {
            target.m_7292_(new MobEffectInstance(MysticismMobEffects.TIMESTOP.get(), 60, 1, false, false, false));
            entity.m_7292_(new MobEffectInstance(MysticismMobEffects.TIMESTOP_CORE.get(), 60, 1, false, false, false));

            instance.setCoolDown(instance.isMastered(entity) ? 25 : 40);
            instance.addMasteryPoint(entity);

            if (entity instanceof Player player && player.f_19853_.f_46443_) {
                player.m_5661_(Component.m_237110_(
                        "trnightmare.skill.timelock.single_target",
                        target.m_7755_()
                ), true);
            }
        }
    }

    private void whiteout(ManasSkillInstance instance, LivingEntity entity) {
        // Mastery and the 2500 cooldown apply on every press, but the 2400-long effects are
        // applied only while the TIME_STOP game rule is on.
        instance.addMasteryPoint(entity);

        if (entity.f_19853_.m_46469_().m_46207_(TRNightmareGamerules.TIME_STOP)) {
            entity.m_7292_(new MobEffectInstance(MysticismMobEffects.TIMESTOP_CORE.get(), 2400, 1, true, true, true));
            // This uses NightmareHelper.DrawCircle with false, not the private DrawCircle below
            // that flash uses.
            for (Entity e : NightmareHelper.DrawCircle(entity, 160, false)) {
                if (e instanceof LivingEntity living && living != entity) {
                    living.m_7292_(new MobEffectInstance(MysticismMobEffects.TIMESTOP.get(), 2400, 1, true, true, true));
                }
            }
        }
        instance.setCoolDown(2500);
    }

    private void counter(ManasSkillInstance instance, LivingEntity entity) {
        // Marks CounterActive in the instance tag and adds -1000 to attack speed and attack damage
        // under COUNTERING. A named timer undoes all of this later.
        entity.m_9236_().m_6263_(null, entity.m_20185_(), entity.m_20186_(), entity.m_20189_(), SoundEvents.f_12317_, SoundSource.PLAYERS, 0.5F, 0.5F);

        TimerUtils.Timer timer = TimerUtils.getOrCreateTimer("Gabriel");
        CompoundTag tag = instance.getOrCreateTag();
        tag.m_128379_("CounterActive", true);

        AttributeInstance atkSpeed = entity.m_21051_(Attributes.f_22283_);
        AttributeModifier atkSpeedMod = new AttributeModifier(COUNTERING, "Countering", -1000, AttributeModifier.Operation.ADDITION);
        // The hasModifier guard stops a second press within the window from adding the same UUID
        // twice. This matters because the cooldown of 20 is shorter than the 60 window.
        if (atkSpeed != null && !atkSpeed.m_22109_(atkSpeedMod)) {
            atkSpeed.m_22118_(atkSpeedMod);
        }

        AttributeInstance atkDamage = entity.m_21051_(Attributes.f_22281_);
        AttributeModifier atkDamageMod = new AttributeModifier(COUNTERING, "Countering", -1000, AttributeModifier.Operation.ADDITION);
        if (atkDamage != null && !atkDamage.m_22109_(atkDamageMod)) {
            atkDamage.m_22118_(atkDamageMod);
        }

        // The callback captures this press's tag and attribute instances. It clears the flag,
        // removes both modifiers by UUID, then stops and resets the timer so it can start again.
        timer.start(60, () -> {
            tag.m_128379_("CounterActive", false);
            if (atkSpeed != null) atkSpeed.m_22120_(COUNTERING);
            if (atkDamage != null) atkDamage.m_22120_(COUNTERING);
            timer.stop();
            timer.reset();
        });
        instance.setCoolDown(20);
        instance.addMasteryPoint(entity);
    }

    private void world(ManasSkillInstance instance, LivingEntity entity, ServerLevel serverLevel) {
        // An unmastered instance returns before any message or cooldown. Without full possession
        // of Cessation, a player gets only a red message.
        if (!instance.isMastered(entity)) return;

        if (entity instanceof ServerPlayer serverPlayer) {
            boolean hasCreatorSkill = SkillUtils.fullyHasSkill(serverPlayer, UniqueSkills.CESSATION.get());
            if (!hasCreatorSkill) {
                serverPlayer.m_5661_(
                        Component.m_237115_("trnightmare.skill.cess_required")
                                .m_6270_(Style.f_131099_.m_131140_(ChatFormatting.RED)),
                        false
                );
                return;
            }

            if (entity.f_19853_.f_46443_) {
                return;
            }

            // Targets are gathered once, in the bounding box grown by 50 on each side. The timer
            // callback reuses this same list, so entities that arrive later are skipped and ones
            // that have left are still affected.
            List<LivingEntity> targets = entity.f_19853_.m_6443_(
                    LivingEntity.class,
                    entity.m_20191_().m_82400_(50),
                    candidate -> candidate != entity
                            && candidate.m_6084_()
                            && !candidate.m_7307_(entity)
            );

            for (LivingEntity target : targets) {
                // Chill is applied for 200 at amplifier 3. The delayed callback reads this
                // amplifier back to pick the time-stop length.
                target.m_7292_(new MobEffectInstance(TensuraMobEffects.CHILL.get(), 200, 3, false, false));
            }

            entity.f_19853_.m_5594_(
                    null,
                    entity.m_20183_(),
                    SoundEvents.f_12474_,
                    SoundSource.AMBIENT,
                    2.0f,
                    1.0f
            );

            // Spawns 200 particles scattered around the user. For example, a random value of 0.9
            // shifts x by (0.9 - 0.5) * 50 = 20 blocks, and y gains the random value times 5.
            for (int i = 0; i < 200; i++) {
                double offsetX = entity.m_20185_() + (entity.m_217043_().m_188500_() - 0.5) * 50;
                double offsetY = entity.m_20186_() + entity.m_217043_().m_188500_() * 5;
                double offsetZ = entity.m_20189_() + (entity.m_217043_().m_188500_() - 0.5) * 50;
                serverLevel.m_8767_(
                        ParticleTypes.f_175821_,
                        offsetX, offsetY, offsetZ,
                        1,
                        0, 0, 0, 0
                );
            }

            instance.setCoolDown(instance.isMastered(entity) ? 200 : 300);
            TimerUtils.Timer timer = TimerUtils.getOrCreateTimer("EternalWorld");
            // After 200, each stored target gets TIMESTOP at amplifier 0: 8400 if it still has
            // Chill at amplifier 3 or more, else 2400. A target whose chill is gone gets the
            // shorter 2400.
            timer.start(200, () -> {
                for (LivingEntity target : targets) {
                    MobEffectInstance chill = target.m_21124_(TensuraMobEffects.CHILL.get());
                    int duration = (chill != null && chill.m_19564_() >= 3) ? 8400 : 2400;
                    target.m_7292_(new MobEffectInstance(MysticismMobEffects.TIMESTOP.get(), duration, 0, false, false, true));
                }

                timer.stop();
                timer.reset();
            });
        }
    }

    /**
     * Selects from a cube, not a circle: the center's block box grown by radius on every axis, so
     * radius 160 spans 321 blocks per side. The center, entities failing the m_6084_ check, and
     * players (unless includePlayers is set) are left out.
     */
    private Entity[] DrawCircle(LivingEntity center, double radius, boolean includePlayers) {
        Level level = center.m_9236_();
        AABB area = new AABB(center.m_20183_()).m_82400_(radius);
        List<Entity> entities = level.m_6249_((Entity) null, area, e -> e != center && e.m_6084_() && (includePlayers || !(e instanceof Player)));
        return entities.toArray(new Entity[0]);
    }

    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity entity) {
        return true;
    }

    @NotNull
    public List<MobEffect> getImmuneEffects(ManasSkillInstance instance, LivingEntity entity) {
        List<MobEffect> list = new java.util.ArrayList();
        if (!instance.isToggled()) {
            return list;
        } else {
            list.addAll(AbnormalConditionNullification.getAbnormalEffects());
            list.add((MobEffect) TensuraMobEffects.INFINITE_IMPRISONMENT.get());
            list.add((MobEffect) TensuraMobEffects.MAGIC_INTERFERENCE.get());
            list.add((MobEffect) TensuraMobEffects.MAGICULE_POISON.get());
            list.add((MobEffect) TensuraMobEffects.SPATIAL_BLOCKADE.get());
            list.add((MobEffect) TensuraMobEffects.ENERGY_BLOCKADE.get());
            list.add((MobEffect) MysticismMobEffects.TIMESTOP.get());
            return list;
        }
    }

    /**
     * Scans the (2r+1) by (2r+1) layer one block below the player's feet. With radius 15 that is
     * 31 x 31 = 961 positions per call, skipped entirely when the player fails the m_20096_ check.
     */
    private void freezeWaterAround(Player player, int radius) {
        BlockPos center = player.m_20183_();
        Level level = player.f_19853_;

        if (!player.m_20096_()) return;

        BlockPos.MutableBlockPos mutablePos = new BlockPos.MutableBlockPos();

        for (int dx = -radius; dx <= radius; dx++) {
            for (int dz = -radius; dz <= radius; dz++) {
                mutablePos.m_122178_(center.m_123341_() + dx, center.m_123342_() - 1, center.m_123343_() + dz);
                BlockState state = level.m_8055_(mutablePos);

                // A matching block is replaced only if the block above it passes the m_60795_
                // check. Each replacement schedules a block tick after a random delay between 60
                // and 120, taken from the player's random source.
                if (state.m_60734_() == Blocks.f_49990_ && level.m_8055_(mutablePos.m_7494_()).m_60795_()) {
                    level.m_46597_(mutablePos, Blocks.f_50449_.m_49966_());
                    level.m_186460_(mutablePos, Blocks.f_50449_, Mth.m_216271_(player.m_217043_(), 60, 120));
                }
            }
        }
    }

    /**
     * Each effect is reapplied only when it is missing, below amplifier 1, or has under 20 left. A
     * target with a longer or stronger effect keeps it, while Slowness with 19 left is refreshed
     * to 40. Run from onTick, this keeps the effects going without restarting them every call.
     */
    private void applySlownessToEnemies(Player source, ManasSkillInstance instance, double radius) {
        Level level = source.f_19853_;
        AABB area = source.m_20191_().m_82400_(radius);

        List<LivingEntity> targets = level.m_6443_(
                LivingEntity.class,
                area,
                candidate -> candidate != source && candidate.m_6084_() && !candidate.m_7307_(source)
        );

        for (LivingEntity target : targets) {
            MobEffectInstance currentSlowness = target.m_21124_(MobEffects.f_19597_);
            MobEffectInstance currentSlowHeal = target.m_21124_(NightmareMobEffects.SLOWHEAL.get());
            MobEffectInstance currentEnergyBlockade = target.m_21124_(TensuraMobEffects.ENERGY_BLOCKADE.get());
            MobEffectInstance currentSpatialBlockade = target.m_21124_(TensuraMobEffects.SPATIAL_BLOCKADE.get());

            if (currentSlowness == null || currentSlowness.m_19564_() < 1 || currentSlowness.m_19557_() < 20) {
                target.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 40, 1, false, false, true));
            }
            if (currentSlowHeal == null || currentSlowHeal.m_19564_() < 1 || currentSlowHeal.m_19557_() < 20) {
                target.m_7292_(new MobEffectInstance(NightmareMobEffects.SLOWHEAL.get(), 60, 0, false, false, true));
            }
            if (currentEnergyBlockade == null || currentEnergyBlockade.m_19564_() < 1 || currentEnergyBlockade.m_19557_() < 20) {
                target.m_7292_(new MobEffectInstance(TensuraMobEffects.ENERGY_BLOCKADE.get(), 40, 1, false, false, true));
            }
            if (currentSpatialBlockade == null || currentSpatialBlockade.m_19564_() < 1 || currentSpatialBlockade.m_19557_() < 20) {
                target.m_7292_(new MobEffectInstance(TensuraMobEffects.SPATIAL_BLOCKADE.get(), 40, 1, false, false, true));
            }
        }
    }

    public void onDamageEntity(ManasSkillInstance instance, LivingEntity living, LivingHurtEvent e, LivingEntity attacker) {
        // When toggled and the source is wind, cold, spiritual, spatial or water damage, the
        // amount is multiplied by 10 if mastered, else 8. For example, 5 damage becomes 50 or 40.
        if (instance.isToggled() && (DamageSourceHelper.isWindDamage(e.getSource()) ||
                DamageSourceHelper.isCold(e.getSource()) ||
                DamageSourceHelper.isSpiritual(e.getSource()) ||
                DamageSourceHelper.isSpatialDamage(e.getSource()) ||
                DamageSourceHelper.isWaterDamage(e.getSource()))) {
            float multiplier = instance.isMastered(living) ? 10.0F : 8.0F;
            e.setAmount(e.getAmount() * multiplier);
            // If isInSlot(attacker) holds, the hurt entity gets MAMMON_FLARE for 160 at amplifier
            // 8, with a sound. A player attacker must still have magicules and goes through
            // addEffectWithSource. A non-player applies the effect directly with itself as source.
            if (isInSlot(attacker)) {
                LivingEntity target = e.getEntity();
                if (attacker instanceof Player player) {
                    if (!SkillHelper.outOfMagicule(player, instance)) {
                        SkillHelper.addEffectWithSource(target, player, NightmareMobEffects.MAMMON_FLARE.get(), 160, 8);
                        target.m_9236_().m_5594_((Player) null, target.m_20183_(), SoundEvents.f_11878_, SoundSource.AMBIENT, 6.5f, 1);
                    }
                } else {
                    target.m_147207_(new MobEffectInstance(NightmareMobEffects.MAMMON_FLARE.get(), 160, 8, false, false), attacker);
                    target.m_9236_().m_5594_((Player) null, target.m_20183_(), SoundEvents.f_11878_, SoundSource.AMBIENT, 6.5f, 1);
                }
            }
        }
    }

}
