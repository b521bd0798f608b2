/*
 * Defines an ultimate skill that evolves from a mastered Lunatic skill and then works with the
 * Insanity effect on its holder and nearby creatures. Learning runs through onLearnSkill, which
 * enforces a single owner per world, checks three essence counters against configured costs, and
 * on a successful evolution removes Lunatic and records the claim. Once owned, onTick passively
 * spreads insanity while toggled, onHeld drives mode 1, and onPressed dispatches modes 2 to 4. All
 * insanity reads and writes go through getInsanity, setInsanity and addInsanity, which treat the
 * effect's amplifier plus one as the stack count and cap it at MAX_INSANITY.
 */
package com.github.ixrotro.trnightmare.main.ultimates;

import com.github.ixrotro.trnightmare.config.NightmareUltimateConfig;
import com.github.ixrotro.trnightmare.race.progression.RacialUniqueClaims;
import com.github.ixrotro.trnightmare.registry.main.NightmareMobDrops;
import com.github.ixrotro.trnightmare.registry.main.NightmareMobEffects;
import com.github.ixrotro.trnightmare.registry.main.UniqueSkills;
import com.github.ixrotro.trnightmare.util.TRNHelper;
import com.github.ixrotro.trnightmare.world.TRNightmareGamerules;
import com.github.manasmods.manascore.api.skills.ManasSkill;
import com.github.manasmods.manascore.api.skills.ManasSkillInstance;
import com.github.manasmods.manascore.api.skills.SkillAPI;
import com.github.manasmods.manascore.api.skills.capability.SkillStorage;
import com.github.manasmods.manascore.api.skills.event.UnlockSkillEvent;
import com.github.manasmods.tensura.ability.SkillUtils;
import com.github.manasmods.tensura.ability.TensuraSkill;
import com.github.manasmods.tensura.ability.TensuraSkillInstance;
import com.github.manasmods.tensura.ability.skill.Skill;
import com.github.manasmods.tensura.capability.ep.ITensuraEPCapability;
import com.github.manasmods.tensura.capability.ep.TensuraEPCapability;
import com.github.manasmods.tensura.capability.race.ITensuraPlayerCapability;
import com.github.manasmods.tensura.capability.race.TensuraPlayerCapability;
import com.github.manasmods.tensura.registry.effects.TensuraMobEffects;
import com.github.manasmods.tensura.registry.entity.TensuraEntityTypes;

import java.util.List;
import java.util.concurrent.ThreadLocalRandom;

import net.minecraft.ChatFormatting;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.stats.Stats;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.player.Player;

import org.jetbrains.annotations.NotNull;

/**
 * Mode numbers run from 1 to 4; mode 1 is used while the key is held and modes 2 to 4 fire once
 * when it is pressed.
 */
public class BacchusSkill extends Skill {
    /**
     * Upper bound applied by setInsanity, so any write through the helpers ends at 15 stacks or
     * fewer, stored as amplifier 14.
     */
    private static final int MAX_INSANITY = 15;

    public BacchusSkill() {
        super(SkillType.ULTIMATE);
    }

    @Override
    public double getObtainingEpCost() {
        // Works out to 850,000, the same amount refunded as base magicule when another player
        // already holds the claim.
        return 85.0 * 10000.0;
    }

    public int getMaxMastery() {
        return 3000;
    }

    /**
     * The ep argument is never read: the check passes only when the world's ULTIMATED_SKILLS rule
     * is on and the player has Lunatic mastered; if Lunatic is absent, orElse yields false.
     */
    public boolean meetEPRequirement(Player player, double ep) {
        if (!player.m_9236_().m_46469_().m_46207_(TRNightmareGamerules.ULTIMATED_SKILLS)) {
            return false;
        }
        SkillStorage storage = SkillAPI.getSkillsFrom(player);
        ManasSkill lunatic = SkillAPI.getSkillRegistry().getValue(UniqueSkills.LUNATIC.getId());
        return storage.getSkill(lunatic).map(inst -> inst.isMastered(player)).orElse(false);
    }

