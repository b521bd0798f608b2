package com.github.ixrotro.trnightmare.feature.mysticism;

import com.github.ixrotro.trnightmare.compat.OwnershipCompatHelper;
import com.github.ixrotro.trnightmare.compat.tensura.TensuraExistenceCompat;
import com.github.ixrotro.trnightmare.entity.mysticism.GateOfBabylonPortalEntity;
import com.github.ixrotro.trnightmare.menu.OmniscientStarMenu;
import com.github.ixrotro.trnightmare.network.play2client.GilgameshFxPacket;
import com.github.ixrotro.trnightmare.world.GilgameshTerritoryWorldData;

import dev.architectury.registry.menu.MenuRegistry;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.ability.subclass.ISpatialStorage;
import io.github.manasmods.tensura.damage.TensuraDamageHelper;
import io.github.manasmods.tensura.data.existence.gear.GearExistenceData;
import io.github.manasmods.tensura.menu.container.SpatialStorageContainer;
import io.github.manasmods.tensura.registry.data.TensuraCustomData;
import io.github.manasmods.tensura.registry.item.misc.TensuraDataComponents;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ProjectileWeaponItem;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.item.TridentItem;
import net.minecraft.world.item.component.ItemAttributeModifiers;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Gilgamesh <i>King Mode</i> abilities.
 *
 * <p><b>Omniscient Star</b> scans the server for players weaker than the caster
 * ({@code < 60%} of the caster's EP, {@code < 80%} at <i>God of Myth</i>) and opens
 * a snapshot menu ({@link OmniscientStarMenu}). The caster can also claim a
 * territory and, inside it, release the EP stored by <b>Melammu Dingir</b>.
 */
public final class GilgameshKingHelper {
    private static final double TERRITORY_RADIUS = 64.0;
    private static final double TERRITORY_RADIUS_GOD = 96.0;
    private static final double MELAMMU_VANILLA_EP_PER_DAMAGE = 150.0;
    private static final double MELAMMU_EP_PER_ENCHANTMENT = 1000.0;
    private static final double MELAMMU_EP_PER_BOLT = 100000.0;
    private static final double MELAMMU_REFERENCE_EP = 1E06;
    private static final double MELAMMU_BLAST_DAMAGE_AT_REFERENCE = 250.0;
    private static final double MELAMMU_BLAST_MIN_DAMAGE = 150.0;
    private static final double MELAMMU_BLAST_MAX_DAMAGE = 3000.0;
    private static final double MELAMMU_BLAST_MIN_RADIUS = 4.0;
    private static final double MELAMMU_BLAST_MAX_RADIUS = 16.0;
    private static final double MELAMMU_GOD_DAMAGE_SCALE = 1.5;
    private static final double MELAMMU_GOD_RADIUS_SCALE = 1.25;
    private static final float MELAMMU_BOLT_DAMAGE_SCALE = 0.5F;
    private static final double MELAMMU_BOLT_SPEED = 2.6;
    private static final int MELAMMU_CHANT_TICKS = 40;
    private static final int MELAMMU_CHANT_TICKS_GOD = 30;
    private static final int MELAMMU_COOLDOWN_SEC = 60;
    private static final int MELAMMU_COOLDOWN_GOD_SEC = 45;
    private static final double OMNISCIENT_THRESHOLD = 0.6;
    private static final double OMNISCIENT_THRESHOLD_GOD = 0.8;
    private static final int OMNISCIENT_COOLDOWN_SEC = 300;
    private static final int OMNISCIENT_COOLDOWN_MASTERED_SEC = 180;
    private static final int OMNISCIENT_COOLDOWN_GOD_SEC = 120;
    private static final int OMNISCIENT_COOLDOWN_GOD_MASTERED_SEC = 60;

    private GilgameshKingHelper() {}

    public static void omniscientScan(ServerPlayer player, ManasSkillInstance instance, int mode, GilgameshTier tier) {
        if (GilgameshSkillCore.onCooldown(instance, mode)) {
            player.displayClientMessage(Component.translatable("tensura.skill.cooldown")
                    .withStyle(ChatFormatting.GRAY), true);
            return;
        }
        boolean god = tier == GilgameshTier.GOD_OF_MYTH;
        double viewerEp = TensuraExistenceCompat.getEP(player);
        // For example, a caster with 100,000 EP sees players below 60,000 EP, or below 80,000 at
        // God of Myth. The comparison is strict, so equal EP is excluded.
        double thresholdEp = viewerEp * (god
                ? OMNISCIENT_THRESHOLD_GOD : OMNISCIENT_THRESHOLD);

        List<OmniscientStarMenu.PlayerSnapshot> snapshots = new ArrayList<>();
        for (ServerPlayer target : player.server.getPlayerList().getPlayers()) {
            if (target == player || !target.isAlive()) continue;
            double ep = TensuraExistenceCompat.getEP(target);
            if (ep >= thresholdEp) continue;
            BlockPos pos = target.blockPosition();
            snapshots.add(new OmniscientStarMenu.PlayerSnapshot(
                    target.getGameProfile().getName(),
                    ep,
                    pos.getX(), pos.getY(), pos.getZ(),
                    target.serverLevel().dimension().location().toString(),
                    collectSkillNames(target, Skill.SkillType.ULTIMATE),
                    collectSkillNames(target, Skill.SkillType.UNIQUE),
                    collectSkillNames(target, Skill.SkillType.RESISTANCE)));
        }
        // The list is ordered by EP from highest to lowest, with ties broken by name regardless of
        // case.
        snapshots.sort(Comparator
                .comparingDouble(OmniscientStarMenu.PlayerSnapshot::ep).reversed()
                .thenComparing(OmniscientStarMenu.PlayerSnapshot::playerName, String.CASE_INSENSITIVE_ORDER));

        MenuRegistry.openExtendedMenu(player,
                new SimpleMenuProvider((id, inv, p) -> new OmniscientStarMenu(id, instance.getSkill(), mode, snapshots),
                        Component.translatable("trnightmare.omniscient.menu.title")),
                buf -> OmniscientStarMenu.writeOpenBuffer(buf, instance.getSkillId(), mode, snapshots));

        // The menu opens even with an empty list, but the sound, cooldown and mastery point apply
        // only when at least one player was found.
        if (!snapshots.isEmpty()) {
            player.serverLevel().playSound(null, player.blockPosition(),
                    SoundEvents.EXPERIENCE_ORB_PICKUP, SoundSource.PLAYERS, 1.0F, 1.25F);
            boolean mastered = instance.isMastered(player);
            int cooldown = god
                    ? (mastered ? OMNISCIENT_COOLDOWN_GOD_MASTERED_SEC : OMNISCIENT_COOLDOWN_GOD_SEC)
                    : (mastered ? OMNISCIENT_COOLDOWN_MASTERED_SEC : OMNISCIENT_COOLDOWN_SEC);
            GilgameshSkillCore.setCooldown(instance, mode, cooldown);
            instance.addMasteryPoint(player);
        }
    }

    /** Maximum MP cost of claiming a territory. */
    private static final double TERRITORY_COST = 1_000_000.0;

    /**
     * Claims a {@link GilgameshTerritoryWorldData territory} centered on the
     * caster (radius 64, 96 at <i>God of Myth</i>). Costs maximum MP
     * ({@link GilgameshMaxMpCost#pay}); one territory per player.
     */
    public static boolean claimTerritory(ServerPlayer player, ManasSkillInstance instance, int mode, GilgameshTier tier) {
        double radius = tier == GilgameshTier.GOD_OF_MYTH
                ? TERRITORY_RADIUS_GOD
                : TERRITORY_RADIUS;
        GilgameshTerritoryWorldData data = GilgameshTerritoryWorldData.get(player.serverLevel());
        // The existing-territory check comes before payment, so a refused claim costs no MP.
        if (data.hasTerritory(player.getUUID())) {
            player.displayClientMessage(Component.translatable("trnightmare.skill.gilgamesh.territory.already")
                    .withStyle(ChatFormatting.RED), true);
            return false;
        }
        if (!GilgameshMaxMpCost.pay(player, TERRITORY_COST)) return false;
        BlockPos center = player.blockPosition();
        data.claim(player.getUUID(), center, player.level().dimension(), radius);
        // skill-side marker that a territory is active
        instance.getOrCreateTag().putBoolean("trnightmare_territory_active", true);
        instance.markDirty();
        // The radius is cast to int before doubling. For example, 64 gives a span of 128, and 96
        // gives 192.
        int span = (int) radius * 2;
        player.displayClientMessage(Component.translatable("trnightmare.skill.gilgamesh.territory.claimed",
                span, span).withStyle(ChatFormatting.GOLD), false);
        player.displayClientMessage(Component.translatable("trnightmare.skill.gilgamesh.territory.effects")
                .withStyle(ChatFormatting.YELLOW), false);
        player.level().playSound(null, player.blockPosition(), SoundEvents.BEACON_ACTIVATE, SoundSource.PLAYERS, 1.0F, 0.8F);
        // Claiming sets a fixed 20-second cooldown regardless of tier.
        GilgameshSkillCore.setCooldown(instance, mode, 20);
        return true;
    }

    // ------ territory membership ------

    /** @return whether the entity stands inside ANY player's claimed territory. */
    public static boolean inTerritory(LivingEntity entity) {
        if (!(entity.level() instanceof ServerLevel level)) return false;
        GilgameshTerritoryWorldData data = GilgameshTerritoryWorldData.get(level);
        for (Map.Entry<UUID, GilgameshTerritoryWorldData.TerritoryRecord> entry : data.all()) {
            if (data.isInsideTerritory(entry.getKey(), entity.position(), level.dimension())) return true;
        }
        return false;
    }

    /** @return whether the entity stands inside that player's territory. */
    public static boolean inTerritoryOf(LivingEntity entity, UUID ownerId) {
        if (!(entity.level() instanceof ServerLevel level)) return false;
        return GilgameshTerritoryWorldData.get(level).isInsideTerritory(ownerId, entity.position(), level.dimension());
    }

    /** @return the owning player of the territory the entity stands in, or {@code null}. */
    @Nullable
    public static UUID territoryOwnerAt(LivingEntity entity) {
        if (!(entity.level() instanceof ServerLevel level)) return null;
        GilgameshTerritoryWorldData data = GilgameshTerritoryWorldData.get(level);
        // When territories overlap, the first record in data.all() order is returned.
        for (Map.Entry<UUID, GilgameshTerritoryWorldData.TerritoryRecord> entry : data.all()) {
            if (data.isInsideTerritory(entry.getKey(), entity.position(), level.dimension())) return entry.getKey();
        }
        return null;
    }

    /**
     * Whether {@code other} counts as an ally of the territory owner: the owner
     * themself, vanilla team allies, owned pets, subordinates in either direction,
     * or a permanent ownership chain in either direction.
     */
    public static boolean isTerritoryAlly(ServerPlayer owner, LivingEntity other) {
        if (other.getUUID().equals(owner.getUUID())) return true;
        // the vanilla ally relation, either way
        if (other.isAlliedTo(owner) || owner.isAlliedTo(other)) return true;
        // pets and summons owned by the owner
        if (other instanceof OwnableEntity ownable
                && owner.getUUID().equals(ownable.getOwnerUUID())) return true;
        // subordinates, either way
        if (OwnershipCompatHelper.isSubordinate(owner, other)
                || OwnershipCompatHelper.isSubordinate(other, owner)) return true;
        // the permanent ownership chain, both ways
        if (OwnershipCompatHelper.hasPermanentOwnershipChain(
                owner.serverLevel(), owner.getUUID(), other)) return true;
        // The reverse ownership chain is checked only when the other entity is on a server level.
        return other.level() instanceof ServerLevel otherLevel
                && OwnershipCompatHelper.hasPermanentOwnershipChain(
                        otherLevel, other.getUUID(), owner);
    }

    // ------ King Mode: Melammu Dingir ------

    /** Minimum bolts of a single release. */
    private static final int MELAMMU_MIN_BOLTS = 8;
    /** Hard cap for a single release (True). */
    private static final int MELAMMU_MAX_BOLTS = 40;
    /** Hard cap at God of Myth. */
    private static final int MELAMMU_MAX_BOLTS_GOD = 48;
    /** Aiming distance of the cast ray. */
    private static final double MELAMMU_AIM_RANGE = 64.0;

    /**
     * Cast dispatch (mastered only): a shift cast toggles between storage and
     * shooting mode; a plain cast first drains the stored weapons, then opens the
     * storage in storage mode or fires in shooting mode.
     *
     * @return whether the cast was consumed
     */
    public static boolean melammuDingir(ServerPlayer player, ManasSkillInstance instance, int mode,
                                        boolean shift, @Nullable ISpatialStorage storage, GilgameshTier tier) {
        if (!instance.isMastered(player)) {
            player.displayClientMessage(Component.translatable("tensura.skill.not_mastered")
                    .withStyle(ChatFormatting.RED), true);
            return false;
        }
        if (shift) return toggleMelammuMode(player, instance);
        // Draining runs before the mode check, so weapons put into storage are turned into EP
        // before fireMelammu reads the stored value. A shift cast returns earlier and never
        // drains.
        tickMelammuStorageDrain(instance, player);
        if (melammuMode(instance) == 0) {
            if (storage == null) {
                player.displayClientMessage(Component.translatable(
                        "trnightmare.skill.gilgamesh.melammu.storage_unavailable")
                        .withStyle(ChatFormatting.RED), true);
                return false;
            }
            // open-flag read back through isMelammuOpen
            instance.getOrCreateTag().putBoolean("trnightmare_melammu_open", true);
            storage.openSpatialStorage(player, instance);
            return true;
        }
        return fireMelammu(player, instance, mode, tier);
    }

    /**
     * Empties the Melammu storage:
     * <ul>
     *   <li>every stored {@link NoblePhantasmHelper#isPhantasmStack Noble Phantasm}
     *       is returned to the player's inventory (dropped when it is full);</li>
     *   <li>every stored weapon is destroyed and its EP value added to the
     *       stored EP.</li>
     * </ul>
     */
    public static void tickMelammuStorageDrain(ManasSkillInstance instance, ServerPlayer player) {
        // Nothing is loaded until the storage key exists, and an unmastered skill never drains.
        if (!instance.getOrCreateTag().contains("trnightmare_melammu_spatial")
                || !instance.isMastered(player)) return;
        SpatialStorageContainer items = loadMelammuStorage(instance, player.registryAccess());
        boolean changed = false;
        long absorbed = 0;
        CompoundTag tag = instance.getOrCreateTag();
        // Items that are neither Noble Phantasms nor Melammu weapons stay in storage.
        for (int i = 0; i < items.getContainerSize(); i++) {
            ItemStack stack = items.getItem(i);
            if (stack.isEmpty()) continue;
            if (NoblePhantasmHelper.isPhantasmStack(stack)) {
                items.setItem(i, ItemStack.EMPTY);
                if (!player.addItem(stack)) player.drop(stack, false);
                changed = true;
            } else if (isMelammuWeapon(stack)) {
                double value = weaponEpValue(player, stack);
                // A weapon worth no EP is still destroyed, adding nothing.
                if (value <= 0) {
                    items.setItem(i, ItemStack.EMPTY);
                    changed = true;
                    continue;
                }
                // The message total truncates each value to a whole number, while the tag keeps
                // the exact sum.
                absorbed += (long) value;
                tag.putDouble("trnightmare_melammu_ep", tag.getDouble("trnightmare_melammu_ep") + value);
                items.setItem(i, ItemStack.EMPTY);
                changed = true;
            }
        }
        // Storage is saved only when a slot changed. The sound then plays even if only Noble
        // Phantasms were returned.
        if (!changed) return;
        saveMelammuStorage(instance, items, player.registryAccess());
        if (absorbed > 0) {
            player.displayClientMessage(Component.translatable(
                    "trnightmare.skill.gilgamesh.melammu.stored", absorbed)
                    .withStyle(ChatFormatting.GOLD), true);
        }
        player.level().playSound(null, player.blockPosition(),
                SoundEvents.ANVIL_DESTROY, SoundSource.PLAYERS, 0.8F, 0.7F);
    }

    /** The skill's own storage ("trnightmare_melammu_spatial", 20 slots). */
    public static SpatialStorageContainer loadMelammuStorage(ManasSkillInstance instance,
                                                              HolderLookup.Provider registries) {
        // The storage always has 20 slots. A missing or empty list yields an empty container.
        SpatialStorageContainer container = new SpatialStorageContainer(20, 1);
        container.fromTag(instance.getOrCreateTag().getList("trnightmare_melammu_spatial",
                net.minecraft.nbt.Tag.TAG_COMPOUND), registries);
        return container;
    }

    public static void saveMelammuStorage(ManasSkillInstance instance, SpatialStorageContainer items,
                                          HolderLookup.Provider registries) {
        instance.getOrCreateTag().put("trnightmare_melammu_spatial", items.createTag(registries));
        instance.markDirty();
    }

    /** Whether the storage open-flag is set. */
    public static boolean isMelammuOpen(ManasSkillInstance instance) {
        return instance.getOrCreateTag().getBoolean("trnightmare_melammu_open");
    }

    public static void clearMelammuOpen(ManasSkillInstance instance) {
        instance.getOrCreateTag().remove("trnightmare_melammu_open");
    }

    private static boolean toggleMelammuMode(ServerPlayer player, ManasSkillInstance instance) {
        int next = melammuMode(instance) == 0 ? 1 : 0;
        instance.getOrCreateTag().putInt("trnightmare_melammu_mode", next);
        instance.markDirty();
        player.displayClientMessage(Component.translatable(
                "trnightmare.skill.gilgamesh.melammu.mode." + next).withStyle(ChatFormatting.GOLD), true);
        return true;
    }

    private static int melammuMode(ManasSkillInstance instance) {
        int mode = instance.getOrCreateTag().getInt("trnightmare_melammu_mode");
        // Any stored value other than 0 or 1, including a missing one, reads as storage mode 0.
        return mode == 0 || mode == 1 ? mode : 0;
    }

    /** Swords, tridents and projectile weapons that are not Noble Phantasms. */
    public static boolean isMelammuWeapon(ItemStack stack) {
        if (NoblePhantasmHelper.isPhantasmStack(stack)) return false;
        // ProjectileWeaponItem covers bows and crossbows.
        return stack.getItem() instanceof SwordItem
                || stack.getItem() instanceof TridentItem
                || stack.getItem() instanceof ProjectileWeaponItem;
    }

    /**
     * Cast in shooting mode, only inside the caster's own territory: the first
     * cast starts a chant; once the chant is over the stored EP is released, or,
     * when the caster left the territory meanwhile, held ready for the next cast.
     *
     * @return whether the cast was consumed
     */
    private static boolean fireMelammu(ServerPlayer player, ManasSkillInstance instance, int mode, GilgameshTier tier) {
        if (!instance.isMastered(player)) {
            player.displayClientMessage(Component.translatable("tensura.skill.not_mastered")
                    .withStyle(ChatFormatting.RED), true);
            return false;
        }
        if (!inTerritoryOf(player, player.getUUID())) {
            player.displayClientMessage(Component.translatable("trnightmare.skill.gilgamesh.melammu.need_territory")
                    .withStyle(ChatFormatting.RED), true);
            return false;
        }
        CompoundTag tag = instance.getOrCreateTag();
        double stored = tag.getDouble("trnightmare_melammu_ep");
        // A release held by tickMelammuChant is launched at once with whatever EP is stored now.
        // The chant and empty checks are skipped, so a stored value of 0 still fires the minimum
        // volley. The territory check above runs first, so the caster must be back inside their
        // own territory to launch it.
        if (tag.getBoolean("trnightmare_melammu_ready")) {
            return launchMelammu(player, instance, mode, stored, tier);
        }
        // Returning false while the chant runs means the cast is not consumed, and it starts no
        // second chant.
        if (tag.getBoolean("trnightmare_melammu_chant")) return false; // chant still running
        if (stored <= 0) {
            player.displayClientMessage(Component.translatable("trnightmare.skill.gilgamesh.melammu.empty")
                    .withStyle(ChatFormatting.GRAY), true);
            return false;
        }
        int chantTicks = tier == GilgameshTier.GOD_OF_MYTH
                ? MELAMMU_CHANT_TICKS_GOD : MELAMMU_CHANT_TICKS;
        tag.putBoolean("trnightmare_melammu_chant", true);
        tag.putInt("trnightmare_melammu_chant_ttl", chantTicks);
        tag.putInt("MelammuChantMode", mode);
        instance.markDirty();
        GilgameshFxPacket.chant(player, chantTicks);
        player.displayClientMessage(Component.translatable("trnightmare.skill.gilgamesh.melammu.chant")
                .withStyle(ChatFormatting.LIGHT_PURPLE), true);
        player.level().playSound(null, player.blockPosition(),
                SoundEvents.ENCHANTMENT_TABLE_USE, SoundSource.PLAYERS, 1.0F, 0.7F);
        player.level().playSound(null, player.blockPosition(),
                SoundEvents.BEACON_ACTIVATE, SoundSource.PLAYERS, 0.8F, 1.4F);
        return true;
    }

    /** Per-tick upkeep of a running chant and a pending blast. */
    public static void tickMelammu(ManasSkillInstance instance, ServerPlayer player, GilgameshTier tier) {
        tickMelammuChant(instance, player, tier);
        tickMelammuBlast(instance, player, tier);
    }

    private static void tickMelammuChant(ManasSkillInstance instance, ServerPlayer player, GilgameshTier tier) {
        CompoundTag tag = instance.getOrCreateTag();
        if (!tag.getBoolean("trnightmare_melammu_chant")) return;
        // The countdown ends on the tick where ttl reaches 0. A 40-tick chant therefore launches
        // on its 40th upkeep tick after the cast.
        int ttl = tag.getInt("trnightmare_melammu_chant_ttl") - 1;
        if (ttl > 0) {
            tag.putInt("trnightmare_melammu_chant_ttl", ttl);
            // a rising tone every half second
            if (ttl % 10 == 0) {
                player.level().playSound(null, player.blockPosition(),
                        SoundEvents.AMETHYST_BLOCK_RESONATE, SoundSource.PLAYERS, 0.9F, 0.6F + 0.08F * (ttl / 10));
            }
            return;
        }
        tag.putBoolean("trnightmare_melammu_chant", false);
        instance.markDirty();
        // Mode and EP are read back from the tag, because the chant ends on a tick rather than
        // inside the cast. MelammuChantMode keeps the mode for the cooldown set at launch.
        if (inTerritoryOf(player, player.getUUID())) {
            launchMelammu(player, instance, tag.getInt("MelammuChantMode"), tag.getDouble("trnightmare_melammu_ep"),
                    tier);
            return;
        }
        // outside the territory: hold the release for the next cast
        tag.putBoolean("trnightmare_melammu_ready", true);
        player.displayClientMessage(Component.translatable("trnightmare.skill.gilgamesh.melammu.ready")
                .withStyle(ChatFormatting.GOLD), true);
    }

    /**
     * Blast damage: grows with the square root of the stored EP, clamped, and
     * scaled up at God of Myth.
     */
    public static double melammuBlastDamage(double stored, GilgameshTier tier) {
        // Damage is 250 × sqrt(stored / 1,000,000). For example, 1,000,000 EP gives 250 and
        // 4,000,000 EP gives 500. Anything below 360,000 EP hits the 150 floor, and the 3000 cap
        // is reached at 144,000,000 EP.
        double damage = MELAMMU_BLAST_DAMAGE_AT_REFERENCE
                * Math.sqrt(Math.max(0.0, stored) / MELAMMU_REFERENCE_EP);
        damage = Mth.clamp(damage, MELAMMU_BLAST_MIN_DAMAGE, MELAMMU_BLAST_MAX_DAMAGE);
        // The God of Myth scale is applied after the clamp, so its damage ranges from 225 to 4500.
        return tier == GilgameshTier.GOD_OF_MYTH
                ? damage * MELAMMU_GOD_DAMAGE_SCALE
                : damage;
    }

    public static double melammuBlastRadius(double stored, GilgameshTier tier) {
        // The radius is 4 + 2 × sqrt(stored / 1,000,000). For example, 1,000,000 EP gives 6, and
        // the 16 cap is reached at 36,000,000 EP. At God of Myth the value is scaled after the
        // clamp, up to 20.
        double radius = MELAMMU_BLAST_MIN_RADIUS
                + 2.0
                * Math.sqrt(Math.max(0.0, stored) / MELAMMU_REFERENCE_EP);
        radius = Mth.clamp(radius, MELAMMU_BLAST_MIN_RADIUS, MELAMMU_BLAST_MAX_RADIUS);
        return tier == GilgameshTier.GOD_OF_MYTH
                ? radius * MELAMMU_GOD_RADIUS_SCALE
                : radius;
    }

    /**
     * Fires the volley: bolts fanned over an arc around the caster's head,
     * converging on points scattered around the aim point, with a portal for
     * every other bolt. The stored EP is spent, and a blast at the aim point is
     * queued for when the farthest bolt has arrived ({@link #tickMelammuBlast}).
     */
    private static boolean launchMelammu(ServerPlayer player, ManasSkillInstance instance, int mode,
                                         double stored, GilgameshTier tier) {
        if (!(player.level() instanceof ServerLevel level)) return false;
        boolean god = tier == GilgameshTier.GOD_OF_MYTH;
        // There are 8 bolts plus one per 100,000 EP. For example, 1,000,000 EP gives 18 bolts. The
        // cap of 40 is reached at 3,200,000 EP, and the cap of 48 at God of Myth at 4,000,000 EP.
        int bolts = Mth.clamp(MELAMMU_MIN_BOLTS + (int) (stored / MELAMMU_EP_PER_BOLT),
                MELAMMU_MIN_BOLTS,
                god ? MELAMMU_MAX_BOLTS_GOD : MELAMMU_MAX_BOLTS);
        // Each bolt deals half of the tier's minimum gate damage, independent of the stored EP.
        float perBoltDamage = tier.minGateDamage * MELAMMU_BOLT_DAMAGE_SCALE;
        double blastDamage = melammuBlastDamage(stored, tier);
        double blastRadius = melammuBlastRadius(stored, tier);
        Vec3 eye = player.getEyePosition();
        Vec3 look = player.getLookAngle();
        Vec3 end = melammuAimPoint(player);
        // a basis for the fan: horizontal side axis + lifted up axis
        Vec3 side = look.cross(new Vec3(0, 1, 0));
        // Looking straight up or down makes the cross product nearly zero, so a fixed x axis
        // stands in as the side axis to avoid normalizing a zero vector.
        side = side.lengthSqr() < 1.0E-4 ? new Vec3(1, 0, 0) : side.normalize();
        Vec3 up = side.cross(look).normalize();
        Vec3 toAim = end.subtract(eye);
        Vec3 aimDir = toAim.lengthSqr() < 1.0E-4 ? look : toAim.normalize();
        Vec3 aimSide = aimDir.cross(new Vec3(0, 1, 0));
        // The same fallback applies when the aim direction is vertical; the caster's side axis is
        // reused.
        aimSide = aimSide.lengthSqr() < 1.0E-4 ? side : aimSide.normalize();
        Vec3 aimUp = aimSide.cross(aimDir).normalize();
        // bolts land scattered within this distance of the aim point
        double scatter = blastRadius * 0.35;
        double farthest = 0;
        for (int i = 0; i < bolts; i++) {
            // t runs from 0 to 1 across the bolts, so spread runs from -0.5 to 0.5. With fan 0.95
            // the outermost bolts sit about 85 degrees to each side, and they are lower than the
            // middle ones because of the cosine term.
            double t = bolts == 1 ? 0.5 : i / (double) (bolts - 1);
            double spread = (t - 0.5);
            // Consecutive bolts cycle through distances 2.4, 3.2 and 4.0 from the eyes, so
            // neighbouring origins do not overlap.
            double layer = 2.4 + (i % 3) * 0.8;
            double fan = 0.95;
            Vec3 from = eye
                    .add(side.scale(Math.sin(spread * Math.PI * fan) * layer))
                    .add(up.scale(0.35 + Math.cos(spread * Math.PI * fan) * layer * 0.3))
                    .subtract(look.scale(0.8)); // slightly behind the eyes
            // a random point on a flattened disc around the aim point
            double angle = player.getRandom().nextDouble() * Mth.TWO_PI;
            // Taking the square root of a uniform value spreads impacts evenly over the disc's
            // area instead of bunching them at the center. The vertical offset is halved, so the
            // disc is flattened.
            double offset = Math.sqrt(player.getRandom().nextDouble()) * scatter;
            Vec3 impact = end.add(aimSide.scale(Math.cos(angle) * offset))
                    .add(aimUp.scale(Math.sin(angle) * offset * 0.5));
            Vec3 dir = impact.subtract(from).normalize();
            farthest = Math.max(farthest, from.distanceTo(impact));
            // every other bolt opens a visible gate portal
            if (i % 2 == 0) {
                level.addFreshEntity(new GateOfBabylonPortalEntity(level, player, from, dir, false, 30));
            }
            GilgameshTreasuryProjectileHelper.fireBolt(player, from, dir, instance, tier, perBoltDamage);
        }
        CompoundTag tag = instance.getOrCreateTag();
        // The stored EP is spent and the held release cleared only after all bolts are fired.
        tag.putDouble("trnightmare_melammu_ep", 0.0);
        tag.putBoolean("trnightmare_melammu_ready", false);
        // the blast waits until the farthest bolt has had time to arrive
        tag.putLong("MelammuBlastAt", level.getGameTime()
                + Mth.ceil(farthest / MELAMMU_BOLT_SPEED) + 2);
        tag.putDouble("MelammuBlastX", end.x);
        tag.putDouble("MelammuBlastY", end.y);
        tag.putDouble("MelammuBlastZ", end.z);
        tag.putDouble("MelammuBlastDamage", blastDamage);
        tag.putDouble("MelammuBlastRadius", blastRadius);
        instance.markDirty();
        GilgameshFxPacket.fire(player, end);
        level.playSound(null, player.blockPosition(), SoundEvents.TRIDENT_THUNDER.value(),
                SoundSource.PLAYERS, 1.2F, 0.8F);
        level.playSound(null, player.blockPosition(), SoundEvents.BEACON_POWER_SELECT, SoundSource.PLAYERS, 1.0F, 1.2F);
        player.displayClientMessage(Component.translatable("trnightmare.skill.gilgamesh.melammu.fired",
                (long) stored, bolts, Math.round(blastDamage))
                .withStyle(ChatFormatting.DARK_PURPLE), false);
        GilgameshSkillCore.setCooldown(instance, mode,
                god ? MELAMMU_COOLDOWN_GOD_SEC : MELAMMU_COOLDOWN_SEC);
        instance.addMasteryPoint(player);
        return true;
    }

    /**
     * Detonates the queued blast once its time has come; it is dropped when the
     * caster is more than 256 blocks away from it.
     */
    private static void tickMelammuBlast(ManasSkillInstance instance, ServerPlayer player, GilgameshTier tier) {
        CompoundTag tag = instance.getOrCreateTag();
        if (!tag.contains("MelammuBlastAt") || !(player.level() instanceof ServerLevel level)) return;
        if (level.getGameTime() < tag.getLong("MelammuBlastAt")) return;
        Vec3 center = new Vec3(tag.getDouble("MelammuBlastX"), tag.getDouble("MelammuBlastY"),
                tag.getDouble("MelammuBlastZ"));
        double damage = tag.getDouble("MelammuBlastDamage");
        double radius = tag.getDouble("MelammuBlastRadius");
        // The blast keys are removed before the distance and radius checks, so a blast that is
        // dropped is never retried on a later tick.
        tag.remove("MelammuBlastAt");
        tag.remove("MelammuBlastX");
        tag.remove("MelammuBlastY");
        tag.remove("MelammuBlastZ");
        tag.remove("MelammuBlastDamage");
        tag.remove("MelammuBlastRadius");
        instance.markDirty();
        // 65536 is 256 squared, so the blast is dropped when the caster is more than 256 blocks
        // from its center.
        if (player.position().distanceToSqr(center) > 65536.0) return;
        if (radius <= 0) return;
        detonateMelammu(level, player, center, damage, radius);
    }

    /**
     * Damages every living non-ally within the radius: full damage within 40% of
     * it, falling to half at the edge, and pushes them away from the center.
     */
    private static void detonateMelammu(ServerLevel level, ServerPlayer player, Vec3 center,
                                        double damage, double radius) {
        double listenRadius = radius;
        AABB box = new AABB(center, center).inflate(listenRadius);
        for (LivingEntity target : level.getEntitiesOfClass(LivingEntity.class, box,
                e -> e.isAlive() && e != player && !isTerritoryAlly(player, e))) {
            // The box query is square, so the distance from the bounding-box center trims it to a
            // sphere.
            double distance = target.getBoundingBox().getCenter().distanceTo(center);
            if (distance > listenRadius) continue;
            // Falloff: full damage up to 40% of the radius, then linear down to half at the edge.
            // For example, with radius 10 and a distance of 7, (7 - 4) / 6 = 0.5, which gives
            // 0.75.
            double near = distance <= radius * 0.4 ? 1.0
                    : Mth.lerp((distance - radius * 0.4) / (radius * 0.6), 1.0, 0.5);
            DamageSource source = TensuraDamageHelper.getAbilityDamageSource(
                    DamageTypes.PLAYER_EXPLOSION, player, null);
            target.hurt(source, (float) (damage * near));
            Vec3 push = target.position().subtract(center);
            // A target exactly at the center is damaged but not pushed, since its direction cannot
            // be normalized.
            if (push.lengthSqr() > 1.0E-4) {
                push = push.normalize().scale(0.6 * near);
                target.push(push.x, 0.25 * near, push.z);
                // hurtMarked makes the server send the new velocity to the client.
                target.hurtMarked = true;
            }
        }
        GilgameshFxPacket.blast(level, center, (float) radius);
        level.playSound(null, center.x, center.y, center.z, SoundEvents.GENERIC_EXPLODE.value(),
                SoundSource.PLAYERS, 2.0F, 0.7F);
        level.playSound(null, center.x, center.y, center.z, SoundEvents.TRIDENT_THUNDER.value(),
                SoundSource.PLAYERS, 1.4F, 1.3F);
    }

    /**
     * The aim point: the center of the first living non-ally along the caster's
     * view ray, else where terrain stops the ray, else the ray's end at range.
     */
    private static Vec3 melammuAimPoint(ServerPlayer player) {
        Vec3 eye = player.getEyePosition();
        Vec3 sky = eye.add(player.getLookAngle().scale(MELAMMU_AIM_RANGE));
        BlockHitResult block = player.level().clip(new ClipContext(
                eye, sky, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, player));
        // Entities are searched only up to where terrain stops the ray, so nothing behind a wall
        // can be picked as the aim point. Fluids do not stop the ray.
        Vec3 limit = block.getType() == HitResult.Type.MISS ? sky : block.getLocation();
        EntityHitResult ray = ProjectileUtil.getEntityHitResult(
                player.level(), player, eye, limit, new AABB(eye, limit).inflate(1.5),
                e -> e instanceof LivingEntity living && living.isAlive() && living != player
                        && !isTerritoryAlly(player, living), 0.75F);
        // With no living non-ally on the ray, the aim point is the block hit, or the ray's end 64
        // blocks out.
        return ray != null ? ray.getEntity().getBoundingBox().getCenter() : limit;
    }

    /** Placeholder for God's Resolution: only shows a message. */
    public static void godsResolutionStub(ServerPlayer player) {
        player.displayClientMessage(Component.translatable("trnightmare.skill.gilgamesh.gods_resolution.stub")
                .withStyle(ChatFormatting.GOLD), false);
    }

    // ------ EP valuation ------

    /**
     * EP value of a weapon stack:
     * <ol>
     *   <li>the EP stored on the stack, when positive;</li>
     *   <li>else the minimum EP of its gear existence data;</li>
     *   <li>else its attack damage (1 + attack damage modifiers, at least 1) × 150.</li>
     * </ol>
     * Each enchantment adds 1,000 EP; the result is multiplied by the stack size.
     */
    public static double weaponEpValue(ServerPlayer player, ItemStack stack) {
        double ep = 0;
        // A stored EP of zero or below is ignored in favour of gear data.
        Double stored = stack.get(TensuraDataComponents.EP.get());
        if (stored != null && stored > 0) {
            ep = stored;
        } else {
            GearExistenceData gear = player.registryAccess().registryOrThrow(TensuraCustomData.GEAR_EXISTENCE)
                    .get(BuiltInRegistries.ITEM.getKey(stack.getItem()));
            if (gear != null) {
                ep = gear.minEP();
            }
        }
        if (ep <= 0) {
            // unlisted: priced by attack damage
            double attack = 1.0;
            for (ItemAttributeModifiers.Entry entry
                    : stack.getOrDefault(DataComponents.ATTRIBUTE_MODIFIERS, ItemAttributeModifiers.EMPTY).modifiers()) {
                if (entry.attribute().is(Attributes.ATTACK_DAMAGE)) attack += entry.modifier().amount();
            }
            // For example, an attack modifier of +6 gives 7 × 150 = 1050 EP. Two enchantments add
            // 2000 for 3050, and a stack of 3 makes 9150. The attack value is floored at 1, so it
            // is never below 150 before enchantments.
            ep = Math.max(1, attack) * MELAMMU_VANILLA_EP_PER_DAMAGE;
        }
        if (stack.isEnchanted()) {
            // Each distinct enchantment counts once, whatever its level.
            ep += MELAMMU_EP_PER_ENCHANTMENT * stack.getEnchantments().size();
        }
        // Stack counts below 1 are treated as 1.
        return ep * Math.max(1, stack.getCount());
    }

    /** Sorted, distinct skill names of one skill type — for the Omniscient snapshots. */
    private static List<String> collectSkillNames(Player target, Skill.SkillType type) {
        List<String> names = new ArrayList<>();
        for (ManasSkillInstance inst : SkillAPI.getSkillsFrom(target).getLearnedSkills()) {
            // Only instances of Skill carry a type, so other learned skills are skipped. A null
            // name falls back to the skill's toString.
            if (inst.getSkill() instanceof Skill s && s.getType() == type) {
                MutableComponent name = s.getName();
                String resolved = name != null ? name.getString() : inst.getSkill().toString();
                // Duplicate names are dropped before sorting, so each name appears once.
                if (!names.contains(resolved)) names.add(resolved);
            }
        }
        names.sort(String.CASE_INSENSITIVE_ORDER);
        return names;
    }
}
