/*
 * Gives a human soul three key-activated modes (save a snapshot of position, health and energy;
 * load it; fire a slash projectile) and a passive that refuses death a limited number of times
 * inside a timed kill window. All state lives in the skill instance's tag as absolute game-tick
 * stamps and saved values, so every hook reads the same tag. onDeath counts near-deaths and calls
 * refuse(), which restores health, grants resistance and immortality, and defers the snap-back to
 * a server task. That task records an anchor and starts fast ticking, which holds the player in
 * place until the animation ends. The damage hooks compare the current game time with the stored
 * end ticks to block, scale or boost damage.
 */
package com.github.ixrotro.trnightmare.ability.skill.intrinsic.humansoul;

import com.github.ixrotro.trnightmare.capability.SoulTrait;
import com.github.ixrotro.trnightmare.config.ability.skill.NightmareIntrinsicSkillConfig;
import com.github.ixrotro.trnightmare.effect.DeterminedEffect;
import com.github.ixrotro.trnightmare.entity.projectile.DeterminationSlashProjectile;
import com.github.ixrotro.trnightmare.event.FastSkillTicker;
import com.github.ixrotro.trnightmare.registry.NightmareMobEffects;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;
import io.github.manasmods.tensura.util.EnergyHelper;

import java.util.ArrayList;

import net.minecraft.ChatFormatting;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/** Soul of Determination. Cheat-death mechanic. */
public class DeterminationSoulSkill extends HumanSoulSkill implements FastSkillTicker.FastTicking {
    /**
     * Mode indices, also used as cooldown slots; nextMode cycles them 0 → 1 → 2 → 0, or the other
     * way when reversed.
     */
    public static final int MODE_SAVE = 0;
    public static final int MODE_LOAD = 1;
    public static final int MODE_SLASH = 2;

    /**
     * Defaults used when the config registry returns no root config or no SoulDetermination
     * section.
     */
    private static final NightmareIntrinsicSkillConfig.SoulDetermination FALLBACK =
            new NightmareIntrinsicSkillConfig.SoulDetermination();

    private static NightmareIntrinsicSkillConfig.SoulDetermination cfg() {
        NightmareIntrinsicSkillConfig root =
                ConfigRegistry.getConfig(NightmareIntrinsicSkillConfig.class);
        return root != null && root.SoulDetermination != null ? root.SoulDetermination : FALLBACK;
    }

    // Persistent tag keys.
    private static final String TAG_SAVE_READY = "DeterminationSaveReady";
    /**
     * Snapshot written by save() and read by loadSave() and refuse(); a new save overwrites every
     * field.
     */
    private static final String TAG_SAVE_X = "DeterminationSaveX";
    private static final String TAG_SAVE_Y = "DeterminationSaveY";
    private static final String TAG_SAVE_Z = "DeterminationSaveZ";
    private static final String TAG_SAVE_YAW = "DeterminationSaveYaw";
    private static final String TAG_SAVE_PITCH = "DeterminationSavePitch";
    private static final String TAG_SAVE_DIM = "DeterminationSaveDim";
    private static final String TAG_SAVE_HEALTH = "DeterminationSaveHealth";
    private static final String TAG_SAVE_MP = "DeterminationSaveMP";
    private static final String TAG_SAVE_AP = "DeterminationSaveAP";
    private static final String TAG_SAVE_SHP = "DeterminationSaveSHP";
    /**
     * Near-deaths refused in the current window; it is reset to 0 when the window expires or a
     * death goes through.
     */
    private static final String TAG_KILLS = "DeterminationKills";
    /**
     * Game tick at which the kill window closes; 0 means no window is open.
     */
    private static final String TAG_WINDOW_END = "DeterminationWindowEnd";
    /**
     * Absolute game ticks ending paralysis, immortality and the damage boost; an absent key reads
     * as 0, so each state counts as over.
     */
    private static final String TAG_ANIM_END = "DeterminationAnimEnd";
    private static final String TAG_IMMORTAL_END = "DeterminationImmortalEnd";
    private static final String TAG_BOOST_END = "DeterminationBoostEnd";
    /**
     * Position the player is held at during the refusal animation; the presence of X alone signals
     * that an anchor is set.
     */
    private static final String TAG_ANCHOR_X = "DeterminationAnchorX";
    private static final String TAG_ANCHOR_Y = "DeterminationAnchorY";
    private static final String TAG_ANCHOR_Z = "DeterminationAnchorZ";
    /**
     * Compound that maps a damage-type id to the game tick at which resistance to that type
     * lapses.
     */
    private static final String TAG_RESISTS = "DeterminationResists";

