/*
 * Static helpers for a tiered Gilgamesh skill: a passive Luck effect and persistent flag, the
 * Enkidu chain bind, and the Gate of Babylon channel that fires stored items from portal entities.
 * All channel state lives in the skill instance's tag. beginGateChannel pays the opening cost and
 * resets the counters. tickGateChannel runs per tick: it drains magicules, ends the channel after
 * 240 ticks and keeps the portals, then either raises a shield-wall barrier or fires each ready
 * portal through fireStorehouseWeapon. endGateChannel clears the held flag, which makes later
 * ticks return false until the channel is begun again.
 */
package com.github.ixrotro.trnightmare.feature.mysticism;

import com.github.ixrotro.trnightmare.entity.mysticism.EnkiduChainHooks;
import com.github.ixrotro.trnightmare.entity.mysticism.GateOfBabylonPortalEntity;
import com.github.ixrotro.trnightmare.util.GodAwakeningHelper;

import io.github.ixrotro.legacytensura.capability.race.TensuraPlayerCapability;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.effect.template.TensuraMobEffect;
import io.github.manasmods.tensura.menu.container.SpatialStorageContainer;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;
import io.github.manasmods.tensura.util.EnergyHelper;
import io.github.manasmods.tensura.util.ObjectSelectionHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.core.HolderLookup;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ShieldItem;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.item.TridentItem;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Holds only static members; the private constructor stops instances, and the mode constants are
 * passed as the mode argument to cooldowns, effect sources and projectile helpers.
 */
public final class GilgameshMechanics {
    public static final int MODE_ENKIDU = 0;
    public static final int MODE_STOREHOUSE = 1;
    public static final int MODE_GATE = 2;
    /**
     * Cooldown in seconds, set on MODE_GATE when tickGateChannel ends the channel on its time
     * limit.
     */
    public static final int GATE_BARRAGE_COOLDOWN_SEC = 30;
    /**
     * Twelve seconds matches the 240-tick limit that tickGateChannel checks (12 × 20).
     */
    public static final int GATE_OPEN_SECONDS = 12;
    /** Multilayer barrier points granted per stored shield while the shield wall is up. */
    public static final double SHIELD_WALL_POINTS_PER_SHIELD = 10.0;
    /**
     * One fixed modifier id means applyShieldWall can replace the barrier modifier in place and
     * removeShieldWall can drop exactly that modifier.
     */
    private static final ResourceLocation SHIELD_WALL_BARRIER =
            ResourceLocation.fromNamespaceAndPath("trnightmare", "gilgamesh_shield_wall");
    public static final int MODE_EA = 3;
    public static final int MODE_GOLDEN_ARMOR = 4;
    public static final int MODE_ENUMA_ELISH = 5;
    public static final int MODE_MARDUK_AXE = 6;
    public static final int MODE_SUPREME_PRESENCE = 7;
    public static final int MODE_OMNISCIENT_SCAN = 8;
    public static final int MODE_TERRITORY = 9;
    public static final int MODE_MELAMMU_DINGIR = 10;
    public static final int MODE_ENKIDU_MANAS = 11;
    public static final int MODE_MYSTIC_CODE = 12;
    public static final int MODE_GODS_RESOLUTION = 13;
    public static final int MODE_PHANTASMAL = 14;
    public static final int MODE_SPELL_CODEX = 15;
    public static final int MODE_SEVERING_WINDS = 16;
    /**
     * Bind lengths in seconds, chosen by enkiduDurationSec from the target's rank; the two
     * cooldowns below are for a successful and a failed cast.
     */
    private static final int ENKIDU_DURATION_BASE_SEC = 20;
    private static final int ENKIDU_DURATION_SEED_SEC = 30;
    private static final int ENKIDU_DURATION_AWAKENED_SEC = 50;
    private static final int ENKIDU_SUCCESS_COOLDOWN_SEC = 60;
    private static final int ENKIDU_FAIL_COOLDOWN_SEC = 10;

    private GilgameshMechanics() {
    }

    /**
     * The Luck effect lasts 220 ticks (11 s) with an amplifier from the tier and is ambient with
     * no particles or icon, so it stays up only if this runs again within that window; null or
     * dead entities are skipped.
     */
    public static void maintainGoldenRule(LivingEntity entity, GilgameshTier tier) {
        if (entity == null || !entity.isAlive()) {
            return;
        }
        int amp = tier.goldenRuleLuckLevel();
        entity.addEffect(new MobEffectInstance(MobEffects.LUCK, 220, amp, true, false, false));
    }

