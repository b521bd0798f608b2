/*
 * Keeps a per-player dragonization meter in persistent data and turns it into a stage, which is
 * shown by an infinite mob effect. Once a second the tick handler first settles Feral expiry, then
 * adds gain or subtracts decay depending on whether any Dragon Force skill is toggled, then picks
 * a stage. apply stores the last stage in the same tag so that rises can be announced. A
 * skill-toggle hook blocks Dragon Force while the live effect reads Feral; it takes effect only
 * after registerArchitecturyHooks has been called. Damage, death and item-use handlers add Feral's
 * damage bonus, meter gain from Dragon Lord kills, and cleansing by essences.
 */
package com.github.ixrotro.trnightmare.feature.dragonslayer;

import com.github.ixrotro.trnightmare.config.mechanic.DragonSlayerConfig;
import com.github.ixrotro.trnightmare.effect.DragonizationEffect;
import com.github.ixrotro.trnightmare.entity.dragonlord.DragonLordEntity;
import com.github.ixrotro.trnightmare.registry.NightmareMobDrops;
import com.github.ixrotro.trnightmare.registry.NightmareMobEffects;

import dev.architectury.event.EventResult;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.api.SkillEvents;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingEntityUseItemEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/**
 * Dragonization: a 0–100 meter that grows while a Dragon Force skill is toggled
 * on, decays otherwise and is eased by holy/elder essence, shown as the
 * persistent {@link com.github.ixrotro.trnightmare.effect.DragonizationEffect}.
 * At 100 a timed <b>Feral</b> state locks Dragon Force and boosts dealt damage.
 */
@EventBusSubscriber(modid = "trnightmare")
public final class Dragonization {
    /**
     * All dragonization state lives in a single compound under this key in the player's persistent
     * data; METER, FERAL_UNTIL and STAGE are entries inside that compound.
     */
    private static final String KEY = "trnightmare_dragonization";
    private static final String METER = "meter";
    private static final String FERAL_UNTIL = "feral_until";
    private static final String STAGE = "stage";

    /** Stages (see {@code DragonizationEffect}); -1 = not dragonized. */
    public static final int NONE = -1;
    /**
     * Stages are compared numerically in apply to detect a rise, so their order matters.
     */
    public static final int SCALES = 0;
    public static final int HEAVY = 1;
    public static final int FERAL = 2;

    private Dragonization() {
    }

    /** Wire the "Dragon Force is locked during Feral" gate. */
    public static void registerArchitecturyHooks() {
        // Acts only when the instance reports itself toggled on and its id ends in
        // "_dragon_force"; interruptFalse cancels the toggle, while pass lets it go ahead.
        SkillEvents.TOGGLE_SKILL.register((toggled, entity) -> {
            ManasSkillInstance inst = toggled.get();
            if (entity == null || entity.level().isClientSide() || inst == null || !inst.isToggled()
                    || !force(inst.getSkillId())) {
                return EventResult.pass();
            }
            // Only Feral locks Dragon Force; lower stages allow toggling it on.
            if (stage(entity) != FERAL) {
                return EventResult.pass();
            }
            if (entity instanceof Player player) {
                player.displayClientMessage(
                        Component.translatable("trnightmare.dragonization.locked").withStyle(ChatFormatting.DARK_RED),
                        true);
            }
            return EventResult.interruptFalse();
        });
    }

    private static DragonSlayerConfig.Dragonization cfg() {
        return DragonSlayerConfig.get().Dragonization;
    }

    /**
     * Creates the sub-compound on first access; getCompound returns the stored tag itself, so
     * writes made through it persist.
     */
    private static CompoundTag data(Player player) {
        CompoundTag root = player.getPersistentData();
        if (!root.contains(KEY)) {
            root.put(KEY, new CompoundTag());
        }
        return root.getCompound(KEY);
    }

    public static double meter(Player player) {
        return data(player).getDouble(METER);
    }

    public static void setMeter(Player player, double value) {
        // Clamped to 0–100, so 95 plus 10 stores 100, and -3 stores 0.
        data(player).putDouble(METER, Math.max(0, Math.min(100, value)));
    }