    /**
     * Squared distance, so 0.05 blocks squared is 0.0025; smaller drift is not corrected by a
     * teleport.
     */
    private static final double ANCHOR_SLACK_SQR = 0.0025D; // 0.05 block before correcting

    @Override
    public SoulTrait soul() {
        return SoulTrait.DETERMINATION;
    }

    @Override
    public int soulColor() {
        return 0xFF0000;
    }

    @Override
    public int getModes(ManasSkillInstance instance) {
        return 3;
    }

    @Override
    public int nextMode(LivingEntity entity, ManasSkillInstance instance, int currentMode, boolean reverse) {
        if (reverse) {
            // Example: reversing from SAVE (0) wraps to SLASH (2), and from LOAD (1) it goes to
            // SAVE (0).
            return currentMode == MODE_SAVE ? MODE_SLASH : currentMode - 1;
        }
        return currentMode == MODE_SLASH ? MODE_SAVE : currentMode + 1;
    }

    @Override
    public String getModeId(ManasSkillInstance instance, int mode) {
        return switch (mode) {
            case MODE_SAVE -> "soul_determination.save";
            case MODE_LOAD -> "soul_determination.load";
            case MODE_SLASH -> "soul_determination.slash";
            default -> super.getModeId(instance, mode);
        };
    }

    @Override
    public Component getModeName(ManasSkillInstance instance, int mode) {
        // Builds keys such as "trnightmare.skill.mode.soul_determination.save"; unknown modes use
        // the parent's id.
        return Component.translatable("trnightmare.skill.mode." + getModeId(instance, mode));
    }