    @Override
    public void onLearnSkill(ManasSkillInstance instance, @NotNull LivingEntity entity, @NotNull UnlockSkillEvent event) {
        // Negative mastery, temporary copies and non-player learners are ignored before any
        // ownership or cost check runs.
        if (instance.getMastery() < 0 || instance.isTemporarySkill() || !(entity instanceof Player player)) return;
        SkillStorage storage = SkillAPI.getSkillsFrom(player);
        Skill lunaticSkill = (Skill) UniqueSkills.LUNATIC.get();
        // The owner is claimed in the world's saved data. Once a different player owns it, any
        // other learner loses Lunatic and this skill and gains 85 × 10000 = 850,000 base
        // magicule, the same figure as getObtainingEpCost.
        if (player.m_20194_() != null && RacialUniqueClaims.get(player.m_20194_()).heldByOther(instance.getSkillId(), player.m_20148_())) {
            storage.getSkill((Skill) UniqueSkills.LUNATIC.get()).ifPresent(storage::forgetSkill);
            storage.forgetSkill(instance);
            TensuraPlayerCapability.getFrom(player).ifPresent(capability -> {
                ITensuraPlayerCapability capability1 = (ITensuraPlayerCapability) capability;
                capability1.setBaseMagicule(capability1.getBaseMagicule() + 85.0 * 10000.0, player);
                TensuraPlayerCapability.sync(player);
                TensuraEPCapability.updateEP(player);
            });
            player.m_5661_(Component.m_237115_("trnightmare.skill.learn_failed").m_130940_(ChatFormatting.RED), false);
            return;
        }
        // Without a mastered Lunatic the method returns here, so no essence is read or spent and
        // nothing is claimed.
        if (!SkillUtils.isSkillMastered(player, lunaticSkill)) {
            return;
        }
        int soulEssence = 0, elderEssence = 0, lifeEssence = 0;
        // Counters come from the server-side stats on a ServerPlayer and from the client-side
        // stats on a LocalPlayer; any other Player subtype keeps all three at 0.
        if (player instanceof ServerPlayer serverPlayer) {
            soulEssence = serverPlayer.m_8951_().m_13015_(Stats.f_12982_.m_12902_(NightmareMobDrops.SOUL_ESSENCE.get()));
            elderEssence = serverPlayer.m_8951_().m_13015_(Stats.f_12982_.m_12902_(NightmareMobDrops.ELDER_ESSENCE.get()));
            lifeEssence = serverPlayer.m_8951_().m_13015_(Stats.f_12982_.m_12902_(NightmareMobDrops.LIFE_ESSENCE.get()));
        } else if (player instanceof LocalPlayer localPlayer) {
            soulEssence = localPlayer.m_108630_().m_13015_(Stats.f_12982_.m_12902_(NightmareMobDrops.SOUL_ESSENCE.get()));
            elderEssence = localPlayer.m_108630_().m_13015_(Stats.f_12982_.m_12902_(NightmareMobDrops.ELDER_ESSENCE.get()));
            lifeEssence = localPlayer.m_108630_().m_13015_(Stats.f_12982_.m_12902_(NightmareMobDrops.LIFE_ESSENCE.get()));
        }
        // Costs are read from config on every learn attempt, so changes to config take effect
        // without restarting.
        int soulCost = NightmareUltimateConfig.INSTANCE.BacchusSoulCost.get();
        int elderCost = NightmareUltimateConfig.INSTANCE.BacchusElderCost.get();
        int lifeCost = NightmareUltimateConfig.INSTANCE.BacchusLifeCost.get();
        boolean hasEnoughSoul = soulEssence >= soulCost;
        boolean hasEnoughElder = elderEssence >= elderCost;
        boolean hasEnoughLife = lifeEssence >= lifeCost;
        boolean evolvedSuccessfully = false;
        // All three counts must reach their cost; for example, soul 12 against cost 10 passes, but
        // elder 4 against cost 5 blocks the evolution, and no message is sent.
        if (hasEnoughSoul && hasEnoughElder && hasEnoughLife) {
            List<TensuraSkill> requiredSkills = List.of(lunaticSkill);
            // ultimateEvolution receives Lunatic as the only required skill; a false result sends
            // the failure message and leaves the essence counters untouched.
            if (TRNHelper.ultimateEvolution(player, requiredSkills)) {
                evolvedSuccessfully = true;
                player.m_5661_(Component.m_237115_("trnightmare.skill.evolution_success").m_130940_(ChatFormatting.DARK_PURPLE), false);
                if (player instanceof ServerPlayer serverPlayer) {
                    // Essence is only deducted on the server. Because the count is already at
                    // least the cost here, Math.max picks -cost: with soul 12 and cost 10 it
                    // passes -10, leaving 2.
                    serverPlayer.m_6278_(Stats.f_12982_.m_12902_(NightmareMobDrops.SOUL_ESSENCE.get()), Math.max(-soulEssence, -soulCost));
                    serverPlayer.m_6278_(Stats.f_12982_.m_12902_(NightmareMobDrops.ELDER_ESSENCE.get()), Math.max(-elderEssence, -elderCost));
                    serverPlayer.m_6278_(Stats.f_12982_.m_12902_(NightmareMobDrops.LIFE_ESSENCE.get()), Math.max(-lifeEssence, -lifeCost));
                }
            } else {
                player.m_5661_(Component.m_237115_("trnightmare.skill.evolution_failed").m_130940_(ChatFormatting.RED), false);
            }
        }
        if (evolvedSuccessfully) {
            Skill currentSkill = (Skill) instance.getSkill();
            // Lunatic is removed only after a successful evolution, so a failed attempt keeps the
            // prerequisite skill.
            storage.getSkill((Skill) UniqueSkills.LUNATIC.get()).ifPresent(storage::forgetSkill);
            player.m_5661_(Component.m_237110_("trnightmare.skill.bacchus.obtainment", new Object[]{lunaticSkill.getName(), currentSkill.getName()}).m_130940_(ChatFormatting.DARK_PURPLE), false);
            // The claim is written only on the server, and this is the step that later makes
            // heldByOther reject other learners.
            if (player instanceof ServerPlayer serverPlayer) RacialUniqueClaims.get(serverPlayer.m_20194_()).claim(instance.getSkillId(), serverPlayer);
        }
    }