    /**
     * Acts only for server players at GOD_OF_MYTH tier and only ever sets the flag to true;
     * nothing here clears it.
     */
    public static void ensureParallelBeing(LivingEntity entity, GilgameshTier tier) {
        if (tier != GilgameshTier.GOD_OF_MYTH || !(entity instanceof ServerPlayer player)) {
            return;
        }
        if (!player.getPersistentData().getBoolean("trnightmareDigitalNature")) {
            player.getPersistentData().putBoolean("trnightmareDigitalNature", true);
        }
    }

    /**
     * Every failed cast sets the 10-second fail cooldown, and all but the invulnerable-target case
     * also show a red action-bar message. The EP comparison runs before the drain, so a refused
     * bind costs no magicules. On success the target gets both effects for the same number of
     * ticks, mastery is added and the 60-second cooldown is set.
     */
    public static boolean castEnkidu(
            ManasSkillInstance instance,
            LivingEntity caster,
            Skill skill,
            GilgameshTier tier,
            int mode
    ) {
        if (!(caster instanceof Player player)) {
            return false;
        }
        LivingEntity target = ObjectSelectionHelper.getTargetingEntity(LivingEntity.class, caster, 12.0, 0.75, false, true, false);
        // A null or dead target ends the cast here.
        if (target == null || !target.isAlive()) {
            player.displayClientMessage(Component.translatable("tensura.targeting.not_targeted")
                    .withStyle(ChatFormatting.RED), true);
            GilgameshSkillCore.setCooldown(instance, mode, ENKIDU_FAIL_COOLDOWN_SEC);
            return false;
        }
        // Targets that are invulnerable players are refused without a message.
        if (target instanceof Player p && p.getAbilities().invulnerable) {
            GilgameshSkillCore.setCooldown(instance, mode, ENKIDU_FAIL_COOLDOWN_SEC);
            return false;
        }
        if (!canBindEnkiduTarget(caster, target)) {
            player.displayClientMessage(Component.translatable("trnightmare.skill.gilgamesh.enkidu.low_ep")
                    .withStyle(ChatFormatting.RED), true);
            GilgameshSkillCore.setCooldown(instance, mode, ENKIDU_FAIL_COOLDOWN_SEC);
            return false;
        }
        // BABYLON pays enkiduCost; every other tier pays enkiduCostUltimate.
        double cost = tier == GilgameshTier.BABYLON ? tier.enkiduCost : tier.enkiduCostUltimate;
        // A false result from drainEnergy is taken as the caster being unable to pay.
        if (!EnergyHelper.drainEnergy(caster, null, cost, false, EnergyHelper.DrainType.MAGICULE, EnergyHelper.GainType.NONE)) {
            player.displayClientMessage(Component.translatable("tensura.skill.lack_magicule")
                    .withStyle(ChatFormatting.RED), true);
            GilgameshSkillCore.setCooldown(instance, mode, ENKIDU_FAIL_COOLDOWN_SEC);
            return false;
        }
        int durationSec = enkiduDurationSec(target);
        // Seconds become ticks at 20 per second, so an awakened target's 50 s is 1000 ticks.
        int durationTicks = durationSec * 20;
        // Unlike the reactive bind, these effects are added through TensuraMobEffect with the
        // caster, skill and mode as their source.
        TensuraMobEffect.addEffect(target, new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.MAGIC_INTERFERENCE),
                durationTicks, 0, false, false, true), caster, skill, mode);
        TensuraMobEffect.addEffect(target, new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.ANTI_SKILL),
                durationTicks, 0, false, false, true), caster, skill, mode);
        EnkiduChainHooks.applyBind(caster, target, durationTicks);
        caster.swing(InteractionHand.MAIN_HAND, true);
        caster.level().playSound(null, caster.getX(), caster.getY(), caster.getZ(), SoundEvents.CHAIN_PLACE, SoundSource.PLAYERS, 1.0F, 0.8F);
        instance.addMasteryPoint(caster);
        GilgameshSkillCore.setCooldown(instance, mode, ENKIDU_SUCCESS_COOLDOWN_SEC);
        return true;
    }

    /**
     * Applies the same two effects and chain bind as castEnkidu, but with no target checks, no
     * cost, no cooldown and no mastery, and the effects carry no caster or skill source.
     */
    public static void applyEnkiduBindReactive(LivingEntity caster, LivingEntity target, int durationTicks) {
        target.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.MAGIC_INTERFERENCE),
                durationTicks, 0, false, false, true));
        target.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.ANTI_SKILL),
                durationTicks, 0, false, false, true));
        EnkiduChainHooks.applyBind(caster, target, durationTicks);
    }

    /**
     * The caster's max EP is floored at 1.0, so a caster at 0 EP still needs a target with at
     * least 1 EP. The target passes when its max EP reaches the caster's, with a 1e-6 tolerance:
     * for a caster at 1000 and a target at 1000, the check 1000.000001 >= 1000 is true.
     */
    private static boolean canBindEnkiduTarget(LivingEntity caster, LivingEntity target) {
        double casterEp = Math.max(1.0, EnergyHelper.getMaxEP(caster));
        double targetEp = EnergyHelper.getMaxEP(target);
        return targetEp + 1e-6 >= casterEp;
    }

    /**
     * The awakened check comes first, so a target that is both awakened and a seed gets 50 s
     * rather than 30. The seed and egg checks apply to players only, and every other target gets
     * 20 s.
     */
    private static int enkiduDurationSec(LivingEntity target) {
        if (TensuraPlayerCapability.isTrueDemonLord(target)
                || TensuraPlayerCapability.isTrueHero(target)
                || isTrueDragonLike(target)
                || isDivine(target)) {
            return ENKIDU_DURATION_AWAKENED_SEC;
        }
        if (target instanceof Player player
                && (TensuraPlayerCapability.isDemonLordSeed(player) || TensuraPlayerCapability.isHeroEgg(player))) {
            return ENKIDU_DURATION_SEED_SEC;
        }
        return ENKIDU_DURATION_BASE_SEC;
    }

    private static boolean isDivine(LivingEntity target) {
        // Server players are judged by their god-awakening state; any other entity counts when its
        // type's description id contains "divine" or "god" as a substring.
        if (target instanceof ServerPlayer player) {
            return GodAwakeningHelper.isHolyGod(player) || GodAwakeningHelper.isEvilGod(player);
        }
        String id = target.getType().getDescriptionId().toLowerCase(Locale.ROOT);
        return id.contains("divine") || id.contains("god");
    }

    private static boolean isTrueDragonLike(LivingEntity target) {
        // Both the description id and the type's string form are lower-cased and searched for
        // "true_dragon" and the three listed names as substrings.
        String id = target.getType().getDescriptionId().toLowerCase(Locale.ROOT);
        String typeId = target.getType().toString().toLowerCase(Locale.ROOT);
        return id.contains("true_dragon")
                || typeId.contains("true_dragon")
                || id.contains("veldora")
                || id.contains("velzard")
                || id.contains("velgrynd")
                || typeId.contains("veldora")
                || typeId.contains("velzard")
                || typeId.contains("velgrynd");
    }

    /**
     * The stored count is read from the tag, and a missing tag reads as 0, which is raised to 1.
     * The result is then capped by the tier's maxGateCount and by 32: a stored 40 with a cap of 24
     * gives 24.
     */
    public static int gateCount(
            ManasSkillInstance instance,
            GilgameshTier tier,
            SpatialStorageContainer weapons,
            HolderLookup.Provider registries
    ) {
        int stored = instance.getOrCreateTag().getInt("trnightmare_gate_count");
        if (stored < 1) {
            stored = 1;
        }
        int cap = tier.maxGateCount;
        return Math.min(32, Math.min(cap, stored));
    }

    /**
     * The count moves by exactly one step per call, whatever the size of delta: 2.5 adds one and
     * -3.0 removes one, while a delta of 0 counts as a decrease. The result is kept between 1 and
     * min(32, maxGateCount) and written back to the tag.
     */
    public static void adjustGateCount(
            ManasSkillInstance instance,
            GilgameshTier tier,
            double delta,
            SpatialStorageContainer weapons,
            HolderLookup.Provider registries
    ) {
        int cap = tier.maxGateCount;
        int next = gateCount(instance, tier, weapons, registries) + (delta > 0.0 ? 1 : -1);
        next = Math.max(1, Math.min(32, Math.min(cap, next)));
        instance.getOrCreateTag().putInt("trnightmare_gate_count", next);
        instance.markDirty();
    }

    public static int gateScrollCap(GilgameshTier tier) {
        return Math.min(32, tier.maxGateCount);
    }

    /**
     * Raw stored value: 0 aims at the owner's look point, 1 surrounds one target, 2 is the shield
     * wall and 3 is sky fire, as tickGateChannel uses them. A missing tag reads 0.
     */
    public static int gateSubMode(ManasSkillInstance instance) {
        return instance.getOrCreateTag().getInt("trnightmare_gate_submode");
    }

    /**
     * At BABYLON tier, surround mode 1 needs mastery; with no entity or no mastery it falls back
     * to 0. Every other value is returned unchanged.
     */
    private static int resolvedGateSubMode(ManasSkillInstance instance, GilgameshTier tier, @Nullable LivingEntity entity) {
        int subMode = gateSubMode(instance);
        if (tier == GilgameshTier.BABYLON
                && subMode == 1
                && (entity == null || !instance.isMastered(entity))) {
            return 0;
        }
        return subMode;
    }

    public static void cycleGateSubMode(ManasSkillInstance instance, GilgameshTier tier, Player player) {
        // An unmastered BABYLON user is forced back to 0 and told why, and the cycle does not
        // advance.
        if (tier == GilgameshTier.BABYLON && !instance.isMastered(player)) {
            instance.getOrCreateTag().putInt("trnightmare_gate_submode", 0);
            instance.markDirty();
            player.displayClientMessage(Component.translatable("trnightmare.skill.gilgamesh.gate.surround_mastery")
                    .withStyle(ChatFormatting.RED), true);
            return;
        }
        // Traced outcomes: without shieldWall, any value past 1 becomes 0, so the cycle is 0, 1,
        // 0. With shieldWall it runs 0, 1, 2, 3, 0 when skyGate is set, and 0, 1, 2, 0 when it is
        // not, because the check on 3 below sends it to 0.
        int next = gateSubMode(instance) + 1;
        if (next > 1 && !tier.shieldWall) {
            next = 0;
        } else if (next > 2 && !tier.shieldWall) {
            next = 0;
        } else if (next > 3) {
            next = 0;
        }
        if (next == 2 && !tier.shieldWall) {
            next = tier.skyGate ? 3 : 0;
        }
        if (next == 3 && !tier.skyGate) {
            next = 0;
        }
        instance.getOrCreateTag().putInt("trnightmare_gate_submode", next);
        instance.markDirty();
        // The message key ends in the new sub-mode number, so each value 0 to 3 needs its own
        // translation entry.
        player.displayClientMessage(Component.translatable("trnightmare.skill.gilgamesh.gate.submode." + next), true);
    }

    /**
     * The opening cost is paid first; if the drain fails, only players get a message and the tag
     * is left untouched. On success the held flag, the counters and the ammo cursor are reset, so
     * each channel starts firing from slot 0.
     */
    public static boolean beginGateChannel(ManasSkillInstance instance, LivingEntity entity, GilgameshTier tier) {
        if (!EnergyHelper.drainEnergy(entity, null, tier.gateInitialMp, false, EnergyHelper.DrainType.MAGICULE, EnergyHelper.GainType.NONE)) {
            if (entity instanceof Player player) {
                player.displayClientMessage(Component.translatable("tensura.skill.lack_magicule")
                        .withStyle(ChatFormatting.RED), true);
            }
            return false;
        }
        instance.getOrCreateTag().putBoolean("trnightmare_gate_held", true);
        instance.getOrCreateTag().putInt("trnightmare_gate_fire_tick", 0);
        instance.getOrCreateTag().putInt("trnightmare_gate_salvo_tick", 0);
        instance.getOrCreateTag().putInt("trnightmare_gate_shots", 0);
        instance.getOrCreateTag().putInt("trnightmare_gate_ammo_slot", 0);
        // The opening game time drives the 240-tick limit in tickGateChannel.
        instance.getOrCreateTag().putLong("trnightmare_gate_opened_at", entity.level().getGameTime());
        instance.getOrCreateTag().remove("trnightmare_gate_surround_target");
        instance.markDirty();
        return true;
    }

    /** Stops the channel, drops the shield wall and hands the open gates over to linger before release. */
    public static void endGateChannel(ManasSkillInstance instance, @Nullable LivingEntity owner) {
        instance.getOrCreateTag().putBoolean("trnightmare_gate_held", false);
        instance.getOrCreateTag().remove("trnightmare_gate_surround_target");
        // Without an owner only the tag is cleared; removing the barrier modifier and handing off
        // the portals both need the entity.
        if (owner != null) {
            removeShieldWall(owner);
            GilgameshGateSession.lingerAndRelease(instance, owner);
        }
        instance.markDirty();
    }

    /**
     * Points are shields × 10, so three stored shields give 30 barrier points. The modifier is
     * rewritten only when the amount changes, so per-tick calls with an unchanged count leave it
     * alone. Entities without the attribute are skipped.
     */
    private static void applyShieldWall(LivingEntity entity, int shieldsStored) {
        AttributeInstance barrier = entity.getAttribute(TensuraAttributes.MULTILAYER_BARRIER);
        if (barrier == null) {
            return;
        }
        double points = shieldsStored * SHIELD_WALL_POINTS_PER_SHIELD;
        AttributeModifier existing = barrier.getModifier(SHIELD_WALL_BARRIER);
        if (existing == null || existing.amount() != points) {
            // The modifier is added as permanent and stays until removeShieldWall runs;
            // endGateChannel and every non-shield tick remove it.
            barrier.addOrReplacePermanentModifier(new AttributeModifier(
                    SHIELD_WALL_BARRIER, points, AttributeModifier.Operation.ADD_VALUE));
        }
    }

    /**
     * Removing a modifier id that is absent has no effect, which lets tickGateChannel call this on
     * every non-shield tick.
     */
    private static void removeShieldWall(LivingEntity entity) {
        AttributeInstance barrier = entity.getAttribute(TensuraAttributes.MULTILAYER_BARRIER);
        if (barrier != null) {
            barrier.removeModifier(SHIELD_WALL_BARRIER);
        }
    }

    /**
     * Returns false when the channel is not held, when the per-tick drain fails (the channel ends
     * with no cooldown), or when 240 ticks have passed (the channel ends and the 30-second
     * cooldown is set). Otherwise it returns true. Portal upkeep runs before the server-level
     * check, while the shield wall and firing happen only on a ServerLevel.
     */
    public static boolean tickGateChannel(
            ManasSkillInstance instance,
            LivingEntity entity,
            Skill skill,
            GilgameshTier tier,
            SpatialStorageContainer storehouse
    ) {
        if (!instance.getOrCreateTag().getBoolean("trnightmare_gate_held")) {
            return false;
        }
        // The per-second cost is split evenly over 20 ticks: a gateDrainPerSecond of 100 drains 5
        // per tick.
        if (!EnergyHelper.drainEnergy(entity, null, tier.gateDrainPerSecond / 20.0, false, EnergyHelper.DrainType.MAGICULE, EnergyHelper.GainType.NONE)) {
            endGateChannel(instance, entity);
            return false;
        }
        int subMode = gateSubMode(instance);
        // The stored sub-mode is replaced by the tier- and mastery-checked value.
        subMode = resolvedGateSubMode(instance, tier, entity);
        long now = entity.level().getGameTime();
        // If the opening time is missing, it is set to now, so the time limit counts from this
        // tick.
        if (!instance.getOrCreateTag().contains("trnightmare_gate_opened_at")) {
            instance.getOrCreateTag().putLong("trnightmare_gate_opened_at", now);
        }
        if (now - instance.getOrCreateTag().getLong("trnightmare_gate_opened_at") >= 240L) {
            endGateChannel(instance, entity);
            GilgameshSkillCore.setCooldown(instance, MODE_GATE, GATE_BARRAGE_COOLDOWN_SEC);
            return false;
        }
        int gates = gateCount(instance, tier, storehouse, entity.registryAccess());
        GilgameshGateSession.ensureGates(instance, entity, tier, gates, subMode);

        if (!(entity.level() instanceof ServerLevel level)) {
            return true;
        }

        boolean shieldsOnly = subMode == 2;
        int fireSubMode = shieldsOnly ? 0 : subMode;
        if (shieldsOnly) {
            // Only server players have a shield store; any other entity counts 0 shields and takes
            // the empty branch below.
            int shields = entity instanceof ServerPlayer sp
                    ? GilgameshStorehouseHelper.countFilled(
                    GilgameshStorehouseHelper.shieldStore(instance, sp.registryAccess(), tier))
                    : 0;
            // With no shields the portals are cleared and the barrier is dropped, but the channel
            // stays held and keeps draining each tick.
            if (shields <= 0) {
                GilgameshGateSession.clearGates(level, instance);
                removeShieldWall(entity);
                return true;
            }
            // One gate per stored shield, up to the gate count.
            GilgameshGateSession.ensureGates(instance, entity, tier, Math.min(gates, shields), 0);
            applyShieldWall(entity, shields);
            return true;
        }
        // Any mode other than 2 drops the barrier, so switching away from the shield wall removes
        // it on the next tick.
        removeShieldWall(entity);

        SpatialStorageContainer ammo = storehouse;
        // Only surround mode looks up a target; when the lookup gives null, the portals fall back
        // to look-direction aiming below.
        @Nullable LivingEntity surroundTarget = fireSubMode == 1
                ? GilgameshGateSession.surroundTarget(instance, entity)
                : null;
        boolean fired = false;

        // Each portal decides for itself through tickAndReadyFire whether it fires this tick. Sky
        // mode skips a portal that finds no target, surround mode aims at the target's body
        // centre, and any other mode aims where the owner is looking.
        for (GateOfBabylonPortalEntity portal : GilgameshGateSession.livePortals(level, instance, gates, tier)) {
            if (!portal.tickAndReadyFire(entity)) {
                continue;
            }
            Vec3 from = portal.position().add(0.0, 0.25, 0.0);
            Vec3 dir;
            if (fireSubMode == 3) {
                dir = aimSkyDirection(entity, portal.position());
                if (dir == null) {
                    continue;
                }
            } else if (surroundTarget != null) {
                dir = GilgameshGateSession.bodyCenter(surroundTarget).subtract(from).normalize();
            } else {
                dir = aimDirection(entity, 0, from);
            }
            fireStorehouseWeapon(entity, ammo, from, dir, skill, tier, instance, shieldsOnly);
            fired = true;
        }

        // One throw sound plays per tick, however many portals fired, with its pitch randomised
        // between 1.15 and 1.5.
        if (fired) {
            entity.level().playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                    SoundEvents.TRIDENT_THROW, SoundSource.PLAYERS, 0.35F, 1.15F + entity.getRandom().nextFloat() * 0.35F);
        }
        return true;
    }

    @Nullable
    private static Vec3 aimSkyDirection(LivingEntity owner, Vec3 anchor) {
        // Inflating by 48 gives a 96-block cube centred on the portal. Only living, non-allied
        // entities other than the owner qualify, and one is chosen at random and aimed at
        // mid-height.
        AABB box = new AABB(anchor, anchor).inflate(48.0);
        List<LivingEntity> targets = owner.level().getEntitiesOfClass(LivingEntity.class, box,
                e -> e != owner && e.isAlive() && !e.isAlliedTo(owner));
        if (targets.isEmpty()) {
            return null;
        }
        LivingEntity target = targets.get(owner.getRandom().nextInt(targets.size()));
        return target.position().add(0.0, target.getBbHeight() * 0.5, 0.0).subtract(anchor).normalize();
    }

    public static Vec3 aimDirection(LivingEntity owner, int subMode, Vec3 from) {
        // The ray runs 64 blocks from the owner's eyes and stops at collider blocks, ignoring
        // fluids. Each gate then aims from its own position at the hit point, so the shots
        // converge.
        BlockHitResult blockHit = owner.level().clip(new ClipContext(
                owner.getEyePosition(),
                owner.getEyePosition().add(owner.getLookAngle().scale(64.0)),
                ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE,
                owner));
        if (blockHit.getType() != HitResult.Type.MISS) {
            return blockHit.getLocation().subtract(from).normalize();
        }
        // Because the block ray does not stop at entities, this entity fallback is used only when
        // no block lies within 64 blocks.
        LivingEntity entityTarget = ObjectSelectionHelper.getTargetingEntity(LivingEntity.class, owner, 64.0, 0.2, false, true, false);
        if (entityTarget != null) {
            return entityTarget.getEyePosition().subtract(from).normalize();
        }
        // As a last resort every gate fires parallel to the owner's look vector.
        return owner.getLookAngle().normalize();
    }

    /**
     * Fires a single sky shot from one picked portal and returns true only after firing. It
     * returns false when the tier lacks skyGate, off the server, with no portal, or with no valid
     * target.
     */
    public static boolean fireSkyGate(
            LivingEntity owner,
            Skill skill,
            GilgameshTier tier,
            SpatialStorageContainer storehouse,
            ManasSkillInstance instance
    ) {
        if (!tier.skyGate) {
            return false;
        }
        if (!(owner.level() instanceof ServerLevel level)) {
            return false;
        }
        int gates = gateCount(instance, tier, storehouse, owner.registryAccess());
        GilgameshGateSession.ensureGates(instance, owner, tier, gates, 3);
        GateOfBabylonPortalEntity portal = GilgameshGateSession.pickGate(level, instance, owner, gates, tier);
        if (portal == null) {
            return false;
        }
        Vec3 anchor = portal.position();
        // The search radius grows with the tier cap: a maxGateCount of 16 searches 32 blocks in
        // each direction around the portal.
        AABB box = new AABB(anchor, anchor).inflate(tier.maxGateCount * 2.0);
        List<LivingEntity> targets = owner.level().getEntitiesOfClass(LivingEntity.class, box,
                e -> e != owner && e.isAlive() && !e.isAlliedTo(owner));
        if (targets.isEmpty()) {
            return false;
        }
        LivingEntity target = targets.get(owner.getRandom().nextInt(targets.size()));
        Vec3 dir = target.position().add(0.0, target.getBbHeight() * 0.5, 0.0).subtract(anchor).normalize();
        fireStorehouseWeapon(owner, storehouse, anchor, dir, skill, tier, instance, false);
        return true;
    }

    /**
     * At staffGate tier, a server player's staff store replaces the given storehouse whenever it
     * holds any filled slot. In shield mode a random shield is fired, and with none the call
     * returns without counting a shot. Otherwise a slot cursor in the tag walks every slot in
     * turn, empty ones included. Anything unusable becomes a default projectile, and the shot
     * counter rises for default shots too.
     */
    private static void fireStorehouseWeapon(
            LivingEntity owner,
            SpatialStorageContainer storehouse,
            Vec3 from,
            Vec3 direction,
            Skill skill,
            GilgameshTier tier,
            ManasSkillInstance instance,
            boolean shieldsOnly
    ) {
        SpatialStorageContainer ammo = storehouse;
        boolean staffAmmo = false;
        if (!shieldsOnly && tier.staffGate && owner instanceof ServerPlayer sp) {
            SpatialStorageContainer staffs = GilgameshStorehouseHelper.staffStore(instance, sp.registryAccess(), tier);
            if (GilgameshStorehouseHelper.countFilled(staffs) > 0) {
                ammo = staffs;
                staffAmmo = true;
            }
        }
        ItemStack weapon;
        if (shieldsOnly) {
            weapon = nextWeapon(ammo, true, owner);
            if (weapon.isEmpty()) {
                return;
            }
        } else {
            int size = ammo.getContainerSize();
            // floorMod keeps the cursor in range even if it is negative or too large. With 9 slots
            // and a cursor of 8, slot 8 fires and the cursor wraps to 0; an empty container yields
            // an empty stack.
            int slot = size > 0 ? Math.floorMod(instance.getOrCreateTag().getInt("trnightmare_gate_ammo_slot"), size) : 0;
            instance.getOrCreateTag().putInt("trnightmare_gate_ammo_slot", size > 0 ? (slot + 1) % size : 0);
            weapon = slot < size ? ammo.getItem(slot) : ItemStack.EMPTY;
            if (!weapon.isEmpty()) {
                // From the weapon store only swords and tridents are fired as themselves; from the
                // staff store any filled item is used.
                if (!staffAmmo
                        && !(weapon.getItem() instanceof SwordItem)
                        && !(weapon.getItem() instanceof TridentItem)) {
                    weapon = ItemStack.EMPTY;
                }
            }
            // Phantasms only fire as themselves at God of Myth tier when mastered, named
            // and not expired; otherwise the gate falls back to a default shot.
            if (NoblePhantasmHelper.isPhantasmStack(weapon)
                    && (tier != GilgameshTier.GOD_OF_MYTH
                    || !instance.isMastered(owner)
                    || !NoblePhantasmHelper.isNamed(weapon)
                    || NoblePhantasmHelper.isExpired(weapon))) {
                weapon = ItemStack.EMPTY;
            }
        }
        instance.getOrCreateTag().putInt("trnightmare_gate_shots", instance.getOrCreateTag().getInt("trnightmare_gate_shots") + 1);
        instance.markDirty();
        boolean mastered = instance.isMastered(owner);
        if (weapon.isEmpty()) {
            GilgameshTreasuryProjectileHelper.fireDefaultFromGate(
                    owner, from, direction, instance, skill, MODE_GATE, tier, mastered);
            return;
        }
        // A staff first tries the spell projectile; if that helper returns false, the same staff
        // is launched as an item projectile instead.
        if (staffAmmo && GilgameshKingSpellProjectileHelper.fireFromGate(
                owner, from, direction, weapon.copyWithCount(1), instance, skill, MODE_GATE)) {
            return;
        }
        // Only a one-item copy is launched; this method never shrinks or removes the stored stack.
        spawnWeaponProjectile(owner, from, direction, weapon.copyWithCount(1), skill, instance, tier, MODE_GATE);
    }

    private static void spawnWeaponProjectile(
            LivingEntity owner,
            Vec3 from,
            Vec3 direction,
            ItemStack stack,
            Skill skill,
            ManasSkillInstance instance,
            GilgameshTier tier,
            int mode
    ) {
        // The owner's current mastery is passed through so the projectile helper can scale the
        // shot.
        GilgameshTreasuryProjectileHelper.fireFromGate(
                owner, from, direction, stack, instance, skill, mode, tier, instance.isMastered(owner));
    }

    /** Random matching stack from the storehouse (optionally shield-only). */
    private static ItemStack nextWeapon(SpatialStorageContainer storehouse, boolean shieldsOnly, LivingEntity owner) {
        // Each matching stack is equally likely. The stored stack itself is returned, so callers
        // copy it before launching.
        List<ItemStack> stacks = weaponStacks(storehouse, shieldsOnly);
        if (stacks.isEmpty()) {
            return ItemStack.EMPTY;
        }
        int idx = owner.getRandom().nextInt(stacks.size());
        return stacks.get(idx);
    }

    /**
     * Returns the filled sword/trident stacks, or the filled shield stacks when
     * {@code shieldsOnly} is set, in slot order.
     */
    private static List<ItemStack> weaponStacks(SpatialStorageContainer storehouse, boolean shieldsOnly) {
        List<ItemStack> out = new ArrayList<>();
        for (int i = 0; i < storehouse.getContainerSize(); i++) {
            ItemStack stack = storehouse.getItem(i);
            if (stack.isEmpty()) {
                continue;
            }
            if (shieldsOnly) {
                if (stack.getItem() instanceof ShieldItem) {
                    out.add(stack);
                }
            } else if (stack.getItem() instanceof SwordItem
                    || stack.getItem() instanceof TridentItem) {
                out.add(stack);
            }
        }
        return out;
    }

    /** @deprecated use {@link GilgameshStorehouseHelper#load} */
    @Deprecated
    public static SpatialStorageContainer loadStorehouse(ManasSkillInstance instance, HolderLookup.Provider registries, GilgameshTier tier) {
        return GilgameshStorehouseHelper.load(instance, registries, tier);
    }

    /** @deprecated use {@link GilgameshStorehouseHelper#save} */
    @Deprecated
    public static void saveStorehouse(ManasSkillInstance instance, SpatialStorageContainer container, HolderLookup.Provider registries) {
        // Always saves as BABYLON tier and the WEAPONS kind, whatever tier the caller is using.
        GilgameshStorehouseHelper.save(instance, container, registries, GilgameshTier.BABYLON, GilgameshStorehouseHelper.Kind.WEAPONS);
    }
}
