package com.github.ixrotro.trnightmare.feature.devilfruit.power;

import com.github.ixrotro.trnightmare.TRNightmare;
import com.github.ixrotro.trnightmare.ability.skill.EveryTickSkill;
import com.github.ixrotro.trnightmare.config.ability.skill.DevilFruitPowerConfig;
import com.github.ixrotro.trnightmare.feature.devilfruit.DevilFruit;
import com.github.ixrotro.trnightmare.feature.devilfruit.DevilFruits;
import com.github.ixrotro.trnightmare.network.play2client.FruitFxPacket;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.TensuraSkill;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.registry.sound.TensuraSoundEvents;
import io.github.manasmods.tensura.util.EnergyHelper;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

import org.jetbrains.annotations.Nullable;

/**
 * Shared shell for the Devil Fruit unique skills: a set of moves the player cycles through as modes;
 * modes may be <b>toggles</b> that stay active while their Magicule is drained each second. Weakness,
 * cast gating, toggle upkeep/stop and mastery are all handled here. Per-player toggle state lives in
 * the skill's own NBT tag.
 */
public abstract class DevilFruitSkill extends Skill implements EveryTickSkill {

    private static final String TAG_STATE = "FruitState";
    private static final String TAG_SINCE = "Since";     // per-mode since-timestamp

    protected final DevilFruit fruit;

    protected DevilFruitSkill(DevilFruit fruit) {
        super(SkillType.UNIQUE);
        this.fruit = fruit;
    }

    public DevilFruit fruit() { return fruit; }

    protected static DevilFruitPowerConfig cfg() { return DevilFruitPowerConfig.get(); }

