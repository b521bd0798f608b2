/*
 * Defines an ultimate skill obtained from a mastered Inversion skill, with a toggled barrier and
 * three pressed modes. On unlock, onLearnSkill lets one player compile it: that player's UUID is
 * kept in a static owner field shared by every instance. A compile spends configured amounts of
 * two per-item statistics and removes Inversion, while any other player instead loses Inversion
 * and gains magicules. Toggling adds or removes a barrier attribute modifier under a fixed UUID,
 * and onPressed dispatches mode 1–3. Loop Seal writes a center and an expiry into the target's
 * persistent data and registers it with LoopSealHandler, and handleLoopSeal reads that data back
 * to hold the target in place.
 */
package com.github.ixrotro.trnightmare.main.ultimates;

import com.github.ixrotro.trnightmare.config.NightmareUltimateConfig;
import com.github.ixrotro.trnightmare.handler.LoopSealHandler;
import com.github.ixrotro.trnightmare.registry.main.NightmareMobDrops;
import com.github.ixrotro.trnightmare.registry.main.UltimateSkills;
import com.github.ixrotro.trnightmare.registry.main.UniqueSkills;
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
import com.github.manasmods.tensura.capability.ep.ITensuraEPCapability;
import com.github.manasmods.tensura.capability.ep.TensuraEPCapability;
import com.github.manasmods.tensura.capability.race.ITensuraPlayerCapability;
import com.github.manasmods.tensura.capability.race.TensuraPlayerCapability;
import com.github.manasmods.tensura.client.particle.TensuraParticleHelper;
import com.github.manasmods.tensura.registry.attribute.TensuraAttributeRegistry;
import com.github.manasmods.tensura.registry.items.TensuraMobDropItems;
import com.github.manasmods.tensura.registry.skill.ExtraSkills;
import com.github.manasmods.tensura.util.damage.DamageSourceHelper;

import java.util.List;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.stats.Stat;
import net.minecraft.stats.Stats;
import net.minecraft.stats.StatsCounter;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

import org.jetbrains.annotations.NotNull;

public class IsrafilSkill extends Skill {
    /**
     * Fixed UUID so the barrier modifier can be found again, both to replace it on re-toggle and
     * to strip it on toggle off.
     */
    private static final UUID UNIVERSAL_BARRIER_UUID = UUID.fromString("a9b1cc42-5b73-4b3c-9ae7-999888777666");
    // Tracks the single allowed owner of Israfil
    private static java.util.UUID skillOwner = null;
    /**
     * Static, so once the failure message has gone to any non-owner it is not shown again to
     * anyone while this class stays loaded.
     */
    private static boolean messageSent = false;

    public IsrafilSkill() {
        super(SkillType.ULTIMATE);
    }

    @Override
    public ResourceLocation getSkillIcon() {
        return new ResourceLocation("trnightmare", "textures/skill/israfil.png");
    }

    @Override
    public double getObtainingEpCost() { return 500_000.0D; }

    /**
     * Both conditions must hold: the ULTIMATED_SKILLS gamerule is on and the player has Inversion
     * mastered; a missing Inversion instance yields false through orElse.
     */
    public boolean meetEPRequirement(Player player, double newEP) {
        Level level = player.m_9236_();
        if (!level.m_46469_().m_46207_(TRNightmareGamerules.ULTIMATED_SKILLS)) return false;

        SkillStorage storage = SkillAPI.getSkillsFrom(player);
        ManasSkill inv = SkillAPI.getSkillRegistry().getValue(UniqueSkills.INVERSION.getId());
        return storage.getSkill(inv).map(instance -> instance.isMastered(player)).orElse(false);
    }

