/*
 * Provides an ultimate skill with six key modes: a timed damaging field around the user, a
 * persistent water clone that takes the owner's place on death, a rain window that drops exploding
 * illusion clones, projectile volleys, a held area pulse with three sub-modes, and a held dash.
 * Timed effects are kept as absolute end game-times in the skill instance tag. onTick runs its
 * body at most once per game time, requests fast ticking while either window is open, and the fast
 * tick does the field and rain work. Rain bursts wait in a static list that the server-tick hook
 * resolves when each is due. The nested event hooks add clone immunity, field damage reduction,
 * crit repositioning and the death-to-clone transfer.
 */
package com.github.ixrotro.trnightmare.ability.skill.ultimate;

import com.github.ixrotro.trnightmare.ability.evolution.EvolutionCondition;
import com.github.ixrotro.trnightmare.ability.evolution.UltimateEvolutionHelper;
import com.github.ixrotro.trnightmare.compat.tensura.LegacySkillHelper;
import com.github.ixrotro.trnightmare.compat.tensura.LegacyTensuraDamageSources;
import com.github.ixrotro.trnightmare.config.ability.skill.NightmareUltSkillConfig;
import com.github.ixrotro.trnightmare.event.FastSkillTicker;
import com.github.ixrotro.trnightmare.feature.mysticism.NoblePhantasmCombatHooks;
import com.github.ixrotro.trnightmare.registry.UltimateSkills;
import com.github.ixrotro.trnightmare.registry.UniqueSkills;
import com.github.ixrotro.trnightmare.world.TRNightmareGamerules;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.SkillUtils;
import io.github.manasmods.tensura.ability.TensuraSkill;
import io.github.manasmods.tensura.ability.magic.Element;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.ability.skill.extra.BodyDoubleSkill;
import io.github.manasmods.tensura.damage.TensuraDamageHelper;
import io.github.manasmods.tensura.damage.TensuraDamageSource;
import io.github.manasmods.tensura.entity.human.CloneEntity;
import io.github.manasmods.tensura.entity.projectile.TensuraFlyingProjectile;
import io.github.manasmods.tensura.entity.projectile.magic.WaterBallProjectile;
import io.github.manasmods.tensura.entity.projectile.magic.WaterBladeProjectile;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.registry.skill.ExtraSkills;
import io.github.manasmods.tensura.registry.sound.TensuraSoundEvents;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;
import io.github.manasmods.tensura.util.EnergyHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.arguments.EntityAnchorArgument;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.CriticalHitEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.jetbrains.annotations.Nullable;

/**
 * Acquired through checkAcquiringRequirement as an evolution of the Deluge unique skill, and
 * registered with the fast ticker so the windowed effects can run in onFastTick.
 */
public class LivyatanSkill extends UltimateSkill implements FastSkillTicker.FastTicking {
    private static final ResourceLocation ICON = ResourceLocation.fromNamespaceAndPath("trnightmare", "textures/ability/skill/unique/deluge.png");
    /**
     * Mode indices run 0 to 5, matching getModes returning 6; onPressed, onHeld, getModeName and
     * getModeId all switch on these values, so renumbering one changes which action a mode slot
     * triggers.
     */
    private static final int MODE_WORLD_OF_FLOODS = 0;
    private static final int MODE_WATER_CLONE = 1;
    private static final int MODE_FLOOD_THE_SKY = 2;
    private static final int MODE_WATER_BARRAGE = 3;
    private static final int MODE_REJECTION = 4;
    private static final int MODE_SLIP = 5;

    /**
     * Sub-modes of the held pulse, stored under TAG_REJECTION_MODE and cycled 0 → 1 → 2 → 0 by a
     * sneaking press while the pulse mode is selected.
     */
    private static final int REJECTION_REJECTION = 0;
    private static final int REJECTION_DEFENSE = 1;
    private static final int REJECTION_OFFENSE = 2;

    /**
     * The two _UNTIL keys hold absolute game times, and getLong reads a missing key as 0, so an
     * unset window counts as already expired.
     */
    private static final String TAG_WORLD_UNTIL = "trnightmare_livyatan_world_until";
    private static final String TAG_FLOOD_SKY_UNTIL = "trnightmare_livyatan_flood_sky_until";
    private static final String TAG_REJECTION_MODE = "trnightmare_livyatan_rejection_mode";
    /**
     * Written both to the owner's persistent data and to the skill tag; the death hook and clone
     * discarding read the persistent-data copy.
     */
    private static final String TAG_CLONE_UUID = "trnightmare_livyatan_clone_uuid";
    /**
     * Holds the game time of the last death transfer, so a second death event in that same tick is
     * not transferred again.
     */
    private static final String TAG_TRANSFERRED = "trnightmare_livyatan_transferred";
    private static final String TAG_LAST_EMITTER_TICK = "trnightmare_livyatan_last_emit";
    /** Last game tick this skill ran a {@code onTick(world time)} body for this instance. */
    private static final String TAG_WORLD_LAST_TICK = "tk_world_last_tick";
    /**
     * Records the game time of the last rain wave so tickFloodSky emits one wave per game time
     * even if fast ticks run several times within it.
     */
    private static final String TAG_FLOOD_TICK = "tk_flood_tick";
    /**
     * Both markers live on the clone entity's own persistent data; findWaterClone accepts a clone
     * only when the flag is set and the owner UUID matches the player.
     */
    private static final String TAG_WATER_CLONE = "trnightmare_livyatan_water_clone";
    private static final String TAG_WATER_OWNER = "tk_water_owner";

    /**
     * Shared by every user and level; tickFloodSky appends, Hooks.onServerTick removes entries
     * when due or when their visual is gone, and server stop clears it.
     */
    private static final List<FloodBurst> FLOOD_BURSTS = new ArrayList<>();

    public LivyatanSkill() {
        super(Skill.SkillType.ULTIMATE);
    }

    /**
     * Falls back to a fresh default Livyatan section when the registry has no config or its
     * Livyatan field is null, so callers never receive null.
     */
    private static NightmareUltSkillConfig.Livyatan cfg() {
        NightmareUltSkillConfig root = ConfigRegistry.getConfig(NightmareUltSkillConfig.class);
        return root != null && root.Livyatan != null ? root.Livyatan : new NightmareUltSkillConfig.Livyatan();
    }