    @Override
    public ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("trnightmare",
                "textures/ability/skill/unique/devil_fruit/" + fruit.id() + ".png");
    }

    @Override
    public double getDefaultAcquiringMagiculeCost() { return 0.0D; }

    // --- override-points ---

    /** Move names, index = mode. */
    protected abstract String[] moves();

    /** Magicule cost to fire the move (instant moves). */
    protected abstract double cost(int mode);

    /** Cooldown in ticks after a move (one-shot moves). */
    protected abstract int cooldown(int mode);

    /** Run the move for real. Return true if it executed, false to cancel (fail sound, no cooldown). */
    protected abstract boolean use(ServerLevel level, ManasSkillInstance inst, LivingEntity user, int mode);

    /** True if this move is a toggle (stays active over time) rather than a one-shot. */
    protected boolean toggle(int mode) { return false; }

    /**
     * Extra precondition for a move (e.g. a grab needs a target in reach). When false the press
     * is refused with the fail sound before any energy check or effect. Default: always ready.
     */
    protected boolean ready(ServerLevel level, ManasSkillInstance inst, LivingEntity user, int mode) { return true; }

    /** Toggle settings for a toggle move (null for one-shots). */
    @Nullable
    protected DevilFruitPowerConfig.Toggle toggleCfg(int mode) { return null; }

    /**
     * The bit this toggle mode contributes to {@link #stateBits} while active. 0 = none — only toggles
     * with a client-side effect need one.
     */
    protected long stateBit(int mode) { return 0L; }

    /** Per-tick power upkeep on the server. Default: nothing. */
    protected void tickPower(ServerLevel level, ManasSkillInstance inst, LivingEntity user) {}

    /** Called when an active state changes, and periodically while any toggle is active — re-derive any
     *  movement bonuses etc. Default: nothing. */
    protected void syncPower(LivingEntity user, ManasSkillInstance inst) {}

    /** Multiplier for the fruit's own melee attacks (base 1.0). */
    public double damageBonus(ManasSkillInstance inst, LivingEntity user) { return 1.0D; }

    // --- shared state ---

    @Override
    public int getModes(ManasSkillInstance inst) { return moves().length; }

    @Override
    public int nextMode(LivingEntity entity, ManasSkillInstance inst, int current, boolean backward) {
        int n = moves().length;
        // Wraps around in both directions. With 3 moves, going backward from 0 gives 2. moves()
        // must not be empty, because floorMod by 0 throws.
        return Math.floorMod(current + (backward ? -1 : 1), n);
    }

    @Override
    public String getModeId(ManasSkillInstance inst, int mode) {
        String[] m = moves();
        return (mode >= 0 && mode < m.length)
                ? "devil_fruit." + fruit.id() + "." + m[mode]
                : super.getModeId(inst, mode);
    }

    /** Shown while cycling: a toggle's activation cost if it's off, 0 if it's on, else the move cost. */
    @Override
    public double getMagiculeCost(LivingEntity entity, ManasSkillInstance inst, int mode) {
        if (toggle(mode)) {
            DevilFruitPowerConfig.Toggle t = toggleCfg(mode);
            // Gives 0 when the toggle has no config.
            return !active(inst, mode) && t != null ? t.activationCost : 0.0D;
        }
        return cost(mode);
    }

    public boolean active(ManasSkillInstance inst, int mode) {
        // Each mode owns bit (1L << mode) in the FruitState long. Java masks a long shift to its
        // low six bits, so only modes 0 to 63 get distinct bits; mode 64 would share mode 0's bit.
        return (inst.getOrCreateTag().getLong(TAG_STATE) & (1L << mode)) != 0L;
    }

    /** The OR'd {@link #stateBit} bits for every active toggle move. */
    public long stateBits(ManasSkillInstance inst) {
        long bits = 0L;
        for (int m = 0; m < moves().length; m++) {
            if (active(inst, m)) bits |= stateBit(m);
        }
        return bits;
    }

    protected void setActive(ManasSkillInstance inst, LivingEntity user, int mode, boolean on) {
        CompoundTag tag = inst.getOrCreateTag();
        long st = tag.getLong(TAG_STATE);
        long next = on ? (st | (1L << mode)) : (st & ~(1L << mode));
        // When nothing changes, the timestamp, dirty flag, resync and packet are all skipped, so a
        // repeated activation does not restart the maxSeconds clock.
        if (next == st) return;        // no change
        tag.putLong(TAG_STATE, next);
        // The key is per mode, for example "Since2" for mode 2. activeFor reads it back.
        tag.putLong(TAG_SINCE + mode, user.level().getGameTime());
        inst.markDirty();
        syncPower(user, inst);
        // Push the new toggle mask to tracking clients right away so their effects start/stop instantly.
        FruitFxPacket.state(user, stateBits(inst));
    }

    protected long activeFor(ManasSkillInstance inst, LivingEntity user, int mode) {
        // A mode with no stored Since reads as 0, so the result is the full game time.
        return user.level().getGameTime() - inst.getOrCreateTag().getLong(TAG_SINCE + mode);
    }

    // --- tick: drain + stop toggles, run powers ---

    @Override
    public boolean canTick(ManasSkillInstance inst, LivingEntity entity) { return true; }

    @Override
    public void onTick(ManasSkillInstance inst, LivingEntity entity) {
        // Only non-player entities are ticked from here.
        if (!(entity instanceof Player)) tickEveryTick(inst, entity);
    }

    @Override
    public void tickEveryTick(ManasSkillInstance inst, LivingEntity entity) {
        // Isolated: a failing fruit tick must not break the rest of the tick; failures are logged at most every 200 ticks.
        try {
            tickFruit(inst, entity);
        } catch (RuntimeException ex) {
            // Only every 200th tick logs. Failures on other ticks are dropped silently, and errors
            // that are not RuntimeExceptions still propagate.
            if (entity.tickCount % 200 == 0) TRNightmare.LOGGER.warn("Devil fruit tick failed for {}", fruit.id(), ex);
        }
    }

    private void tickFruit(ManasSkillInstance inst, LivingEntity entity) {
        if (!(entity.level() instanceof ServerLevel level)) return;
        // Periodic resync while any toggle is active.
        if (entity.tickCount % 40 == 5 && stateBits(inst) != 0L) syncPower(entity, inst);
        for (int m = 0; m < moves().length; m++) {
            if (!toggle(m) || !active(inst, m)) continue;
            DevilFruitPowerConfig.Toggle t = toggleCfg(m);
            boolean end = DevilFruits.weakened(entity);   // weakness snaps the power off
            // Upkeep is checked only on every 20th tick, and only while weakness has not already
            // ended the toggle. A per-second cost of 0 or less never ends it.
            if (t != null && !end && entity.tickCount % 20 == 0 && t.magiculePerSecond > 0.0D
                    && EnergyHelper.isOutOfEnergy(entity, 0.0D, t.magiculePerSecond)) end = true;
            // maxSeconds of 0 or less means no time limit. For example, maxSeconds 30 ends the
            // toggle once it has been active for 600 ticks.
            if (t != null && t.maxSeconds > 0 && activeFor(inst, entity, m) >= t.maxSeconds * 20L) end = true;
            if (end) stop(inst, entity, m);
        }
        // Runs after this tick's stops, so tickPower sees the state with those toggles already
        // off.
        tickPower(level, inst, entity);
        // Re-push the mask every second so observers converge even if a direct state packet was lost.
        long mask = stateBits(inst);
        if (mask != 0L && entity.tickCount % 20 == 0) FruitFxPacket.state(entity, mask);
    }

    protected void stop(ManasSkillInstance inst, LivingEntity user, int mode) {
        setActive(inst, user, mode, false);
        DevilFruitPowerConfig.Toggle t = toggleCfg(mode);
        // The cooldown is clamped to at least 0. It applies however the toggle ended: by press,
        // weakness, energy or time limit.
        if (t != null) inst.setCoolDown(Math.max(0, t.cooldown), mode);   // re-cast wait (anti-spam)
    }

    @Override
    public void onForgetSkill(ManasSkillInstance inst, LivingEntity entity) {
        super.onForgetSkill(inst, entity);
        if (!entity.level().isClientSide()) {
            // This clears the mask directly instead of calling stop, so no toggle cooldown is set
            // and the Since timestamps are left as they are.
            inst.getOrCreateTag().putLong(TAG_STATE, 0L);   // re-acquire starts clean (no stale upkeep)
            syncPower(entity, inst);
            FruitFxPacket.state(entity, 0L);                // and tracking clients drop the effect now
        }
    }

    // --- use: check the move, then apply (or toggle) it ---

    @Override
    public void onPressed(ManasSkillInstance inst, LivingEntity entity, int key, int mode) {
        if (!(entity.level() instanceof ServerLevel level)) return;
        // Out-of-range modes are ignored. This also keeps setActive from touching bits of other
        // modes.
        if (mode < 0 || mode >= moves().length) return;

        // The stop check comes before the weakness, cooldown and energy checks, so an active
        // toggle can always be switched off, even while weakened or on cooldown.
        if (toggle(mode) && active(inst, mode)) {       // press again to stop
            stop(inst, entity, mode);
            return;
        }
        if (DevilFruits.weakened(entity)) {
            if (entity instanceof Player pl) pl.displayClientMessage(
                    Component.translatable("trnightmare.devil_fruit.sea").withStyle(ChatFormatting.DARK_AQUA), true);
            failSound(entity);
            return;
        }
        // A cooldown refusal is silent, with no fail sound.
        if (inst.onCoolDown(mode) && !inst.canIgnoreCoolDown(entity, mode)) return;
        if (!ready(level, inst, entity, mode)) { failSound(entity); return; }   // needs a valid target — refuse, no cost
        // Comes after ready, so a refused precondition never reaches the energy check.
        if (EnergyHelper.isOutOfEnergy(entity, inst, mode)) return;

        if (!use(level, inst, entity, mode)) { failSound(entity); return; }     // failed effect

        // Toggles get no cooldown on activation. Their cooldown is set when they stop.
        if (toggle(mode)) setActive(inst, entity, mode, true);
        else inst.setCoolDown(Math.max(0, cooldown(mode)), mode);

        // Mastery is granted only for a successful use. Turning a toggle off earns none.
        inst.addMasteryPoint(entity);
    }

    protected static void failSound(LivingEntity entity) {
        entity.level().playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                TensuraSoundEvents.GENERIC_CAST_FAIL.get(), TensuraSkill.ABILITY_SOUND, 1.0F, 1.0F);
    }

    protected static void tell(LivingEntity user, String key) {
        if (user instanceof Player pl)
            pl.displayClientMessage(Component.translatable(key).withStyle(ChatFormatting.RED), true);
    }
}