    public static void onLearnSkill(ManasSkillInstance instance, @NotNull Player player, @NotNull UnlockSkillEvent event) {
        TensuraEPCapability.getFrom(player).ifPresent(e -> {
            // Sets majin unless the player is already both chaos and majin, so it sets it in every
            // case where majin is false.
            if (!e.isChaos() || !e.isMajin()) e.setMajin(true);
        });
        TensuraEPCapability.sync(player);

        // Negative mastery or a temporary grant skips the ownership and compile logic entirely,
        // though the majin flag above has already been applied.
        if (instance.getMastery() >= 0 && !instance.isTemporarySkill()) {
            SkillStorage ss = SkillAPI.getSkillsFrom(player);
            Skill inversion = (Skill) UniqueSkills.INVERSION.get();
            Skill israfil = (Skill) instance.getSkill();

            // === Check if this is a new player trying to unlock Israfil ===
            if (skillOwner != null && !skillOwner.equals(player.m_20148_())) {
                // Someone else tries to unlock it — remove Inversion and give magicules
                ss.getSkill(inversion).ifPresent(ss::forgetSkill);

                // Compensation for the lost Inversion: base magicule rises by 500,000, then the
                // capability is synced and EP recomputed so the client and EP value reflect it.
                TensuraPlayerCapability.getFrom(player).ifPresent(cap -> {
                    cap.setBaseMagicule(cap.getBaseMagicule() + 500_000D, player);
                    TensuraPlayerCapability.sync(player);
                    TensuraEPCapability.updateEP(player);
                });

                if (!messageSent) {
                    player.m_5661_(Component.m_237115_("trnightmare.skill.learn_failed").m_130940_(ChatFormatting.RED), false);
                    messageSent = true;
                }
                return;
            }

            // === Only owner can proceed to compile ===
            if (!SkillUtils.isSkillMastered(player, inversion)) return;

            int requiredHoly = NightmareUltimateConfig.INSTANCE.IsrafilHolyCost.get();
            int requiredElemental = NightmareUltimateConfig.INSTANCE.IsrafilElementalCost.get();

            // Stay at 0 for a non-server player, so hasHoly and hasElemental are false unless the
            // configured costs are 0 or less.
            int playerHoly = 0;
            int playerElemental = 0;

            if (player instanceof ServerPlayer serverPlayer) {
                StatsCounter stats = serverPlayer.m_8951_();
                playerHoly = stats.m_13015_(Stats.f_12982_.m_12902_(NightmareMobDrops.HOLY_ESSENCE.get()));
                playerElemental = stats.m_13015_(Stats.f_12982_.m_12902_(TensuraMobDropItems.ELEMENTAL_ESSENCE.get()));
            }

            // Example: a config cost of 10 with a statistic of 12 passes and leaves 2 after the
            // deduction below.
            boolean hasHoly = playerHoly >= requiredHoly;
            boolean hasElemental = playerElemental >= requiredElemental;

            boolean compiled = false;

            if (hasHoly && hasElemental) {
                // Evolution is attempted only when both costs are covered; if either is short, no
                // message is sent and nothing changes.
                if (TRNHelper.ultimateEvolution(player, List.of(inversion))) {
                    compiled = true;
                    player.m_5661_(Component.m_237115_("trnightmare.skill.evolution_success").m_130940_(ChatFormatting.GOLD), false);

                    if (player instanceof ServerPlayer serverPlayer) {
                        Stat<Item> holy = Stats.f_12982_.m_12902_(NightmareMobDrops.HOLY_ESSENCE.get());
                        Stat<Item> elemental = Stats.f_12982_.m_12902_(TensuraMobDropItems.ELEMENTAL_ESSENCE.get());
                        // Lowers each statistic by its cost, but only after ultimateEvolution
                        // reports success, so a failed evolution spends nothing.
                        serverPlayer.m_6278_(holy, -requiredHoly);
                        serverPlayer.m_6278_(elemental, -requiredElemental);
                    }
                } else {
                    player.m_5661_(Component.m_237115_("trnightmare.skill.evolution_failed").m_130940_(ChatFormatting.RED), false);
                }
            }

            if (compiled) {
                // Inversion is removed only after a successful compile, and the owner is recorded
                // last.
                ss.getSkill(inversion).ifPresent(ss::forgetSkill);

                player.m_5661_(Component.m_237110_("trnightmare.skill.israfil.obtainment",
                        inversion.getName(), israfil.getName()).m_130940_(ChatFormatting.DARK_PURPLE), false);

                skillOwner = player.m_20148_(); // assign owner
            }
        }
    }

    @Override
    public void onToggleOn(ManasSkillInstance instance, LivingEntity entity) {
        // Only players receive the barrier; other living entities toggle with no effect.
        if (entity instanceof Player player) {
            applyUniversalBarrier(player);
        }
    }

    public void onToggleOff(ManasSkillInstance instance, LivingEntity entity) {
        if (entity instanceof Player player) {
            AttributeInstance barrier = player.m_21051_(TensuraAttributeRegistry.BARRIER.get());
            if (barrier != null) {
                // Removes by the fixed UUID, so only this skill's modifier goes and other barrier
                // modifiers stay.
                barrier.m_22120_(UNIVERSAL_BARRIER_UUID);
            }
        }
    }