    @Override
    public NightmareUltSkillConfig.Default DefaultConfig() {
        return cfg();
    }

    @Override
    public @Nullable ResourceLocation getSkillIcon() {
        return ICON;
    }

    @Override
    public double getDefaultAcquiringMagiculeCost() {
        return cfg().mpAcquirement;
    }

    @Override
    public int getMaxMastery() {
        NightmareUltSkillConfig root = ConfigRegistry.getConfig(NightmareUltSkillConfig.class);
        // 15000 applies only when no config is registered at all.
        return root != null ? root.ultMasteryConfig.masterySinUlt : 15000;
    }

    @Override
    public boolean canLearnSkill(ManasSkillInstance instance, LivingEntity entity) {
        // Both the gamerule and the config switch must be on for the skill to be learnable.
        return entity.level().getGameRules().getBoolean(TRNightmareGamerules.NIGHTMARE_ULTS) && cfg().enableUltimateEvolution();
    }

    @Override
    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity entity) {
        return true;
    }

    @Override
    public void onToggleOn(ManasSkillInstance instance, LivingEntity entity) {
        if (entity.level().isClientSide()) {
            return;
        }
        // Set on toggle-on and removed on toggle-off, on the server only, so the tag carries the
        // toggle state; marking dirty makes the change sync.
        instance.getOrCreateTag().putBoolean("trnightmare_livyatan_water_authority", true);
        instance.markDirty();
    }

    @Override
    public void onToggleOff(ManasSkillInstance instance, LivingEntity entity) {
        if (entity.level().isClientSide()) {
            return;
        }
        instance.getOrCreateTag().remove("trnightmare_livyatan_water_authority");
        instance.markDirty();
    }

    @Override
    public boolean checkAcquiringRequirement(Player entity, double newEP) {
        // The cheap gamerule, config and EP checks run before any skill lookups; for example newEP
        // 1,999,999 returns false at the EP check without touching the skill list.
        if (!entity.level().getGameRules().getBoolean(TRNightmareGamerules.AUTOMATIC_EVOLUTION)) return false;
        if (!entity.level().getGameRules().getBoolean(TRNightmareGamerules.NIGHTMARE_ULTS)) return false;
        if (!cfg().enableUltimateEvolution()) return false;
        if (newEP < 2_000_000.0D) return false;
        // Stops re-evolving a player who already has this skill.
        if (SkillAPI.getSkillsFrom(entity).getLearnedSkills().stream().map(ManasSkillInstance::getSkill).toList().contains(this)) return false;
        if (!SkillUtils.isSkillMastered(entity, UniqueSkills.DELUGE.get())) return false;
        if (!(isMasteredSkill(entity, "tensura:mana_manipulation") || isMasteredSkill(entity, "tensura:law_manipulation"))) return false;
        // The helper receives the same condition list exposed by livyatanEvolutionConditions plus
        // the Deluge skill as the unique being evolved from, and its result decides acquisition.
        return UltimateEvolutionHelper.tryEvolveFromUnique(entity, UltimateSkills.LIVYATAN.get(), livyatanEvolutionConditions(), Component.translatable("trnightmare.evolution.livyatan").withStyle(ChatFormatting.AQUA), UniqueSkills.DELUGE.get());
    }

    @Override
    public void onLearnSkill(ManasSkillInstance instance, LivingEntity entity) {
        super.onLearnSkill(instance, entity);
        // Each newly learned instance starts in the damaging sub-mode; cycling then moves it to
        // defense and offense.
        instance.getOrCreateTag().putInt(TAG_REJECTION_MODE, REJECTION_REJECTION);
        instance.markDirty();
    }

    @Override
    public boolean canTick(ManasSkillInstance instance, LivingEntity entity) {
        // Ticks whenever mastery is zero or above.
        return instance.getMastery() >= 0.0D;
    }

    @Override
    public void onTick(ManasSkillInstance instance, LivingEntity entity) {
        if (entity.level().isClientSide()) {
            return;
        }
        CompoundTag tag = instance.getOrCreateTag();
        long now = entity.level().getGameTime();
        // The stamp makes the rest of the body run at most once per game time for this instance,
        // even if onTick is called more than once in a tick.
        if (tag.contains(TAG_WORLD_LAST_TICK) && tag.getLong(TAG_WORLD_LAST_TICK) == now) {
            return;
        }
        tag.putLong(TAG_WORLD_LAST_TICK, now);

        // Requests fast ticking on each game tick while a window is open, so windows still in the
        // saved tag keep their per-tick work.
        if (hasActiveWindow(tag, now)) {
            FastSkillTicker.start(entity, this);
        }
        tickThoughtDeacceleration(instance, entity, tag);
        // Runs every game tick outside the window check, so the dodge-negation modifier is removed
        // on the first tick after the rain window ends.
        syncFloodSkyDodgeBypass(instance, entity);
    }

    @Override
    public boolean onFastTick(ManasSkillInstance instance, LivingEntity entity) {
        // Runs the field first, then the rain; the return tells the fast ticker whether either
        // window is still open at the current game time.
        CompoundTag tag = instance.getOrCreateTag();
        tickWorldOfFloods(instance, entity, tag);
        tickFloodSky(instance, entity, tag);
        return hasActiveWindow(tag, entity.level().getGameTime());
    }

    private static boolean hasActiveWindow(CompoundTag tag, long now) {
        // Open if either window is still ahead; for example now 1000 with the field ending at 800
        // and the rain at 3400 gives true.
        return now < tag.getLong(TAG_WORLD_UNTIL) || now < tag.getLong(TAG_FLOOD_SKY_UNTIL);
    }

    @Override
    public int getModes(ManasSkillInstance instance) {
        return 6;
    }

    @Override
    public int nextMode(LivingEntity entity, ManasSkillInstance instance, int mode, boolean reverse) {
        // Wraps at both ends: forward from 5 gives 0, reverse from 0 gives 5.
        int max = getModes(instance) - 1;
        return reverse ? (mode == 0 ? max : mode - 1) : (mode == max ? 0 : mode + 1);
    }

    @Override
    public Component getModeName(ManasSkillInstance instance, int mode) {
        return switch (mode) {
            case MODE_WORLD_OF_FLOODS -> Component.translatable("trnightmare.skill.mode.livyatan.world_of_floods");
            case MODE_WATER_CLONE -> Component.translatable("trnightmare.skill.mode.livyatan.water_clone");
            case MODE_FLOOD_THE_SKY -> Component.translatable("trnightmare.skill.mode.livyatan.flood_the_sky");
            case MODE_WATER_BARRAGE -> Component.translatable("trnightmare.skill.mode.livyatan.water_barrage");
            case MODE_REJECTION -> Component.translatable("trnightmare.skill.mode.livyatan.rejection");
            case MODE_SLIP -> Component.translatable("trnightmare.skill.mode.livyatan.slip");
            // Indices outside 0 to 5 get an empty name.
            default -> Component.empty();
        };
    }

    @Override
    public String getModeId(ManasSkillInstance instance, int mode) {
        return switch (mode) {
            case MODE_WORLD_OF_FLOODS -> "trnightmare.skill.mode.livyatan.world_of_floods";
            case MODE_WATER_CLONE -> "trnightmare.skill.mode.livyatan.water_clone";
            case MODE_FLOOD_THE_SKY -> "trnightmare.skill.mode.livyatan.flood_the_sky";
            case MODE_WATER_BARRAGE -> "trnightmare.skill.mode.livyatan.water_barrage";
            case MODE_REJECTION -> "trnightmare.skill.mode.livyatan.rejection";
            case MODE_SLIP -> "trnightmare.skill.mode.livyatan.slip";
            // Unknown indices fall back to the superclass id.
            default -> super.getModeId(instance, mode);
        };
    }

    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {
        // Press handling covers the first four modes; in the pulse mode a press only cycles the
        // sub-mode while sneaking, and the dash mode does nothing on press because it runs from
        // onHeld.
        switch (mode) {
            case MODE_WORLD_OF_FLOODS -> activateWorldOfFloods(instance, entity);
            case MODE_WATER_CLONE -> spawnWaterClone(instance, entity);
            case MODE_FLOOD_THE_SKY -> activateFloodTheSky(instance, entity);
            // Sneaking selects the six-projectile volley and its separate cost.
            case MODE_WATER_BARRAGE -> fireWaterBarrage(instance, entity, entity.isShiftKeyDown());
            case MODE_REJECTION -> {
                if (entity.isShiftKeyDown()) cycleRejectionMode(instance, entity);
            }
            default -> {
            }
        }
    }

    @Override
    public boolean onHeld(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int mode) {
        // Returns true only for the two held modes; every other mode reports false.
        if (mode == MODE_REJECTION) {
            runRejection(instance, entity, heldTicks);
            return true;
        }
        if (mode == MODE_SLIP) {
            runSlip(instance, entity, heldTicks);
            return true;
        }
        return false;
    }

    @Override
    public boolean onDamageEntity(ManasSkillInstance instance, LivingEntity user, LivingEntity target, DamageSource source, Changeable<Float> amount) {
        // Multiplies water damage by 6 while toggled on, for example 10 becomes 60; the hit is
        // always allowed to proceed.
        if (instance.isToggled() && isWaterDamageSource(source)) {
            amount.set(amount.get() * 6.0F);
        }
        return true;
    }

    /**
     * A press acts as a switch: with a session already active it ends it and zeroes both windows,
     * which also cuts short a rain window started from the rain mode.
     */
    private void activateWorldOfFloods(ManasSkillInstance instance, LivingEntity entity) {
        if (!(entity.level() instanceof ServerLevel level)) return;
        CompoundTag tag = instance.getOrCreateTag();
        if (LivyatanWorldSessionHelper.isActive(entity.getUUID())) {
            LivyatanWorldSessionHelper.end(entity, instance);
            tag.putLong(TAG_WORLD_UNTIL, 0L);
            tag.putLong(TAG_FLOOD_SKY_UNTIL, 0L);
            instance.markDirty();
            return;
        }
        // Checked before begin() so that a press without the magicule moves nobody.
        if (TensuraStorages.getExistenceFrom(entity).getMagicule() < cfg().worldOfFloodsCost) return;
        // If the session helper refuses to start, the press returns before anything is spent.
        boolean started = LivyatanWorldSessionHelper.begin(entity, instance, cfg().worldOfFloodsRadius, 2400);
        if (!started) return;
        // When the drain fails after the session has begun, the session is ended again so it does
        // not run unpaid.
        if (!spendMagicule(entity, instance, cfg().worldOfFloodsCost)) {
            LivyatanWorldSessionHelper.end(entity, instance);
            return;
        }
        level.playSound(null, entity.getX(), entity.getY(), entity.getZ(), SoundEvents.BEACON_ACTIVATE, SoundSource.PLAYERS, 0.9F, 1.0F);
        // 2400 ticks is two minutes at 20 ticks per second; started at game time 5000 the field
        // lasts until 7400.
        tag.putLong(TAG_WORLD_UNTIL, level.getGameTime() + 2400L);
        if (instance.isMastered(entity)) {
            // A mastered user also gets a rain window of the same length, but unlike the rain mode
            // this path neither changes the weather nor charges the rain cost.
            tag.putLong(TAG_FLOOD_SKY_UNTIL, level.getGameTime() + 2400L);
        }
        // Fast ticking starts right away so the field acts before the next onTick.
        FastSkillTicker.start(entity, this);
        instance.markDirty();
        addMasteryPoint(instance, entity);
    }

    private void spawnWaterClone(ManasSkillInstance instance, LivingEntity entity) {
        if (!(entity.level() instanceof ServerLevel level)) return;
        // Payment comes first; a failed drain leaves any existing clone in place.
        if (!spendMagicule(entity, instance, cfg().cloneCost)) return;
        CompoundTag ownerTag = entity.getPersistentData();
        // Removes the clone recorded for this owner before a new one is made, so the owner's
        // records point at a single clone.
        discardExistingWaterClone(ownerTag, level);
        IExistence existence = TensuraStorages.getExistenceFrom(entity);
        // A missing existence storage is read as zero current magicule here.
        double currentMagicule = existence != null ? existence.getMagicule() : 0.0D;
        // Summons the body double two blocks ahead along the look direction, with the owner's
        // maximum and current magicule and no copied skills.
        CloneEntity clone = BodyDoubleSkill.summonClone(instance, entity, level, EnergyHelper.getMaxMagicule(entity), currentMagicule, CloneEntity.CopySkill.NONE, entity.position().add(entity.getLookAngle().scale(2.0D)));
        // The clone moves, does not load chunks and is marked to stay instead of despawning, so it
        // remains available as a death target.
        clone.setStatic(false);
        clone.setChunkLoader(false);
        clone.setPersistenceRequired();
        clone.getPersistentData().putBoolean(TAG_WATER_CLONE, true);
        clone.getPersistentData().putUUID(TAG_WATER_OWNER, entity.getUUID());
        // Each equipment slot is copied onto the clone as a fake item, so it shows the owner's
        // gear.
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            clone.addFakeItem(slot, entity.getItemBySlot(slot).copy());
        }
        // Records the new clone and clears the stored transfer tick so the next death can transfer
        // to it.
        ownerTag.putString(TAG_CLONE_UUID, clone.getUUID().toString());
        ownerTag.remove(TAG_TRANSFERRED);
        instance.getOrCreateTag().putString(TAG_CLONE_UUID, clone.getUUID().toString());
        instance.markDirty();
        level.playSound(null, entity.getX(), entity.getY(), entity.getZ(), TensuraSoundEvents.GENERIC_CAST.get(), SoundSource.PLAYERS, 0.7F, 1.0F);
        addMasteryPoint(instance, entity);
    }

    private void activateFloodTheSky(ManasSkillInstance instance, LivingEntity entity) {
        if (!(entity.level() instanceof ServerLevel level)) return;
        if (!spendMagicule(entity, instance, cfg().floodTheSkyCost)) return;
        int duration = 2400;
        // Sets rain, without thunder, for the same 2400 ticks as the window, with no clear-weather
        // time before it.
        level.setWeatherParameters(0, duration, true, false);
        // Only the rain window is opened here; the field window stays as it was.
        instance.getOrCreateTag().putLong(TAG_FLOOD_SKY_UNTIL, level.getGameTime() + duration);
        instance.markDirty();
        FastSkillTicker.start(entity, this);
        level.playSound(null, entity.getX(), entity.getY(), entity.getZ(), SoundEvents.WEATHER_RAIN, SoundSource.PLAYERS, 0.6F, 1.0F);
        addMasteryPoint(instance, entity);
    }

    private void fireWaterBarrage(ManasSkillInstance instance, LivingEntity entity, boolean triple) {
        if (!(entity.level() instanceof ServerLevel level)) return;
        // The sneaking volley has its own cost; both come from config.
        double cost = triple ? cfg().waterBarrageShiftCost : cfg().waterBarrageCost;
        if (!spendMagicule(entity, instance, cost)) return;
        // Each entry picks a projectile type: true makes a water ball, false a water blade.
        List<Boolean> volley = new ArrayList<>();
        if (triple) {
            for (int i = 0; i < 3; i++) {
                volley.add(true);
                volley.add(false);
            }
            // The six-shot volley always holds three balls and three blades, shuffled with a seed
            // taken from the user's random source.
            Collections.shuffle(volley, new Random(entity.getRandom().nextLong()));
        } else {
            // The single shot picks ball or blade with even odds.
            volley.add(entity.getRandom().nextBoolean());
        }
        for (int i = 0; i < volley.size(); i++) {
            TensuraFlyingProjectile projectile = volley.get(i)
                    ? new WaterBallProjectile(level, entity)
                    : new WaterBladeProjectile(level, entity);
            projectile.setSpeed(2.0F);
            projectile.setDamage(cfg().waterBarrageDamage);
            projectile.setSkill(entity, instance, (TensuraSkill) instance.getSkill(), 3);
            projectile.setLife(60);
            projectile.setNoGravity(true);
            projectile.setPosAndShoot(entity);
            // Fans the volley around the aim at 5 degrees apart: with six shots the offsets are
            // -12.5, -7.5, -2.5, 2.5, 7.5 and 12.5 degrees, and a single shot gets 0.
            projectile.setDeltaMovement(projectile.getDeltaMovement().yRot((float) Math.toRadians((i - (volley.size() - 1) / 2.0D) * 5.0D)));
            // Marks each projectile so it can be told apart as a barrage shot through its
            // persistent data.
            projectile.getPersistentData().putBoolean("tk_livyatan_barrage", true);
            level.addFreshEntity(projectile);
        }
        // The cooldown is set on the barrage mode only, leaving the other modes usable.
        instance.setCoolDown(1, MODE_WATER_BARRAGE);
        level.playSound(null, entity.getX(), entity.getY(), entity.getZ(), TensuraSoundEvents.GENERIC_CAST.get(), SoundSource.PLAYERS, 0.7F, 1.0F);
        addMasteryPoint(instance, entity);
    }

    private void cycleRejectionMode(ManasSkillInstance instance, LivingEntity entity) {
        CompoundTag tag = instance.getOrCreateTag();
        int mode = tag.getInt(TAG_REJECTION_MODE);
        // Steps the sub-mode forward with wrap-around: 0 becomes 1, 1 becomes 2, and 2 returns to
        // 0.
        mode = mode == REJECTION_OFFENSE ? REJECTION_REJECTION : mode + 1;
        tag.putInt(TAG_REJECTION_MODE, mode);
        instance.markDirty();
        Component message = switch (mode) {
            case REJECTION_DEFENSE -> Component.translatable("trnightmare.skill.mode.livyatan.rejection_defense").withStyle(ChatFormatting.AQUA);
            case REJECTION_OFFENSE -> Component.translatable("trnightmare.skill.mode.livyatan.rejection_offense").withStyle(ChatFormatting.GOLD);
            default -> Component.translatable("trnightmare.skill.mode.livyatan.rejection_rejection").withStyle(ChatFormatting.RED);
        };
        // Only players get the action-bar message naming the new sub-mode.
        if (entity instanceof Player player) player.displayClientMessage(message, true);
    }

    private void runRejection(ManasSkillInstance instance, LivingEntity entity, int heldTicks) {
        // Acts only on held ticks that are multiples of 10, so the cost and effects repeat every
        // ten held ticks.
        if (heldTicks % 10 != 0) return;
        CompoundTag tag = instance.getOrCreateTag();
        int mode = tag.getInt(TAG_REJECTION_MODE);
        // Each sub-mode has its own configured cost, and a failed drain skips the whole pulse.
        if (!spendMagicule(entity, instance, mode == REJECTION_REJECTION
                ? cfg().rejectionCost
                : mode == REJECTION_DEFENSE ? cfg().defenseRejectionCost : cfg().offenseRejectionCost)) {
            return;
        }
        if (!(entity.level() instanceof ServerLevel level)) return;
        // The config radius inflates the user's bounding box on every side.
        AABB area = entity.getBoundingBox().inflate(cfg().rejectionRadius);
        List<LivingEntity> targets = level.getEntitiesOfClass(LivingEntity.class, area,
                living -> living.isAlive() && living != entity && !living.isAlliedTo(entity));
        DamageSource source = LegacyTensuraDamageSources.elementalAttack("tensura.water", entity, false);
        ((TensuraDamageSource) source).tensura$setBarrierBypassLevel(4.0F);
        DamageSource waterSource = LegacySkillHelper.sourceWithMP(source, entity, instance);
        for (LivingEntity target : targets) {
            switch (mode) {
                // The 40-tick effects outlast the ten-tick pulse interval, so they stay on targets
                // for as long as the key is held.
                case REJECTION_DEFENSE -> target.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 40, 0, false, false, true));
                case REJECTION_OFFENSE -> target.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 40, 0, false, false, true));
                default -> {
                    // Only the damaging sub-mode hurts targets, adding Wither and a flat 50
                    // damage.
                    target.addEffect(new MobEffectInstance(MobEffects.WITHER, 40, 0, false, false, true));
                    target.hurt(waterSource, 50.0F);
                }
            }
        }
        // Amplifier 1 gives the user Resistance II in defense or Strength II in offense; the
        // damaging sub-mode gives the user nothing.
        if (mode == REJECTION_DEFENSE) {
            entity.addEffect(new MobEffectInstance(MobEffects.DAMAGE_RESISTANCE, 40, 1, false, false, true));
        } else if (mode == REJECTION_OFFENSE) {
            entity.addEffect(new MobEffectInstance(MobEffects.DAMAGE_BOOST, 40, 1, false, false, true));
        }
    }

    private void runSlip(ManasSkillInstance instance, LivingEntity entity, int heldTicks) {
        Vec3 look = entity.getLookAngle();
        Vec3 velocity = entity.getDeltaMovement();
        // Replaces horizontal motion with the look vector times 1.25 when mastered or 0.95
        // otherwise, keeping vertical motion; looking (0.6, -0.2, 0.8) unmastered gives (0.57, vy,
        // 0.76), so pitching down shortens the stride.
        double speed = instance.isMastered(entity) ? 1.25D : 0.95D;
        entity.setDeltaMovement(look.x * speed, velocity.y, look.z * speed);
        // Flags the motion change for sending to the client, as player velocity is otherwise
        // driven client-side.
        entity.hurtMarked = true;
        // Grants mastery every ten held ticks of dashing.
        if (heldTicks % 10 == 0) addMasteryPoint(instance, entity);
    }

    private void tickWorldOfFloods(ManasSkillInstance instance, LivingEntity entity, CompoundTag tag) {
        if (!(entity.level() instanceof ServerLevel level)) return;
        long until = tag.getLong(TAG_WORLD_UNTIL);
        // Also stops when the session helper reports no session, so ending the session halts the
        // field even if the tag time remains.
        if (level.getGameTime() >= until || !LivyatanWorldSessionHelper.isActive(entity.getUUID())) {
            return;
        }
        // Every ten game ticks, enemies in the radius are slowed and take 6 water damage, or 10
        // when mastered.
        if (level.getGameTime() % 10L == 0L) {
            AABB area = entity.getBoundingBox().inflate(cfg().worldOfFloodsRadius);
            DamageSource source = LegacyTensuraDamageSources.elementalAttack("tensura.water", entity, false);
            ((TensuraDamageSource) source).tensura$setBarrierBypassLevel(4.0F);
            DamageSource waterSource = LegacySkillHelper.sourceWithMP(source, entity, instance);
            for (LivingEntity target : level.getEntitiesOfClass(LivingEntity.class, area,
                    living -> living.isAlive() && living != entity && !living.isAlliedTo(entity))) {
                target.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 40, 0, false, false, true));
                target.hurt(waterSource, 6.0F + (instance.isMastered(entity) ? 4.0F : 0.0F));
            }
        }
        // Every four game ticks, eight bubble points are placed 45 degrees apart on a ring at 35
        // percent of the radius; a radius of 20 puts them 7 blocks out.
        if (level.getGameTime() % 4L == 0L) {
            int points = 8;
            for (int i = 0; i < points; i++) {
                double angle = (i / (double) points) * Math.PI * 2.0D;
                double radius = cfg().worldOfFloodsRadius * 0.35D;
                Vec3 pos = entity.position().add(Math.cos(angle) * radius, 0.6D, Math.sin(angle) * radius);
                level.sendParticles(ParticleTypes.BUBBLE_POP, pos.x, pos.y, pos.z, 2, 0.1D, 0.1D, 0.1D, 0.0D);
            }
        }
    }

    private void tickFloodSky(ManasSkillInstance instance, LivingEntity entity, CompoundTag tag) {
        if (!(entity.level() instanceof ServerLevel level)) return;
        long until = tag.getLong(TAG_FLOOD_SKY_UNTIL);
        if (level.getGameTime() >= until) return;
        // Rain waves come only on game times that are multiples of 20, once a second.
        if (level.getGameTime() % 20L != 0) return;
        // Emit at most one wave of bursts per game tick.
        if (tag.contains(TAG_FLOOD_TICK) && tag.getLong(TAG_FLOOD_TICK) == level.getGameTime()) {
            return;
        }
        tag.putLong(TAG_FLOOD_TICK, level.getGameTime());
        // Each wave summons five visual clones at a random angle, 4 to 10 blocks away and 6 blocks
        // above the user.
        for (int i = 0; i < 5; i++) {
            double angle = entity.getRandom().nextDouble() * Math.PI * 2.0D;
            double radius = 4.0D + entity.getRandom().nextDouble() * 6.0D;
            // The visuals get zero magicule, are static, illusory, invulnerable and affected by
            // gravity, and expire after 25 ticks.
            CloneEntity visual = BodyDoubleSkill.summonClone(instance, entity, level, 0.0D, 0.0D, CloneEntity.CopySkill.NONE,
                    entity.position().add(Math.cos(angle) * radius, 6.0D, Math.sin(angle) * radius));
            visual.setStatic(true);
            visual.setIllusion(true);
            visual.setChunkLoader(false);
            visual.setLife(25);
            visual.setInvulnerable(true);
            visual.setNoGravity(false);
            // The burst is due 12 ticks after summoning, before the visual's 25-tick life runs
            // out.
            FLOOD_BURSTS.add(new FloodBurst(visual, entity.getUUID(), instance, level.getGameTime() + 12L));
        }
    }

    private void tickThoughtDeacceleration(ManasSkillInstance instance, LivingEntity entity, CompoundTag tag) {
        // Works only for a mastered instance that isInSlot reports as equipped.
        if (!instance.isMastered(entity) || !isInSlot(entity, instance)) {
            return;
        }
        if (!(entity.level() instanceof ServerLevel level)) return;
        long lastTick = tag.getLong(TAG_LAST_EMITTER_TICK);
        // The last emit time reads as 0 when absent, so the first eligible tick fires; after that
        // it repeats every 20 game ticks.
        if (level.getGameTime() - lastTick < 20L) {
            return;
        }
        tag.putLong(TAG_LAST_EMITTER_TICK, level.getGameTime());
        instance.markDirty();
        // Targets every non-allied living entity within 24 blocks of the user's box.
        AABB area = entity.getBoundingBox().inflate(24.0D);
        for (LivingEntity target : level.getEntitiesOfClass(LivingEntity.class, area,
                living -> living.isAlive() && living != entity && !living.isAlliedTo(entity))) {
            disableThoughtAcceleration(target);
        }
    }

    private static void disableThoughtAcceleration(LivingEntity target) {
        // Turns off a toggled Thought Acceleration skill, calling its toggle-off handler and
        // marking it for sync.
        SkillAPI.getSkillsFrom(target).getSkill(ExtraSkills.THOUGHT_ACCELERATION.get())
                .filter(ManasSkillInstance::isToggled)
                .ifPresent(skill -> {
                    skill.setToggled(false);
                    skill.onToggleOff(target);
                    skill.markDirty();
                });
        for (var attr : List.of(Attributes.MOVEMENT_SPEED, Attributes.ATTACK_SPEED)) {
            var instance = target.getAttribute(attr);
            if (instance == null) continue;
            // Iterates a copy, so removing modifiers does not alter the collection being looped
            // over; any modifier whose id path contains "thought_acceleration" is removed.
            for (var mod : List.copyOf(instance.getModifiers())) {
                if (mod.id().getPath().contains("thought_acceleration")) {
                    instance.removeModifier(mod.id());
                }
            }
        }
    }

    /**
     * Id of the transient dodge-negation modifier, used both to add it and to find and remove it.
     */
    private static final ResourceLocation FLOOD_SKY_DODGE_BYPASS = ResourceLocation.fromNamespaceAndPath(
            "trnightmare", "livyatan_flood_sky_dodge_bypass");

    /**
     * Package-visible so the crit hook can check the rain window; open while game time is before
     * the stored end.
     */
    static boolean isFloodSkyActive(ManasSkillInstance instance, LivingEntity entity) {
        return entity.level().getGameTime() < instance.getOrCreateTag().getLong(TAG_FLOOD_SKY_UNTIL);
    }

    private void syncFloodSkyDodgeBypass(ManasSkillInstance instance, LivingEntity entity) {
        var negateChance = entity.getAttribute(TensuraAttributes.DODGE_NEGATE_CHANCE);
        // Entities without the dodge-negation attribute are skipped.
        if (negateChance == null) return;
        if (isFloodSkyActive(instance, entity)) {
            // Added only when absent so repeated ticks do not stack it; the modifier is transient
            // and adds 100.
            if (negateChance.getModifier(FLOOD_SKY_DODGE_BYPASS) == null) {
                negateChance.addTransientModifier(new AttributeModifier(
                        FLOOD_SKY_DODGE_BYPASS, 100.0D, AttributeModifier.Operation.ADD_VALUE));
            }
        } else {
            negateChance.removeModifier(FLOOD_SKY_DODGE_BYPASS);
        }
    }

    private boolean spendMagicule(LivingEntity entity, ManasSkillInstance instance, double amount) {
        // A zero or negative cost always succeeds without touching the user's energy.
        if (amount <= 0.0D) return true;
        // Otherwise the magicule drain's own result says whether the cost was paid.
        return EnergyHelper.drainEnergy(entity, null, amount, false, EnergyHelper.DrainType.MAGICULE, EnergyHelper.GainType.NONE);
    }

    private boolean isWaterDamageSource(DamageSource source) {
        // Null counts as not water; then either a water-element Tensura source or the helper's
        // water test qualifies.
        if (source == null) return false;
        if (source instanceof TensuraDamageSource tensuraSource && tensuraSource.tensura$getElement() == Element.WATER) {
            return true;
        }
        return TensuraDamageHelper.isWaterDamage(source);
    }

    private static boolean isWaterColdPoison(DamageSource source) {
        // Used for the water clone's immunity: drowning, freezing, water element, or the helper's
        // water, cold or poison tests.
        if (source.is(DamageTypes.DROWN) || source.is(DamageTypes.FREEZE)) {
            return true;
        }
        if (source instanceof TensuraDamageSource tensuraSource && tensuraSource.tensura$getElement() == Element.WATER) {
            return true;
        }
        return TensuraDamageHelper.isWaterDamage(source)
                || TensuraDamageHelper.isCold(source)
                || TensuraDamageHelper.isPoison(source);
    }

    private static void discardExistingWaterClone(CompoundTag ownerTag, ServerLevel level) {
        // Nothing happens when no clone is recorded or the stored id is blank.
        if (!ownerTag.contains(TAG_CLONE_UUID)) return;
        String cloneId = ownerTag.getString(TAG_CLONE_UUID);
        if (cloneId.isBlank()) return;
        try {
            UUID uuid = UUID.fromString(cloneId);
            // Searches every level because the clone may be in another dimension; it checks the
            // water-clone marker but not the owner id, and stops at the first match.
            for (ServerLevel world : level.getServer().getAllLevels()) {
                Entity previous = world.getEntity(uuid);
                if (previous instanceof CloneEntity clone && clone.getPersistentData().getBoolean(TAG_WATER_CLONE)) {
                    clone.discard();
                    return;
                }
            }
        } catch (IllegalArgumentException ignored) {
        }
    }

    /**
     * One pending rain burst: its falling visual, the owner's UUID, the skill instance for damage
     * attribution, and the game time it goes off.
     */
    private record FloodBurst(CloneEntity visual, UUID owner, ManasSkillInstance skill, long due) {
    }

    /**
     * Registered on the game event bus by the annotation, so these static handlers receive server
     * events.
     */
    @EventBusSubscriber(modid = "trnightmare")
    public static class Hooks {
        @SubscribeEvent
        public static void onServerTick(ServerTickEvent.Post event) {
            // An explicit iterator lets entries be removed mid-loop.
            Iterator<FloodBurst> it = FLOOD_BURSTS.iterator();
            while (it.hasNext()) {
                FloodBurst burst = it.next();
                CloneEntity visual = burst.visual();
                // A visual already gone, through expiry or otherwise, is dropped without dealing
                // damage.
                if (visual.isRemoved()) {
                    it.remove();
                    continue;
                }
                // Due time is compared against the visual's own level clock.
                if (visual.level().getGameTime() < burst.due()) {
                    continue;
                }
                it.remove();
                ServerLevel level = (ServerLevel) visual.level();
                // The owner is looked up only in the visual's level, so an owner in another
                // dimension or dead causes no damage, though the visual is still discarded.
                Entity ownerEntity = level.getEntity(burst.owner());
                Vec3 pos = visual.position();
                visual.discard();
                if (!(ownerEntity instanceof LivingEntity owner) || !owner.isAlive()) {
                    continue;
                }
                DamageSource source = LegacyTensuraDamageSources.elementalAttack("tensura.water", owner, false);
                ((TensuraDamageSource) source).tensura$setBarrierBypassLevel(4.0F);
                DamageSource waterSource = LegacySkillHelper.sourceWithMP(source, owner, burst.skill());
                // Hits within 1.5 blocks of where the visual stood; illusion clones are excluded
                // so other visuals are not struck.
                AABB area = new AABB(pos, pos).inflate(1.5D);
                for (LivingEntity target : level.getEntitiesOfClass(LivingEntity.class, area,
                        t -> t.isAlive() && t != owner && !t.isAlliedTo(owner)
                                && !(t instanceof CloneEntity clone && clone.isIllusion()))) {
                    // Each target takes 125 damage, or 175 when the owner's instance is mastered.
                    target.hurt(waterSource, burst.skill().isMastered(owner) ? 175.0F : 125.0F);
                }
                level.sendParticles(ParticleTypes.SPLASH, pos.x, pos.y, pos.z, 12, 0.4D, 0.4D, 0.4D, 0.01D);
            }
        }

        @SubscribeEvent
        public static void onCriticalHit(CriticalHitEvent event) {
            // Only confirmed critical hits on a living target, handled on the server.
            if (!event.isCriticalHit() || !(event.getTarget() instanceof LivingEntity target)) return;
            Player player = event.getEntity();
            if (player.level().isClientSide()) return;
            ManasSkillInstance instance = SkillAPI.getSkillsFrom(player).getSkill(UltimateSkills.LIVYATAN.get()).orElse(null);
            // The reposition applies only while the player's rain window is open.
            if (instance == null || !isFloodSkyActive(instance, player)) return;
            // Uses the target's yaw only, flattened to the horizontal, and steps back by its width
            // plus one; a target 0.6 wide puts the player 1.6 blocks behind it.
            Vec3 facing = Vec3.directionFromRotation(0.0F, target.getYRot());
            Vec3 behind = target.position().subtract(facing.scale(target.getBbWidth() + 1.0D));
            // If the player's box would collide at that spot, no teleport happens and the crit
            // proceeds unchanged.
            if (!player.level().noCollision(player, player.getBoundingBox().move(behind.subtract(player.position())))) {
                return;
            }
            player.teleportTo(behind.x, behind.y, behind.z);
            // After teleporting, the player is turned to face the target's eyes.
            player.lookAt(EntityAnchorArgument.Anchor.EYES, target.getEyePosition());
            player.level().playSound(null, behind.x, behind.y, behind.z, SoundEvents.PLAYER_SPLASH, SoundSource.PLAYERS, 0.6F, 1.4F);
        }

        @SubscribeEvent
        public static void onIncomingDamage(LivingIncomingDamageEvent event) {
            if (!(event.getEntity() instanceof LivingEntity living) || living.level().isClientSide()) {
                return;
            }
            // Water clones cancel water, cold and poison damage; other damage to them falls
            // through to the checks below.
            if (living instanceof CloneEntity clone && clone.getPersistentData().getBoolean(TAG_WATER_CLONE)) {
                if (isWaterColdPoison(event.getSource())) {
                    event.setCanceled(true);
                    return;
                }
            }
            ManasSkillInstance instance = SkillAPI.getSkillsFrom(living).getSkill(UltimateSkills.LIVYATAN.get()).orElse(null);
            if (instance == null) {
                return;
            }
            // Only a holder with an active field session, whose field window has not yet run out,
            // gets protection.
            if (!LivyatanWorldSessionHelper.isActive(living.getUUID())) {
                return;
            }
            CompoundTag tag = instance.getOrCreateTag();
            long until = tag.getLong(TAG_WORLD_UNTIL);
            if (living.level().getGameTime() >= until) {
                return;
            }
            // Elemental-like damage is cancelled outright; anything else is halved, so 20 becomes
            // 10.
            if (isElementalLike(event.getSource())) {
                event.setCanceled(true);
                return;
            }
            event.setAmount(event.getAmount() * 0.5F);
        }

        @SubscribeEvent
        public static void onDeath(LivingDeathEvent event) {
            // Applies only to players on the server, and a Harpe execution is never redirected.
            if (!(event.getEntity() instanceof Player player) || player.level().isClientSide()) {
                return;
            }
            if (NoblePhantasmCombatHooks.isHarpeExecution(event.getSource())) {
                return;
            }
            ManasSkillInstance instance = SkillAPI.getSkillsFrom(player).getSkill(UltimateSkills.LIVYATAN.get()).orElse(null);
            long transferTick = player.getPersistentData().getLong(TAG_TRANSFERRED);
            // A transfer already done in this game tick blocks another, so a repeated death event
            // in that tick proceeds normally.
            if (instance == null || transferTick == player.level().getGameTime()) {
                return;
            }
            CloneEntity clone = findWaterClone(player);
            if (clone == null || !clone.isAlive()) {
                return;
            }
            // Cancels the death, then restores health to a quarter of max, at least 1 and at most
            // max: max 20 gives 5, max 2 gives 1.
            event.setCanceled(true);
            player.getPersistentData().putLong(TAG_TRANSFERRED, player.level().getGameTime());
            player.getPersistentData().remove(TAG_CLONE_UUID);
            player.setHealth(Math.min(player.getMaxHealth(), Math.max(1.0F, player.getMaxHealth() * 0.25F)));
            // Gives 60 ticks of hurt immunity after the transfer.
            player.invulnerableTime = 60;
            // Moves the player to the clone's position, even across dimensions, then removes the
            // clone and clears its records from both the player data and the skill tag.
            LegacySkillHelper.moveAcrossDimensionTo(player, clone);
            clone.discard();
            instance.getOrCreateTag().remove(TAG_CLONE_UUID);
            instance.markDirty();
            instance.addMasteryPoint(player);
        }

        @SubscribeEvent
        public static void onServerStopped(ServerStoppedEvent event) {
            // The list is static, so clearing it on server stop keeps bursts from an earlier
            // server session from carrying over.
            FLOOD_BURSTS.clear();
        }
    }

    private static boolean isElementalLike(DamageSource source) {
        // Flame element, fire or heat, and water, cold or poison per the damage helper all count
        // as elemental.
        if (source instanceof TensuraDamageSource tensuraSource && tensuraSource.tensura$getElement() == Element.FLAME) {
            return true;
        }
        if (TensuraDamageHelper.isFireDamage(source) || TensuraDamageHelper.isHeat(source)) {
            return true;
        }
        if (TensuraDamageHelper.isWaterDamage(source) || TensuraDamageHelper.isCold(source) || TensuraDamageHelper.isPoison(source)) {
            return true;
        }
        // Falls back to a case-insensitive match on the message id, so an id such as "waterBlade"
        // qualifies; the vanilla drown, freeze and fire type checks are reached only when the id
        // is non-null.
        String msgId = source.getMsgId();
        if (msgId == null) {
            return false;
        }
        String lower = msgId.toLowerCase(Locale.ROOT);
        return lower.contains("water") || lower.contains("cold") || lower.contains("poison")
                || lower.contains("heat") || lower.contains("fire")
                || source.is(DamageTypes.DROWN) || source.is(DamageTypes.FREEZE)
                || source.is(DamageTypes.ON_FIRE) || source.is(DamageTypes.IN_FIRE);
    }

    @Nullable
    private static CloneEntity findWaterClone(Player player) {
        // Returns null when no id is stored, it is blank, or it fails to parse as a UUID.
        if (!player.getPersistentData().contains(TAG_CLONE_UUID)) return null;
        String cloneId = player.getPersistentData().getString(TAG_CLONE_UUID);
        if (cloneId.isBlank()) return null;
        UUID uuid;
        try {
            uuid = UUID.fromString(cloneId);
        } catch (IllegalArgumentException ignored) {
            return null;
        }
        Level level = player.level();
        if (!(level instanceof ServerLevel serverLevel)) return null;
        // Searches all levels, and accepts only a water clone whose stored owner UUID equals this
        // player's.
        for (ServerLevel world : serverLevel.getServer().getAllLevels()) {
            Entity entity = world.getEntity(uuid);
            if (entity instanceof CloneEntity clone
                    && clone.getPersistentData().getBoolean(TAG_WATER_CLONE)
                    && player.getUUID().equals(clone.getPersistentData().getUUID(TAG_WATER_OWNER))) {
                return clone;
            }
        }
        return null;
    }

    private static boolean isMasteredSkill(Player player, String skillId) {
        // A skill id missing from the registry, or a skill the player has not learned, counts as
        // not mastered.
        var skill = SkillAPI.getSkillRegistry().get(ResourceLocation.parse(skillId));
        if (skill == null) {
            return false;
        }
        return SkillAPI.getSkillsFrom(player).getSkill(skill).map(i -> i.isMastered(player)).orElse(false);
    }

    public static List<EvolutionCondition> livyatanEvolutionConditions() {
        // The holder class builds the list on first use, after the skill registries it references
        // exist.
        return LivyatanEvolutionRequirementsHolder.CONDITIONS;
    }

    private static final class LivyatanEvolutionRequirementsHolder {
        /**
         * The three conditions match the Deluge mastery, 2,000,000 EP and mana-or-law manipulation
         * checks made in checkAcquiringRequirement.
         */
        private static final List<EvolutionCondition> CONDITIONS = List.of(
                new EvolutionCondition.MasteredManasSkillCondition(
                        ResourceLocation.fromNamespaceAndPath("trnightmare", "livyatan_master_deluge"),
                        UniqueSkills.DELUGE.get()),
                new EvolutionCondition.MinEpCondition(
                        ResourceLocation.fromNamespaceAndPath("trnightmare", "livyatan_ep"), 2_000_000.0D),
                new EvolutionCondition.BaseEvolutionCondition(
                        ResourceLocation.fromNamespaceAndPath("trnightmare", "livyatan_master_mana_or_law")) {
                    @Override
                    public boolean check(LivingEntity entity) {
                        // Non-player entities never meet the manipulation condition.
                        if (!(entity instanceof Player player)) {
                            return false;
                        }
                        return isMasteredSkill(player, "tensura:mana_manipulation")
                                || isMasteredSkill(player, "tensura:law_manipulation");
                    }
                }
        );
    }
}