    @Override
    public ResourceLocation getSkillIcon() {
        return new ResourceLocation("trnightmare", "textures/skill/bacchus.png");
    }

    public int modes() {
        return 4; // 1. Psychosis, 2. Drunken Existence, 3. True Delusions, 4. Intoxicated Rage
    }

    public Component getModeName(int mode) {
        return switch (mode) {
            case 1 -> Component.m_237115_("trnightmare.skill.mode.bacchus.psychosis");
            case 2 -> Component.m_237115_("trnightmare.skill.mode.bacchus.drunken");
            case 3 -> Component.m_237115_("trnightmare.skill.mode.bacchus.delusions");
            case 4 -> Component.m_237115_("trnightmare.skill.mode.bacchus.rage");
            default -> Component.m_237119_();
        };
    }

    public int nextMode(LivingEntity entity, TensuraSkillInstance instance, boolean reverse) {
        if (reverse) {
            // Wraps around in both directions: reverse from 1 gives 4, forward from 4 gives 1,
            // otherwise the mode steps by one.
            return instance.getMode() == 1 ? 4 : instance.getMode() - 1;
        } else {
            return instance.getMode() == 4 ? 1 : instance.getMode() + 1;
        }
    }

    @Override
    public void onTick(ManasSkillInstance instance, LivingEntity entity) {
        // Only players get the passive effect, and only while the skill is toggled on.
        if (!(entity instanceof Player player)) return;
        if (!instance.isToggled()) return;

        // Insanity level 10 if mastered, otherwise 5
        int amplifier = instance.isMastered(entity) ? 10 : 5;

        // Apply insanity effect to self
        TensuraMobEffects.INSANITY.get();
        // A 200-tick duration reapplied every tick keeps the effect active for as long as the
        // skill stays toggled.
        entity.m_7292_(new MobEffectInstance(TensuraMobEffects.INSANITY.get(), 200, amplifier - 1, false, false, true));

        // Raise insanity of nearby non-player entities that have less than the player
        player.f_19853_.m_6443_(LivingEntity.class, player.m_20191_().m_82400_(15), e -> e != player && e.m_6084_() && !(e instanceof Player))
                .forEach(target -> {
                    int playerInsanity = getInsanity(player);
                    int targetInsanity = getInsanity(target);
                    // A creature below the player's level gains one stack per tick until it
                    // matches; for example, with the player at 10 and a target at 3, it reaches 10
                    // after seven ticks.
                    if (playerInsanity > targetInsanity) {
                        addInsanity(target, 1);
                    }
                });
    }