    public void onPressed(ManasSkillInstance manasSkillInstance, LivingEntity livingEntity) {
        if (!(livingEntity instanceof ServerPlayer player)) return;

        int mode = manasSkillInstance.getMode();

        // Modes outside 1–3 fall through and do nothing.
        switch (mode) {
            case 1 -> vectorDrive(player); // Vector Drive
            case 2 -> loopSeal(player); // Loop Seal
            case 3 -> focusBreak(player, manasSkillInstance); // Focus Break
        }
    }

    /** Toggle Mode: Applies immense barrier */
    private void applyUniversalBarrier(Player player) {
        AttributeInstance barrierAttr = player.m_21051_(TensuraAttributeRegistry.BARRIER.get());
        // Entities without the barrier attribute get no barrier and no sound.
        if (barrierAttr == null) return;

        double multiplier = 4.0;
        // The 12× multiplier needs Multilayer Barrier both present and mastered; otherwise 4×
        // applies.
        if (SkillUtils.hasSkill(player, ExtraSkills.MULTILAYER_BARRIER.get())
                && SkillUtils.isSkillMastered(player, ExtraSkills.MULTILAYER_BARRIER.get())) {
            multiplier = 12.0;
        }

        // An existing modifier with this UUID is removed first, because adding a second modifier
        // under the same UUID is rejected by the attribute instance.
        if (barrierAttr.m_22111_(UNIVERSAL_BARRIER_UUID) != null) {
            barrierAttr.m_22120_(UNIVERSAL_BARRIER_UUID);
        }

        // Example: 20 maximum health gives 80 barrier, or 240 with mastered Multilayer Barrier;
        // the value is fixed when toggled on and does not follow later health changes.
        double baseBarrier = player.m_21233_() * multiplier;
        barrierAttr.m_22118_(new AttributeModifier(
                UNIVERSAL_BARRIER_UUID, "Israfil Barrier",
                baseBarrier,
                AttributeModifier.Operation.ADDITION));

        player.f_19853_.m_5594_(null, player.m_20183_(),
                SoundEvents.f_12346_, SoundSource.PLAYERS,1.0F, 1.0F);
    }

