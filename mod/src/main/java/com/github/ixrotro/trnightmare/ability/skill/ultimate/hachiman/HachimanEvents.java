package com.github.ixrotro.trnightmare.ability.skill.ultimate.hachiman;

import com.github.ixrotro.trnightmare.ability.battlewill.ArtSupport;
import com.github.ixrotro.trnightmare.registry.ExtraSkills;

import dev.architectury.event.EventResult;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillEvents;
import io.github.manasmods.tensura.ability.battlewill.Battlewill;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingShieldBlockEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * The event wiring for Hachiman: Battlewill activations, the duel, strikes,
 * parries, server ticks and logout.
 */
@EventBusSubscriber(modid = "trnightmare")
public final class HachimanEvents {
    /**
     * Set on the first hook() call, so later calls register no second listener.
     */
    private static boolean hooked;

    private HachimanEvents() {
    }

    /** Hook registration is one-time and idempotent. */
    public static void hook() {
        if (hooked) return;
        hooked = true;

        // Tracks Battlewill activations by holders of the Blade.
        SkillEvents.ACTIVATE_SKILL.register((instance, owner, keyNumber, mode) -> {
            // Every Battlewill activation passes through here. Anything that does not qualify is
            // dropped inside onActivate.
            onActivate(instance.get(), owner, mode);
            // Always passes, so recording never cancels or changes the activation itself.
            return EventResult.pass();
        });
    }

    /**
     * Records a Battlewill use by a holder of the Blade who has the Aura skill
     * slotted.
     */
    private static void onActivate(ManasSkillInstance instance, LivingEntity owner, int mode) {
        // Use tracking lives on the server only.
        if (owner.level().isClientSide()) return;
        if (instance == null || !(instance.getSkill() instanceof Battlewill)) return;
        if (instance.getSkillId() == null) return;
        // Instances with negative mastery are not recorded.
        if (instance.getMastery() < 0.0) return;
        // A Battlewill still on cooldown in this mode is not recorded.
        if (instance.onCoolDown(mode)) return;

        // Only a holder of the Blade counts.
        if (HachimanCore.held(owner) == null) return;

        // Holding the Blade is not enough; the Aura Extra Skill must also be slotted.
        if (HachimanCore.slotted(owner, ExtraSkills.HACHIMAN_AURA) == null) return;

        HachimanCore.recordUse(owner, instance.getSkillId());
    }

    // -------- the duel --------

    /** Cancels damage that the duel does not allow. */
    @SubscribeEvent(priority = net.neoforged.bus.api.EventPriority.HIGHEST)
    public static void onDuelDamage(LivingIncomingDamageEvent event) {
        // Runs at HIGHEST, ahead of onStrike at HIGH. A hit the duel cancels is then never
        // amplified or banked, since cancelled events skip listeners that do not receive cancelled
        // ones.
        LivingEntity victim = event.getEntity();
        if (victim.level().isClientSide()) return;

        Entity attacker = event.getSource().getEntity();
        // The attacker is null for damage with no causing entity, and it is passed on as is.
        if (HachimanCore.duelBlocks(victim, attacker)) {
            event.setCanceled(true);
        }
    }

    // -------- strikes --------

    /**
     * Amplifies a holder's hit first, then lets the bank take its share; a hit
     * reduced to nothing is cancelled.
     */
    @SubscribeEvent(priority = net.neoforged.bus.api.EventPriority.HIGH)
    public static void onStrike(LivingIncomingDamageEvent event) {
        // Self-hits, invalid targets and attackers without the Blade leave the damage as it is.
        LivingEntity victim = event.getEntity();
        if (victim.level().isClientSide()) return;

        // Damage raised while a release is running is left untouched.
        if (HachimanCore.releasing()) return;
        if (!(event.getSource().getEntity() instanceof LivingEntity attacker)) return;
        if (attacker == victim || !ArtSupport.validTarget(attacker, victim)) return;
        if (HachimanCore.held(attacker) == null) return;

        float amount = event.getAmount();
        // Amplify runs before the bank, so the bank takes its share of the already amplified
        // amount.
        amount = HachimanCore.amplify(attacker, event.getSource(), amount);
        amount = HachimanCore.bankStrike(attacker, victim, amount);
        // A hit reduced to zero or below is cancelled, not applied as zero damage.
        if (amount <= 0.0F) {
            event.setCanceled(true);
            return;
        }
        event.setAmount(amount);
    }

    // -------- parries --------

    /** An early shield block with the Blade held banks the blocked damage. */
    @SubscribeEvent(priority = net.neoforged.bus.api.EventPriority.HIGH)
    public static void onShieldBlock(LivingShieldBlockEvent event) {
        LivingEntity defender = event.getEntity();
        if (defender.level().isClientSide()) return;
        // Only hits the shield actually stopped can become a parry.
        if (!event.getBlocked()) return;
        if (!(event.getDamageSource().getEntity() instanceof LivingEntity attacker)) return;
        // Only the Blade turns a guard into a bank.
        if (HachimanCore.held(defender) == null) return;
        // A parry is an early block.
        if (defender.getTicksUsingItem() > Math.max(1, HachimanCore.cfg().parryWindowTicks)) return;

        // Reached only within max(1, parryWindowTicks) ticks of raising the shield. A window of 4
        // accepts ticks 0 to 4; a configured 0 or less still allows 1 tick.
        HachimanCore.bankParry(defender, attacker, event.getBlockedDamage());
        // A parry costs the shield no durability.
        event.setShieldDamage(0.0F);

        // A null player sends the sound to everyone nearby, including the defender.
        defender.level().playSound(null, defender.getX(), defender.getY(), defender.getZ(),
                SoundEvents.ANVIL_PLACE, SoundSource.PLAYERS, 0.6F, 1.8F);
    }

    // -------- ticks, logout --------

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        MinecraftServer server = event.getServer();
        // Releases advance every tick. Duels advance every 5 ticks, four times a second, and banks
        // every 100 ticks. Tick 0 runs all three.
        HachimanCore.tickReleases(server);

        int tick = server.getTickCount();
        if (tick % 5 == 0) HachimanCore.tickDuels(server);
        if (tick % 100 == 0) HachimanCore.tickBanks(server);
    }

    /** Ends the leaving player's duel and drops their tracked state. */
    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            // Same order as forgetting the skill: the duel ends first, then the tracked state is
            // dropped.
            HachimanCore.endDuel(player.getUUID(),
                    "trnightmare.skill.hachiman.duel.owner_left");
            HachimanCore.forget(player.getUUID());
        }
    }
}