    @Override
    public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
        // Only the slash consumes magicules; save and load are free and are limited only by
        // cooldowns.
        return mode == MODE_SLASH ? cfg().slashMagiculeCost : 0.0;
    }

    @Override
    public boolean canTick(ManasSkillInstance instance, LivingEntity entity) {
        return true;
    }

    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {
        // Key presses are ignored for non-server players and while the refusal animation is still
        // running.
        if (!(entity instanceof ServerPlayer player) || isAnimating(instance, player)) return;
        switch (mode) {
            case MODE_SAVE -> save(instance, player);
            case MODE_LOAD -> manualLoad(instance, player);
            case MODE_SLASH -> slash(instance, player, mode);
            default -> {
            }
        }
    }

    // ---- Passive ----

    @Override
    public void onTick(ManasSkillInstance instance, LivingEntity entity) {
        if (!(entity instanceof ServerPlayer player)) return;

        CompoundTag tag = instance.getOrCreateTag();
        // Clears a stale kill count once game time passes the window end; the count check avoids
        // marking dirty on every tick.
        long now = player.level().getGameTime();
        if (tag.getInt(TAG_KILLS) > 0 && now >= tag.getLong(TAG_WINDOW_END)) {
            tag.putInt(TAG_KILLS, 0);
            instance.markDirty();
        }
        // Expire elapsed resistances once a second.
        if (now % 20L == 0L && pruneResists(tag, now)) {
            instance.markDirty();
        }
    }

    /**
     * Returns false while the immortality end tick lies in the future, so no damage lands before
     * the other hooks run.
     */
    @Override
    public boolean onBeingDamaged(ManasSkillInstance instance, LivingEntity entity, DamageSource source, float damage) {
        // Immortality is immune to everything.
        return !isImmortal(instance, entity);
    }

    /**
     * Scales incoming damage by resistDamageTaken for damage types with a live entry; a missing
     * entry reads as 0, which is never later than game time.
     */
    public boolean onTakenDamage(ManasSkillInstance instance, LivingEntity entity, DamageSource source,
                                 Changeable<Float> damage) {
        CompoundTag tag = instance.getOrCreateTag();
        CompoundTag resists = tag.getCompound(TAG_RESISTS);
        String type = damageTypeId(source);
        if (resists.getLong(type) > entity.level().getGameTime()) {
            damage.set(damage.get() * cfg().resistDamageTaken);
        }
        return true;
    }

    @Override
    public boolean onDamageEntity(ManasSkillInstance instance, LivingEntity entity, LivingEntity target,
                                  DamageSource source, Changeable<Float> damage) {
        if (isAnimating(instance, entity)) return false; // paralyzed
        long now = entity.level().getGameTime();
        CompoundTag tag = instance.getOrCreateTag();
        // The boost applies only after the animation ends and before the boost tick; with
        // animation ending at 100 and damageBoostSeconds 5, hits from tick 100 to 199 are
        // multiplied.
        if (now >= tag.getLong(TAG_ANIM_END) && now < tag.getLong(TAG_BOOST_END)) {
            damage.set(damage.get() * cfg().damageBoostMultiplier);
        }
        return true;
    }

    @Override
    public boolean onDeath(ManasSkillInstance instance, LivingEntity entity, DamageSource source) {
        // Returning true lets the death proceed; entities that are not server players, entities
        // still alive, and deaths already being finalized get no refusal.
        if (!(entity instanceof ServerPlayer player)
                || entity.isAlive() || SoulDeathAnimation.isFinalizing(entity)) {
            return true;
        }
        CompoundTag tag = instance.getOrCreateTag();

        // Clearing the window and resistances here means this death is never counted and never
        // refused.
        if (source.is(DamageTypes.GENERIC_KILL)) {
            // Killed outright: the Soul shatters for good.
            endWindow(tag);
            instance.markDirty();
            return true;
        }

        long now = player.level().getGameTime();
        // While immortal, the death is cancelled and health floored at 1 without adding a kill or
        // starting a new refusal.
        if (isImmortal(instance, player)) {
            // Write off the killing blow's lethal overkill.
            player.setHealth(Math.max(1.0F, player.getHealth()));
            return false;
        }

        if (now >= tag.getLong(TAG_WINDOW_END)) {
            tag.putInt(TAG_KILLS, 0); // a death arriving after the window opens a new one
        }
        // Example with killsToDie 3: the first and second deaths are refused, and the third
        // reaches 3 and dies normally.
        int kills = tag.getInt(TAG_KILLS) + 1;
        if (kills >= cfg().killsToDie) {
            endWindow(tag); // normal death follows
            instance.markDirty();
            return true;
        }

        // Only the first refusal arms the window, so later refusals never extend it.
        if (kills == 1) {
            tag.putLong(TAG_WINDOW_END, now + cfg().windowSeconds * 20L); // arm the window on the first near-death
        }
        tag.putInt(TAG_KILLS, kills);
        refuse(instance, player, source, kills, now);
        instance.markDirty();
        return false;
    }

    /** The Soul refuses death: animation, save-load, Determined effect, temporary immortality and resistance. */
    private void refuse(ManasSkillInstance instance, ServerPlayer player, DamageSource source,
                        int kills, long now) {
        NightmareIntrinsicSkillConfig.SoulDetermination cfg = cfg();
        CompoundTag tag = instance.getOrCreateTag();

        // Immortality and the boost are timed from the end of the animation, while resistance is
        // timed from now.
        long animEnd = now + SoulDeathAnimation.REFUSE_TICKS;
        tag.putLong(TAG_ANIM_END, animEnd);
        tag.putLong(TAG_IMMORTAL_END, animEnd + cfg.immortalSeconds * 20L);
        tag.putLong(TAG_BOOST_END, animEnd + cfg.damageBoostSeconds * 20L);
        // Removing the anchor makes any fast tick that runs before the deferred task exit at once
        // instead of holding an old position.
        tag.remove(TAG_ANCHOR_X); // recaptured once the snap-back teleport lands
        // The resists compound is written back with put so that a compound created fresh for a
        // missing key is stored.
        CompoundTag resists = tag.getCompound(TAG_RESISTS);
        resists.putLong(damageTypeId(source), now + cfg.resistSeconds * 20L);
        tag.put(TAG_RESISTS, resists);

        boolean hasSave = tag.getBoolean(TAG_SAVE_READY);
        // With a save, health is the saved value clamped to [1, max]; without one, for example max
        // 20 and fraction 0.25, it is 5.
        player.setHealth(hasSave
                ? Math.max(1.0F, Math.min(player.getMaxHealth(), tag.getFloat(TAG_SAVE_HEALTH)))
                : Math.max(1.0F, player.getMaxHealth() * cfg.noSaveHealthFraction));
        player.clearFire();
        // Iterates a copy because removing effects changes the player's active-effect collection.
        for (MobEffectInstance effect : new ArrayList<>(player.getActiveEffects())) {
            if (effect.getEffect().value().getCategory() == MobEffectCategory.HARMFUL) {
                player.removeEffect(effect.getEffect());
            }
        }
        // Shows refusals so far against the number that can be refused, which is one less than
        // killsToDie.
        player.displayClientMessage(Component.translatable("trnightmare.skill.soul_determination.refused",
                kills, cfg.killsToDie - 1).withStyle(ChatFormatting.RED), true);
        instance.addMasteryPoint(player);

        // The snap-back, effect and anchoring run as a later server task.
        int windowTicksLeft = (int) Math.max(1L, tag.getLong(TAG_WINDOW_END) - now);
        // The deferred task shares this tag object; loadSave is called without restoring magicule
        // or aura, and the anchor is read after the teleport so it holds the player at the save
        // point.
        player.server.execute(() -> {
            if (hasSave) loadSave(player, tag, false);
            applyDetermined(player, kills, windowTicksLeft);
            Vec3 anchor = player.position();
            tag.putDouble(TAG_ANCHOR_X, anchor.x);
            tag.putDouble(TAG_ANCHOR_Y, anchor.y);
            tag.putDouble(TAG_ANCHOR_Z, anchor.z);
            instance.markDirty();
            SoulDeathAnimation.playRefused(player, soulColor());
            FastSkillTicker.start(player, this); // anchor in place during the animation
        });
    }

    /** Per-kill Determined instance, expiring with the kill window. */
    private static void applyDetermined(ServerPlayer player, int stacks, int durationTicks) {
        // Amplifier is stacks - 1, so the first refusal gives level 0 and the second level 1; each
        // refusal adds a new instance with the remaining window duration.
        player.addEffect(new MobEffectInstance(NightmareMobEffects.DETERMINED, durationTicks,
                stacks - 1, false, false, true));
        DeterminedEffect.refill(player);
    }

    // ---- Paralysis anchor (FastTicking; only active during the refusal animation) ----

    @Override
    public boolean onFastTick(ManasSkillInstance instance, LivingEntity entity) {
        if (!(entity instanceof ServerPlayer player)) return false;
        CompoundTag tag = instance.getOrCreateTag();
        // Fast ticking stops once the animation end passes or no anchor is stored; returning false
        // leaves the fast set.
        if (player.level().getGameTime() >= tag.getLong(TAG_ANIM_END)
                || !tag.contains(TAG_ANCHOR_X)) {
            return false; // paralysis ended - leave the fast set
        }
        holdAtAnchor(player, tag);
        return true;
    }

    private static void holdAtAnchor(ServerPlayer player, CompoundTag tag) {
        double x = tag.getDouble(TAG_ANCHOR_X);
        double y = tag.getDouble(TAG_ANCHOR_Y);
        double z = tag.getDouble(TAG_ANCHOR_Z);
        // Teleports only past the slack, but velocity and fall distance are cleared on every fast
        // tick.
        if (player.distanceToSqr(x, y, z) > ANCHOR_SLACK_SQR) {
            player.connection.teleport(x, y, z, player.getYRot(), player.getXRot());
        }
        player.setDeltaMovement(Vec3.ZERO);
        player.resetFallDistance();
    }

    // ---- State helpers ----

    private static void endWindow(CompoundTag tag) {
        // Resets only kill count, window and resistances; the save snapshot and the end ticks stay
        // as they are.
        tag.putInt(TAG_KILLS, 0);
        tag.putLong(TAG_WINDOW_END, 0L);
        tag.remove(TAG_RESISTS);
    }

    /** Drop lapsed resistances (checked on a 1-second cadence; exactness isn't needed). */
    private static boolean pruneResists(CompoundTag tag, long now) {
        if (!tag.contains(TAG_RESISTS)) return false;
        CompoundTag resists = tag.getCompound(TAG_RESISTS);
        // Removes each resistance whose expiry tick is at or before now.
        boolean changed = resists.getAllKeys().removeIf(key -> resists.getLong(key) <= now);
        // An emptied compound is dropped from the tag and reported as a change, so the caller
        // marks the instance dirty.
        if (resists.isEmpty()) {
            tag.remove(TAG_RESISTS);
            return true;
        }
        return changed;
    }

    /**
     * Both checks use strict less-than against a stored tick, so the state ends exactly at that
     * tick and is false when the key is absent.
     */
    private static boolean isAnimating(ManasSkillInstance instance, LivingEntity entity) {
        return entity.level().getGameTime() < instance.getOrCreateTag().getLong(TAG_ANIM_END);
    }

    private static boolean isImmortal(ManasSkillInstance instance, LivingEntity entity) {
        return entity.level().getGameTime() < instance.getOrCreateTag().getLong(TAG_IMMORTAL_END);
    }

    private static String damageTypeId(DamageSource source) {
        // Uses the registered damage-type location, such as "minecraft:fall", and falls back to
        // the source's message id when the type has no key.
        return source.typeHolder().unwrapKey()
                .map(key -> key.location().toString())
                .orElse(source.getMsgId());
    }

    // ---- Save / load ----

    private void save(ManasSkillInstance instance, ServerPlayer player) {
        CompoundTag tag = instance.getOrCreateTag();
        // Captures position, view angles, dimension, health, magicule, aura and spiritual health
        // in one snapshot.
        IExistence existence = TensuraStorages.getExistenceFrom(player);
        tag.putBoolean(TAG_SAVE_READY, true);
        tag.putDouble(TAG_SAVE_X, player.getX());
        tag.putDouble(TAG_SAVE_Y, player.getY());
        tag.putDouble(TAG_SAVE_Z, player.getZ());
        tag.putFloat(TAG_SAVE_YAW, player.getYRot());
        tag.putFloat(TAG_SAVE_PITCH, player.getXRot());
        tag.putString(TAG_SAVE_DIM, player.level().dimension().location().toString());
        tag.putFloat(TAG_SAVE_HEALTH, player.getHealth());
        tag.putDouble(TAG_SAVE_MP, existence.getMagicule());
        tag.putDouble(TAG_SAVE_AP, existence.getAura());
        tag.putDouble(TAG_SAVE_SHP, existence.getSpiritualHealth());

        instance.setCoolDown(cfg().saveCooldownSeconds, MODE_SAVE);
        instance.addMasteryPoint(player);
        instance.markDirty();
        playSound(player, SoundEvents.AMETHYST_BLOCK_CHIME, 1.5F);
        player.displayClientMessage(Component.translatable("trnightmare.skill.soul_determination.saved")
                .withStyle(ChatFormatting.YELLOW), false);
    }

    private void manualLoad(ManasSkillInstance instance, ServerPlayer player) {
        CompoundTag tag = instance.getOrCreateTag();
        if (!tag.getBoolean(TAG_SAVE_READY)) {
            player.displayClientMessage(Component.translatable("trnightmare.skill.soul_determination.no_save")
                    .withStyle(ChatFormatting.GRAY), true);
            return;
        }
        // A missing dimension aborts the load before cooldown, mastery or the dirty mark are
        // applied.
        if (!loadSave(player, tag, true)) return;

        instance.setCoolDown(cfg().loadCooldownSeconds, MODE_LOAD);
        instance.addMasteryPoint(player);
        instance.markDirty();
        player.displayClientMessage(Component.translatable("trnightmare.skill.soul_determination.loaded")
                .withStyle(ChatFormatting.YELLOW), false);
    }

    /** @return false when the saved dimension no longer exists. */
    private static boolean loadSave(ServerPlayer player, CompoundTag tag, boolean restoreEnergy) {
        // The dimension string saved by save() is parsed back into a level key and looked up on
        // the server.
        ResourceKey<Level> dimension = ResourceKey.create(Registries.DIMENSION,
                ResourceLocation.parse(tag.getString(TAG_SAVE_DIM)));
        ServerLevel level = player.server.getLevel(dimension);
        if (level == null) {
            player.displayClientMessage(Component.translatable("trnightmare.skill.soul_determination.no_save")
                    .withStyle(ChatFormatting.GRAY), true);
            return false;
        }
        player.teleportTo(level,
                tag.getDouble(TAG_SAVE_X), tag.getDouble(TAG_SAVE_Y), tag.getDouble(TAG_SAVE_Z),
                tag.getFloat(TAG_SAVE_YAW), tag.getFloat(TAG_SAVE_PITCH));
        player.resetFallDistance();
        // Health is clamped to [1, current max], so a save taken at higher max health cannot
        // overfill.
        player.setHealth(Math.max(1.0F, Math.min(player.getMaxHealth(), tag.getFloat(TAG_SAVE_HEALTH))));
        IExistence existence = TensuraStorages.getExistenceFrom(player);
        // Spiritual health is restored on every load; magicule and aura only on a manual load,
        // each capped at the current maximum.
        existence.setSpiritualHealth(tag.getDouble(TAG_SAVE_SHP));
        if (restoreEnergy) {
            existence.setMagicule(Math.min(EnergyHelper.getMaxMagicule(player), tag.getDouble(TAG_SAVE_MP)));
            existence.setAura(Math.min(EnergyHelper.getMaxAura(player), tag.getDouble(TAG_SAVE_AP)));
        }
        existence.markDirty();
        playSound(player, SoundEvents.CHORUS_FRUIT_TELEPORT, 1.2F);
        return true;
    }

    // ---- Slash ----

    private void slash(ManasSkillInstance instance, ServerPlayer player, int mode) {
        // Returns without cooldown when isOutOfEnergy reports the mode's cost cannot be paid.
        if (EnergyHelper.isOutOfEnergy(player, instance, mode)) return;

        NightmareIntrinsicSkillConfig.SoulDetermination cfg = cfg();
        // The projectile takes speed and damage from config, is linked to this skill and mode, is
        // aimed from the player, and then joins the level.
        DeterminationSlashProjectile slash = new DeterminationSlashProjectile(player.level(), player);
        slash.setSpeed(cfg.slashSpeed);
        slash.setDamage(cfg.slashDamage);
        slash.setSkill(player, instance, this, mode);
        slash.setPosAndShoot(player);
        player.level().addFreshEntity(slash);

        playSound(player, SoundEvents.PLAYER_ATTACK_SWEEP, 0.7F);
        instance.setCoolDown(cfg.slashCooldownSeconds, mode);
        instance.addMasteryPoint(player);
    }

    private static void playSound(ServerPlayer player, SoundEvent sound, float pitch) {
        // A null player argument means the sound is sent to every nearby listener, the caster
        // included.
        player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
                sound, SoundSource.PLAYERS, 1.0F, pitch);
    }
}