    public void onHeld(ManasSkillInstance instance, Player player, int heldTicks) {
        // Only mode 1 acts while held, and only when the holder already has insanity.
        if (instance.getMode() != 1) return;
        if (getInsanity(player) <= 0) return;

        // This query has no player filter, so other players in range are also affected.
        List<LivingEntity> targets = player.f_19853_.m_6443_(LivingEntity.class, player.m_20191_().m_82400_(15), e -> e != player && e.m_6084_());

        // Calculate 2/3 of player's insanity, rounded up
        int insanityToApply = (int) Math.ceil((double) getInsanity(player) * 2 / 3);

        for (LivingEntity target : targets) {
            // Added on every held tick, so a target's stacks climb quickly until setInsanity caps
            // them at 15.
            addInsanity(target, insanityToApply);

            // Damage spiritual health every second
            if (heldTicks % 20 == 0) {
                // Uses the target's level after this tick's increase, for example 5 stacks drains
                // 500 spiritual health; the value is lowered directly, with no floor at zero.
                double damage = getInsanity(target) * 100.0; // 100 HP per insanity level
                TensuraEPCapability.getFrom(target).ifPresent(capability -> {
                    ITensuraEPCapability capability1 = (ITensuraEPCapability) capability;
                    capability1.setSpiritualHealth(capability1.getSpiritualHealth() - damage);
                });
            }
        }
    }

    public void onPressed(ManasSkillInstance instance, LivingEntity entity) {
        if (!(entity instanceof Player player)) return;
        int mode = instance.getMode();
        int insanity = getInsanity(player);

        // The insanity check covers all pressed modes; mode 1 and unknown modes fall through the
        // switch and do nothing.
        if (insanity <= 0) return; // Pressed modes require insanity

        switch (mode) {
            case 2 -> triggerDrunkenExistence(player);
            case 3 -> triggerTrueDelusions(instance, player);
            case 4 -> triggerIntoxicatedRage(player);
        }
    }

    private void triggerDrunkenExistence(Player player) {
        // Takes the first living entity the 15-block query returns, which is not necessarily the
        // nearest one.
        LivingEntity target = getTarget(player, 15.0);
        if (target == null) return;
        // The effect is built with the default amplifier, so it gives the target a single stack
        // for 72000 ticks.
        target.m_7292_(new MobEffectInstance(TensuraMobEffects.INSANITY.get(), 72000));
        // Integer division halves the caster's stacks, rounding down: 5 becomes 2, and 1 becomes
        // 0, which removes the effect.
        setInsanity(player, getInsanity(player) / 2);
        player.m_5661_(Component.m_237110_("trnightmare.skill.bacchus.drunken", target.m_7755_()), true);
    }

