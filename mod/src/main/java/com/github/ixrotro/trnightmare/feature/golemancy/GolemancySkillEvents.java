package com.github.ixrotro.trnightmare.feature.golemancy;

import com.github.ixrotro.trnightmare.ability.skill.extra.GolemancerSkill;
import com.github.ixrotro.trnightmare.config.ability.skill.GolemancerConfig;
import com.github.ixrotro.trnightmare.feature.leader.WorkingConditions;
import com.github.ixrotro.trnightmare.feature.nation.NationService;
import com.github.ixrotro.trnightmare.registry.ExtraSkills;
import com.github.ixrotro.trnightmare.registry.magic.MiscMagics;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.SkillHelper;
import io.github.manasmods.tensura.ability.SkillUtils;

import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * The glue that makes the <strong>Golemancer</strong> skill ride on the hooks in {@link GolemancyHooks}: it raises
 * the slot cap, scales creation cost, drain and stalls for the golems it owns, waives the Handler check for its
 * constructs, and watches for the skill's acquire triggers (Golem Creation mastery, or enough Golems created).
 */
@EventBusSubscriber(modid = "trnightmare")
public final class GolemancySkillEvents {

    /**
     * The count is stored in the player's persistent data under this key. Renaming the key
     * restarts every player's count at 0.
     */
    private static final String TAG_CREATIONS = "trnightmare_golemancer_creations";

    private GolemancySkillEvents() {
    }

    private static GolemancerConfig cfg() {
        return GolemancerConfig.get();
    }

    @EventBusSubscriber(modid = "trnightmare", bus = EventBusSubscriber.Bus.MOD)
    public static final class ModBus {
    @SubscribeEvent
    public static void onCommonSetup(FMLCommonSetupEvent event) {
        // enqueueWork defers these registrations to run on the main thread after the parallel
        // setup phase. That keeps them off the concurrent mod-loading threads.
        event.enqueueWork(() -> {
            // Extra Golem slots for a Golemancer, more once the skill is mastered.
            GolemSlots.registerBonus(player -> {
                // A null instance means the player lacks the skill, which gives no extra slots.
                ManasSkillInstance inst = GolemancerSkill.of(player);
                return inst == null ? 0
                        : Math.max(0, inst.isMastered(player) ? cfg().masteredBonusSlots : cfg().bonusSlots);
            });
            // Scale the one-time creation cost and the upkeep drain, for a Golemancer's own constructs.
            GolemancyHooks.registerCreationCostModifier(caster -> GolemancerSkill.has(caster)
                    ? Math.max(0, cfg().creationCostMultiplier) : 1.0);
            // Each lambda calls cfg() when it runs, so config changes apply without registering
            // the hooks again.
            GolemancyHooks.registerDrainModifier(construct -> GolemancerSkill.has(construct.owner())
                    ? Math.max(0, cfg().drainMultiplier) : 1.0);
            // A mastered Golemancer's constructs get the configured stall multiplier.
            GolemancyHooks.registerStallModifier(construct -> GolemancerSkill.mastered(construct.owner())
                    ? Math.max(0, cfg().masteredStallMultiplier) : 1.0);
            // Workshop hands: a Golemancer's own construct counts as a Handler while its owner is in a nation.
            GolemancyHooks.registerHandlerOverride(GolemancySkillEvents::workshopHand);
            // Acquire trigger: enough Golems created.
            GolemancyHooks.onCreated(GolemancySkillEvents::countCreation);
            // Workshop hands: a Golemancer's constructs add work speed.
            WorkingConditions.registerMemberSource(GolemancySkillEvents::workshopSpeed);
        });
    }
    }

    private static boolean inNation(LivingEntity player) {
        // On a logical client getServer() is null, and the player then counts as in no nation.
        return player.getServer() != null
                && NationService.data(player.getServer()).nationOf(player.getUUID()) != null;
    }

    private static boolean workshopHand(LivingEntity worker) {
        // With waiveHandler off, this hook never lets any worker count as a Handler.
        if (!cfg().waiveHandler || !(worker instanceof AbstractConstructEntity construct)) {
            return false;
        }
        LivingEntity owner = construct.owner();
        // An unowned construct never counts as a Handler through this hook.
        return owner != null && GolemancerSkill.has(owner) && inNation(owner);
    }