    /** The entity's dragonization stage (-1 = none), read from its live effect. */
    public static int stage(LivingEntity entity) {
        MobEffectInstance eff = entity.getEffect(NightmareMobEffects.DRAGONIZATION);
        // The amplifier encodes both the stage and the element (see apply), and
        // DragonizationEffect.stage extracts the stage part.
        return eff == null ? NONE : DragonizationEffect.stage(eff.getAmplifier());
    }

    private static boolean force(ResourceLocation id) {
        // Matches any namespace whose skill path ends in "_dragon_force".
        return id != null && id.getPath().endsWith("_dragon_force");
    }

    private static boolean inForce(Player player) {
        for (ManasSkillInstance inst : SkillAPI.getSkillsFrom(player).getLearnedSkills()) {
            if (inst.isToggled() && force(inst.getSkillId())) {
                return true;
            }
        }
        return false;
    }

    // ── Tick: meter, stage, feral lifecycle ──────────────────────────────────

    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        // Runs once every 20 ticks, so the per-second config rates are added as they stand.
        if (!(event.getEntity() instanceof ServerPlayer player) || player.tickCount % 20 != 0) {
            return;
        }
        DragonSlayerConfig.Dragonization cfg = cfg();
        DragonElement element = DragonSlayerOrigin.primary(player);
        // When disabled or without a primary element, only the effect is removed; the meter and
        // the stored data are kept.
        if (!cfg.enabled || element == null) {
            if (player.hasEffect(NightmareMobEffects.DRAGONIZATION)) {
                player.removeEffect(NightmareMobEffects.DRAGONIZATION);
            }
            return;
        }
        CompoundTag d = data(player);
        // Feral deadlines are written and compared using the player's current level clock.
        long now = player.level().getGameTime();

        // Feral is a timed state; essences (onEat) can clear it early. Once it
        // lapses the meter is set to the after-feral level.
        long until = d.getLong(FERAL_UNTIL);
        // 0, which is also the value of an absent entry, means not Feral. While Feral is active
        // the handler returns early, so the meter neither grows nor decays.
        if (until > 0) {
            if (now < until) {
                apply(player, FERAL, element);
                return;
            }
            d.remove(FERAL_UNTIL);
            // After resetting to afterFeral, the same tick goes on to apply gain or decay and to
            // pick a stage.
            setMeter(player, cfg.afterFeral);
            player.displayClientMessage(
                    Component.translatable("trnightmare.dragonization.calm").withStyle(ChatFormatting.GRAY), false);
        }

        // The meter builds while Dragon Force is active and decays otherwise.
        double meter = meter(player);
        meter += inForce(player) ? cfg.forceGainPerSecond : -cfg.decayPerSecond;
        setMeter(player, meter);
        // Re-read so the stage decision uses the clamped value.
        meter = meter(player);