    private void triggerTrueDelusions(ManasSkillInstance instance, Player player) {
        int insanity = getInsanity(player);
        // Below 5 stacks the press does nothing at all: no spawns, no insanity gain and no
        // cooldown.
        if (insanity < 5) return; // Requires at least 5 stacks

        int count = 3 + player.m_217043_().m_188503_(3); // Spawns 3-5 delusions
        for (int i = 0; i < count; i++) {
            EntityType<?> type = getRandomMob();
            Mob mob = (Mob) type.m_20615_(player.f_19853_);
            if (mob != null) {
                // Each offset is (random - 0.5) * 6, which places mobs up to 3 blocks from the
                // player on X and Z, at the player's own height.
                mob.m_6034_(player.m_20185_() + (Math.random() - 0.5) * 6, player.m_20186_(), player.m_20189_() + (Math.random() - 0.5) * 6);
                mob.m_21530_();
                // At priority 1 the spawned mob targets any living entity whose UUID differs from
                // the caster's, so it attacks everything but the summoner.
                mob.f_21345_.m_25352_(1, new NearestAttackableTargetGoal<>(mob, LivingEntity.class, 10, true, false,
                        e -> !e.m_20148_().equals(player.m_20148_())));
                player.f_19853_.m_7967_(mob);
            }
        }

        // Gain 5 insanity and go on cooldown
        setInsanity(player, insanity + 5);
        instance.setCoolDown(55);
    }

    private void triggerIntoxicatedRage(Player player) {
        // Lasts 300 ticks and is applied again on each press; it is not gated by any cooldown in
        // this method.
        player.m_7292_(new MobEffectInstance(NightmareMobEffects.BACCHUS_RAGE.get(), 300));

        // Each rage press raises the caster's own insanity by 2, capped at 15.
        addInsanity(player, 2);

        player.m_5661_(Component.m_237115_("trnightmare.skill.bacchus.rage_trigger"), true);
    }

    // --- Helper Methods ---

    private LivingEntity getTarget(Player player, double range) {
        // Returns null when nothing alive besides the player is inside the inflated box; callers
        // must handle that.
        return player.f_19853_.m_6443_(LivingEntity.class, player.m_20191_().m_82400_(range), e -> e != player && e.m_6084_()).stream().findFirst().orElse(null);
    }