    private static void workshopSpeed(WorkingConditions.Member member, Consumer<WorkingConditions.Contribution> out) {
        double bonus = cfg().workSpeedBonus;
        // A zero or negative bonus contributes nothing rather than slowing work down.
        if (bonus <= 0.0) {
            return;
        }
        ServerPlayer owner = member.owner();
        // The construct must actually be owned by the member's listed owner. A construct listed
        // under someone else earns no bonus.
        if (owner == null || !(member.entity() instanceof AbstractConstructEntity construct) || !construct.isOwnedBy(owner)) {
            return;
        }
        // A benefit of the skill, not of the golem - so only while the binder belongs to a nation.
        if (GolemancerSkill.has(owner) && inNation(owner)) {
            out.accept(WorkingConditions.Contribution.all(WorkingConditions.BuffKind.WORK_SPEED, "golemancer", (float) bonus));
        }
    }

    private static void countCreation(AbstractConstructEntity construct) {
        if (!(construct.owner() instanceof ServerPlayer player)) {
            return;
        }
        CompoundTag root = player.getPersistentData();
        // getCompound returns a fresh, detached tag when the key is missing. That is why the tag
        // is put back into root below. In NeoForge, the "PlayerPersisted" sub-tag is carried over
        // when the player respawns.
        CompoundTag persisted = root.getCompound("PlayerPersisted");
        // A missing key reads as 0, so the first creation stores 1.
        int count = persisted.getInt(TAG_CREATIONS) + 1;
        persisted.putInt(TAG_CREATIONS, count);
        root.put("PlayerPersisted", persisted);
        int need = cfg().acquireCreations;
        // A need of 0 or less disables this trigger. With need 10, grant runs on the 10th creation
        // and on every one after it. grant returns early once the skill is held.
        if (need > 0 && count >= need) {
            grant(player);
        }
    }

    private static void grant(ServerPlayer player) {
        // The early return keeps the acquisition message from repeating.
        if (SkillUtils.hasSkill(player, ExtraSkills.GOLEMANCER.get())) {
            return;
        }
        // The message is shown only when learnSkill reports that the skill was actually learned.
        if (SkillHelper.learnSkill(player, ExtraSkills.GOLEMANCER.get())) {
            player.displayClientMessage(Component.translatable("trnightmare.golemancer.acquired")
                    .withStyle(ChatFormatting.GOLD), false);
        }
    }

    /** Grant on reaching Golem Creation mastery (checked on a slow poll so it needs no tick counter of its own). */
    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        // This polls every 100 ticks, which is 5 seconds at 20 ticks per second. Players' tick
        // counts differ, so their checks fall on different server ticks.
        if (!(event.getEntity() instanceof ServerPlayer player) || player.tickCount % 100 != 0) {
            return;
        }
        if (cfg().acquireOnGolemCreationMastery
                && SkillUtils.isSkillMastered(player, MiscMagics.GOLEM_CREATION.get())
                && !SkillUtils.hasSkill(player, ExtraSkills.GOLEMANCER.get())) {
            grant(player);
        }
    }

    /** Per-tick upkeep for Ventriloquist control. */
    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        VentriloquistHelper.tick(event.getServer());
    }

    /**
     * Ventriloquist adjustments to incoming damage, applied before the hurt resolves: a hit dealt by a construct may
     * be empowered, and the damage the victim takes may be redirected.
     */
    @SubscribeEvent
    public static void onIncomingDamage(LivingIncomingDamageEvent event) {
        LivingEntity victim = event.getEntity();
        // Damage is adjusted only on the server side.
        if (victim.level().isClientSide()) {
            return;
        }
        float amount = event.getAmount();
        // Empowering runs before redirection, so a redirected hit carries the empowered amount.
        if (event.getSource().getEntity() instanceof AbstractConstructEntity attacker) {
            amount = VentriloquistHelper.empower(attacker, amount);
        }
        amount = VentriloquistHelper.redirect(victim, event.getSource(), amount);
        // The amount is written back only when one of the steps changed it, using an exact float
        // comparison.
        if (amount != event.getAmount()) {
            event.setAmount(amount);
        }
    }

    /** Lets Ventriloquist react to damage a player has taken. */
    @SubscribeEvent
    public static void onDamaged(LivingDamageEvent.Post event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            // getNewDamage is the amount after all reductions, which is what the player actually
            // took.
            VentriloquistHelper.snapBack(player, event.getNewDamage());
        }
    }

    /** Drop a player's Ventriloquist state when they log off. */
    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            VentriloquistHelper.forget(player);
        }
    }

    /** Release control when a controlling player changes dimension. */
    @SubscribeEvent
    public static void onChangeDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer player && VentriloquistHelper.controlling(player)) {
            VentriloquistHelper.release(player, "lost");
        }
    }
}