    /** Mode 1: Slows nearby entities and grants the user Strength scaled by how many were hit */
    private void vectorDrive(ServerPlayer player) {
        double radius = 10D;
        // Searches the bounding box grown by 10 blocks on each side, so it is a cube, not a
        // sphere; excludes the caster, dead entities and armor stands.
        List<LivingEntity> targets = player.f_19853_.m_6443_(LivingEntity.class,player.m_20191_().m_82400_(radius),
                e -> e != player && e.m_6084_() && !(e instanceof ArmorStand));

        int affected = 0;
        for (LivingEntity target : targets) {
            target.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 100, 1)); // Slowness II for 5s
            affected++;
        }

        if (affected > 0) { // Strength for 5s, one level per three entities affected, up to V
            // Amplifier is affected / 3 capped at 4: 1–2 entities give Strength I, 7 give Strength
            // III, 15 or more give Strength V.
            player.m_7292_(new MobEffectInstance(MobEffects.f_19600_, 100, Math.min(affected / 3, 4)));
        }

        player.f_19853_.m_5594_(null, player.m_20183_(),
                SoundEvents.f_11862_, SoundSource.PLAYERS, 1.0F, 1.0F);
    }

    /** Mode 2: Confines the targeted entity (within 10 blocks) to its current position for 10s */
    private void loopSeal(ServerPlayer player) {
        // Nothing happens, not even the sound, when no entity is targeted within 10 blocks.
        LivingEntity target = SkillHelper.getTargetingEntity(player,  10D, false);
        if (target == null) return;

        BlockPos targetPos = target.m_20183_();
        // The center is stored as a packed block position and the expiry as game time plus 200
        // ticks, the same keys handleLoopSeal reads.
        target.getPersistentData().m_128356_("LoopSealCenter", targetPos.m_121878_());
        target.getPersistentData().m_128356_("LoopSealExpire", target.f_19853_.m_46467_() + 200);

        target.m_7292_(new MobEffectInstance(MobEffects.f_19619_, 200, 0)); // Glowing for 10s

        player.f_19853_.m_5594_(null, targetPos, SoundEvents.f_11852_, SoundSource.PLAYERS, 1.0F, 1.2F);
        // Registration with LoopSealHandler is what links the target to handleLoopSeal; without it
        // the stored data alone does nothing.
        LoopSealHandler.track(target);
    }

    public static void handleLoopSeal(LivingEntity entity) {
        CompoundTag data = entity.getPersistentData();
        // Entities without a seal center are left untouched.
        if (!data.m_128441_("LoopSealCenter")) return;

        long end = data.m_128454_("LoopSealExpire");
        // Expiry is checked before the position check, so once the stored time has passed the seal
        // is cleared and the entity is no longer pulled back.
        if (entity.f_19853_.m_46467_() > end) {
            data.m_128473_("LoopSealCenter");
            data.m_128473_("LoopSealExpire");
            LoopSealHandler.untrack(entity.m_20148_());
            return;
        }

        BlockPos center = BlockPos.m_122022_(data.m_128454_("LoopSealCenter"));
        // Offsets are measured from the block's horizontal center and from its bottom face,
        // matching the point the entity is teleported to.
        double dx = entity.m_20185_() - (center.m_123341_() + 0.5);
        double dy = entity.m_20186_() - center.m_123342_();
        double dz = entity.m_20189_() - (center.m_123343_() + 0.5);

        // Any axis beyond 1.5 triggers the pull-back. Example: center block (10, 64, 10) and an
        // entity at x = 12.1 gives dx = 1.6, so it is moved to (10.5, 64, 10.5).
        if (Math.abs(dx) > 1.5 || Math.abs(dy) > 1.5 || Math.abs(dz) > 1.5) {
            entity.m_6021_(center.m_123341_() + 0.5, center.m_123342_(), center.m_123343_() + 0.5);
            if (entity instanceof ServerPlayer sp) sp.m_5661_(Component.m_237115_("trnightmare.israfil.loop"), true);
        }
    }

    /** Mode 3: Pulls the target to the user and deals 3000 spiritual damage */
    private void focusBreak(ServerPlayer player, ManasSkillInstance instance) {
        // Runs first, so a caster short on magicule gets no target search, damage or cooldown.
        if (SkillHelper.outOfMagicule(player, instance)) return;

        LivingEntity target = SkillHelper.getTargetingEntity(player, 8.0, false);
        if (target == null) return;

        // pull the target onto the user
        target.m_6021_(player.m_20185_(), player.m_20186_(), player.m_20189_());
        DamageSourceHelper.directSpiritualHurt(target, player, 3000.0f, 0f);

        // Cooldown of 200 ticks is set only after a target was found and hit.
        instance.setCoolDown(200);

        player.f_19853_.m_5594_(null, player.m_20183_(),
                SoundEvents.f_11913_, SoundSource.PLAYERS,1.0F, 0.9F);

        TensuraParticleHelper.addServerParticlesAroundSelf(target, ParticleTypes.f_123810_, 1d);
        TensuraParticleHelper.addServerParticlesAroundSelf(target, ParticleTypes.f_123797_, 1d);
    }

    /** While toggled, cancels attacks that are both spatial and gravity damage */
    @SubscribeEvent
    public static void onBeingDamaged(LivingAttackEvent event, ManasSkillInstance instance) {
        // An event another handler already canceled is left alone.
        if (event.isCanceled()) return;
        if (!instance.isToggled()) return;

        LivingEntity entity = event.getEntity();

        DamageSource src = event.getSource();
        boolean spatialSourceDamage = DamageSourceHelper.isSpatialDamage(src);
        boolean gravitationalSourceDamage = DamageSourceHelper.isGravityDamage(src);
        boolean isIsrafil = SkillUtils.hasSkill(entity, UltimateSkills.ISRAFIL.get());

        // Damage must be both spatial and gravity typed; either type alone still goes through.
        if (spatialSourceDamage && gravitationalSourceDamage && isIsrafil) {
            event.setCanceled(true);
        }
    }

    public int modes() { return 3; }

    public int nextMode(LivingEntity entity, TensuraSkillInstance skillInstance, boolean reverse) {
        // Forward goes 1→2→3→1, and reverse goes 1→3, 2→1, 3→2.
        return reverse ? (skillInstance.getMode() + 1) % 3 + 1 : (skillInstance.getMode() % 3) + 1;
    }

    public Component getModeName(int mode) {
        return switch (mode) {
            case 1 -> Component.m_237115_("trnightmare.skill.mode.israfil.vector");
            case 2 -> Component.m_237115_("trnightmare.skill.mode.israfil.loop");
            case 3 -> Component.m_237115_("trnightmare.skill.mode.israfil.focus");
            // Unknown modes get an empty name rather than a translation key.
            default -> Component.m_237119_();
        };
    }
}