        // Clamping means only exactly 100 triggers this, for example 98 plus a gain of 5. A
        // feralSeconds of 15 sets a deadline 300 ticks ahead, with a minimum of 1 second.
        if (meter >= 100) {
            // Enter Feral for the configured number of seconds.
            d.putLong(FERAL_UNTIL, now + Math.max(1, cfg.feralSeconds) * 20L);
            apply(player, FERAL, element);
            player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
                    SoundEvents.ENDER_DRAGON_GROWL, SoundSource.PLAYERS, 1.2f, 0.8f);
            player.displayClientMessage(
                    Component.translatable("trnightmare.dragonization.feral").withStyle(ChatFormatting.DARK_RED, ChatFormatting.BOLD),
                    false);
        } else {
            // With stageOne 30 and stageTwo 70, a meter of 20 gives NONE, 50 gives SCALES and 70
            // gives HEAVY.
            int newStage = meter >= cfg.stageTwo ? HEAVY : meter >= cfg.stageOne ? SCALES : NONE;
            apply(player, newStage, element);
        }
    }

    /** Apply/update the effect and announce a rising stage. */
    private static void apply(ServerPlayer player, int stage, DragonElement element) {
        CompoundTag d = data(player);
        // The previous stage comes from stored data; a missing entry counts as NONE.
        int prev = d.contains(STAGE) ? d.getInt(STAGE) : NONE;
        MobEffectInstance cur = player.getEffect(NightmareMobEffects.DRAGONIZATION);
        if (stage == NONE) {
            if (cur != null) {
                player.removeEffect(NightmareMobEffects.DRAGONIZATION);
            }
            d.putInt(STAGE, NONE);
            return;
        }
        // The amplifier combines stage and element ordinal, so a change of primary element also
        // re-adds the effect.
        int amplifier = DragonizationEffect.amplifier(stage, element.ordinal());
        if (cur == null || cur.getAmplifier() != amplifier) {
            if (cur != null) {
                // Re-add with the new amplifier.
                player.removeEffect(NightmareMobEffects.DRAGONIZATION);
            }
            // Duration -1 means infinite; the effect is ambient, with no particles and no icon.
            player.addEffect(new MobEffectInstance(NightmareMobEffects.DRAGONIZATION, -1, amplifier, true, false, false));
        }
        // Only rises into SCALES or HEAVY are announced; Feral has its own message, and drops are
        // silent.
        if (stage > prev && stage != FERAL) {
            player.displayClientMessage(
                    Component.translatable(stage == HEAVY ? "trnightmare.dragonization.heavy"
                            : "trnightmare.dragonization.scales").withStyle(ChatFormatting.GOLD),
                    false);
        }
        d.putInt(STAGE, stage);
    }

    // ── Feral damage bonus + lord-kill growth ────────────────────────────────

    @SubscribeEvent
    public static void onIncomingDamage(LivingIncomingDamageEvent event) {
        // Applies to any living attacker whose effect reads Feral, whether player or mob; a
        // feralDamageBonus of 0.5 turns 10 damage into 15.
        if (!(event.getSource().getEntity() instanceof LivingEntity src)) {
            return;
        }
        if (stage(src) != FERAL) {
            return;
        }
        event.setAmount((float) (event.getAmount() * (1.0 + Math.max(0, cfg().feralDamageBonus))));
    }

    @SubscribeEvent
    public static void onDeath(LivingDeathEvent event) {
        if (!(event.getEntity() instanceof DragonLordEntity)) {
            return;
        }
        // Only a direct player killer counts; the meter is clamped at 100 here, and Feral starts
        // only at the next once-a-second tick.
        if (!(event.getSource().getEntity() instanceof ServerPlayer player)) {
            return;
        }
        if (cfg().enabled && DragonSlayerOrigin.hasOrigin(player)) {
            setMeter(player, meter(player) + cfg().lordKillGain);
        }
    }

    // ── Release/cleanse essences ─────────────────────────────────────────────

    @SubscribeEvent
    public static void onEat(LivingEntityUseItemEvent.Finish event) {
        if (!(event.getEntity() instanceof ServerPlayer player) || !DragonSlayerOrigin.hasOrigin(player)) {
            return;
        }
        ItemStack stack = event.getItem();
        // Holy essence is checked first; any other item gives 0 and is ignored.
        double effect = stack.is(NightmareMobDrops.HOLY_ESSENCE.get()) ? cfg().holyEssenceCleanse
                : stack.is(NightmareMobDrops.ELDER_ESSENCE.get()) ? cfg().elderEssenceCleanse : 0;
        // Skips when there is nothing to cleanse, meaning a meter of 0 and no Feral deadline.
        if (effect <= 0 || (meter(player) <= 0 && !data(player).contains(FERAL_UNTIL))) {
            return;
        }
        // Clearing the flag also lifts Feral at once; the meter drops by the
        // essence potency (floored at 0).
        data(player).remove(FERAL_UNTIL);
        setMeter(player, meter(player) - effect);
        if (player.level() instanceof ServerLevel level) {
            level.playSound(null, player.getX(), player.getY(), player.getZ(), SoundEvents.BEACON_DEACTIVATE,
                    SoundSource.PLAYERS, 0.8f, 1.2f);
        }
        player.displayClientMessage(
                Component.translatable("trnightmare.dragonization.cleansed").withStyle(ChatFormatting.AQUA), false);
    }
}