    /**
     * Picks uniformly from a fixed mix of vanilla and library mob types; the list is rebuilt on
     * every call.
     */
    private EntityType<?> getRandomMob() {
        List<EntityType<?>> list = List.of(
                EntityType.f_20501_, EntityType.f_20479_, EntityType.f_20458_, EntityType.f_20526_, EntityType.f_20566_, EntityType.f_20497_,
                TensuraEntityTypes.SISSIE.get(), TensuraEntityTypes.FALMUTH_KNIGHT.get(), TensuraEntityTypes.FOLGEN.get(), TensuraEntityTypes.HINATA_SAKAGUCHI.get(),
                TensuraEntityTypes.KIRARA_MIZUTANI.get(), TensuraEntityTypes.KYOYA_TACHIBANA.get(), TensuraEntityTypes.MAI_FURUKI.get(), TensuraEntityTypes.MARK_LAUREN.get(),
                TensuraEntityTypes.SHINJI_TANIMURA.get(), TensuraEntityTypes.SHIN_RYUSEI.get(), TensuraEntityTypes.SHIZU.get(), TensuraEntityTypes.SHOGO_TAGUCHI.get(),
                TensuraEntityTypes.AKASH.get(), TensuraEntityTypes.AQUA_FROG.get(), TensuraEntityTypes.ARMOURSAURUS.get(), TensuraEntityTypes.ARMY_WASP.get(),
                TensuraEntityTypes.BARGHEST.get(), TensuraEntityTypes.BEAST_GNOME.get(), TensuraEntityTypes.BLACK_SPIDER.get(), TensuraEntityTypes.BLADE_TIGER.get(),
                TensuraEntityTypes.BULLDEER.get(), TensuraEntityTypes.CHARYBDIS.get(), TensuraEntityTypes.DIREWOLF.get(), TensuraEntityTypes.DRAGON_PEACOCK.get(),
                TensuraEntityTypes.ELEMENTAL_COLOSSUS.get(), TensuraEntityTypes.FEATHERED_SERPENT.get(), TensuraEntityTypes.GIANT_ANT.get(), TensuraEntityTypes.GIANT_BAT.get(),
                TensuraEntityTypes.GIANT_BEAR.get(), TensuraEntityTypes.GIANT_COD.get(), TensuraEntityTypes.GIANT_SALMON.get(), TensuraEntityTypes.GOBLIN.get(),
                TensuraEntityTypes.HELL_CATERPILLAR.get(), TensuraEntityTypes.HELL_MOTH.get(), TensuraEntityTypes.HOLY_COW.get(), TensuraEntityTypes.HORNED_RABBIT.get(),
                TensuraEntityTypes.HOUND_DOG.get(), TensuraEntityTypes.HOVER_LIZARD.get(), TensuraEntityTypes.HORNED_BEAR.get(), TensuraEntityTypes.IFRIT.get(),
                TensuraEntityTypes.KNIGHT_SPIDER.get(), TensuraEntityTypes.LANDFISH.get(), TensuraEntityTypes.LEECH_LIZARD.get(), TensuraEntityTypes.LIZARDMAN.get(),
                TensuraEntityTypes.MEGALODON.get(), TensuraEntityTypes.ONE_EYED_OWL.get(), TensuraEntityTypes.ORC.get(), TensuraEntityTypes.ORC_DISASTER.get(),
                TensuraEntityTypes.ORC_LORD.get(), TensuraEntityTypes.SALAMANDER.get(), TensuraEntityTypes.SLIME.get(), TensuraEntityTypes.SPEAR_TORO.get(),
                TensuraEntityTypes.SUPERMASSIVE_SLIME.get(), TensuraEntityTypes.METAL_SLIME.get(), TensuraEntityTypes.SYLPHIDE.get(), TensuraEntityTypes.UNDINE.get(),
                TensuraEntityTypes.UNICORN.get(), TensuraEntityTypes.WAR_GNOME.get(), TensuraEntityTypes.WINGED_CAT.get()
        );
        return list.get(ThreadLocalRandom.current().nextInt(list.size()));
    }

    private int getInsanity(LivingEntity entity) {
        MobEffectInstance effect = entity.m_21124_(TensuraMobEffects.INSANITY.get());
        // Stacks are amplifier plus one, so no effect reads as 0 and amplifier 0 reads as 1.
        return effect != null ? effect.m_19564_() + 1 : 0;
    }

    private void setInsanity(LivingEntity entity, int amount) {
        // Only the top end is capped here; zero or negative amounts remove the effect rather than
        // storing a negative amplifier.
        int level = Math.min(amount, MAX_INSANITY);
        if (level <= 0) {
            entity.m_21195_(TensuraMobEffects.INSANITY.get());
        } else {
            // The old effect is removed before the new one is added, so the level can go down as
            // well as up; for example, 15 set to 7 ends at amplifier 6.
            entity.m_21195_(TensuraMobEffects.INSANITY.get());
            // This write replaces any shorter duration, such as the 200-tick one from onTick, with
            // 72000 ticks.
            entity.m_7292_(new MobEffectInstance(TensuraMobEffects.INSANITY.get(), 72000, level - 1, true, true));
        }
    }

    private void addInsanity(LivingEntity entity, int amount) {
        // Read, add, then write through setInsanity, so the cap and the removal at zero also apply
        // to increments.
        setInsanity(entity, getInsanity(entity) + amount);
    }
}
