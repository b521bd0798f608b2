package com.github.ixrotro.trnightmare.capability;

import com.github.ixrotro.trnightmare.TRNightmare;
import com.github.ixrotro.trnightmare.ability.NightmareElemental;
import com.github.ixrotro.trnightmare.ability.skill.intrinsic.humansoul.HumanSoulHelper;
import com.github.ixrotro.trnightmare.ability.skill.unique.FaithHelper;
import com.github.ixrotro.trnightmare.compat.ElementalSoulCompat;
import com.github.ixrotro.trnightmare.config.mechanic.NightmareSoulConfig;
import com.github.ixrotro.trnightmare.event.SoulTraitHandler;
import com.github.ixrotro.trnightmare.feature.deal.DealManager;
import com.github.ixrotro.trnightmare.feature.dragon.TrueDragonSeedOwnership;
import com.github.ixrotro.trnightmare.feature.dragon.TrulyGodClassOwnership;
import com.github.ixrotro.trnightmare.feature.family.FamilyHelper;
import com.github.ixrotro.trnightmare.feature.title.TitleAPI;
import com.github.ixrotro.trnightmare.race.extendedraces.elementalsouloni.ElementalSoulBolster;
import com.github.ixrotro.trnightmare.race.extendedraces.elementalsouloni.ElementalSoulGuard;
import com.github.ixrotro.trnightmare.registry.ExtraSkills;
import com.github.ixrotro.trnightmare.registry.NightmareAttachments;
import com.github.ixrotro.trnightmare.util.UltimateSlotHelper;
import com.github.ixrotro.trnightmare.world.TRNightmareGamerules;
import com.google.common.collect.MapMaker;

import io.github.ixrotro.legacytensura.capability.ep.TensuraEPCapability;
import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.magic.Element;
import io.github.manasmods.tensura.race.RaceUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.capabilities.EntityCapability;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

import org.jetbrains.annotations.Nullable;

/**
 * {@link EntityCapability} registration for {@link ISoulData} on players.
 *
 * <p>Soul data is cached per player and serialized into the
 * {@code trnightmare:soul_data} entry of the {@link NightmareAttachments#PERSISTENT_DATA}
 * attachment by {@link #persist}; {@link #load} falls back to the player's
 * persistent data under the same key.</p>
 */
public final class SoulCapabilityProvider {

    public static final ResourceLocation ID =
            ResourceLocation.fromNamespaceAndPath("trnightmare", "soul_data");
    private static final String PERSIST_KEY = "trnightmare:soul_data";

    public static final EntityCapability<ISoulData, Void> CAPABILITY =
            EntityCapability.createVoid(ID, ISoulData.class);

    /**
     * Weak keys let a discarded player object be garbage-collected with its entry. Keys are
     * compared by identity, so a cloned player gets its own entry loaded from its attachment.
     */
    private static final Map<Player, SoulData> CACHE = new MapMaker().weakKeys().makeMap();
    /**
     * Shared instance handed to every non-player caller, so any write to it is seen by all of
     * them.
     */
    private static final ISoulData EMPTY = new SoulData();

    private SoulCapabilityProvider() {}

    /** Exposes the capability on players. */
    @EventBusSubscriber(modid = "trnightmare", bus = EventBusSubscriber.Bus.MOD)
    public static class ModBus {

        @SubscribeEvent
        public static void register(RegisterCapabilitiesEvent event) {
            event.registerEntity(CAPABILITY, EntityType.PLAYER, (player, ctx) -> {
                // Only players carry soul data; other entities get no capability.
                if (player instanceof Player p) return resolve(p);
                return null;
            });
        }
    }

    /** Enforces the soul identity on login and copies data on clone. */
    @EventBusSubscriber(modid = "trnightmare")
    public static class ForgeBus {

        @SubscribeEvent(priority = EventPriority.LOW)
        public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
            Player entity = event.getEntity();
            if (!entity.level().isClientSide() && entity instanceof ServerPlayer parent) {
                ensureSoulIdentity(parent);
            }
        }

        /**
         * Copies soul data field by field onto the cloned player, then
         * re-serializes it into the data attachment.
         */
        @SubscribeEvent(priority = EventPriority.LOW)
        public static void onClone(PlayerEvent.Clone event) {
            Player original = event.getOriginal();
            Player entity = event.getEntity();
            // The original player may still be cached; if not, its data is loaded from its own
            // attachment.
            SoulData oldData = resolve(original);
            SoulData newData = resolve(entity);

            newData.setSoulCount(oldData.getSoulCount());
            newData.setCharybdisKills(oldData.getCharybdisKills());
            newData.setSoulType(oldData.getSoulType());
            newData.setSoulTrait(oldData.getSoulTrait());
            newData.setElementalSoulBolstered(oldData.isElementalSoulBolstered());
            newData.setUltimateSlots(oldData.getUltimateSlots());
            // Copy bonus souls
            newData.clearBonusSouls();
            for (SoulType t : oldData.getBonusSoulTypes()) newData.addBonusSoulType(t);
            for (SoulTrait t : oldData.getBonusSoulTraits()) newData.addBonusSoulTrait(t);
            // Copy ultimate skill memory across death
            for (ResourceLocation id : oldData.getUltimateSkills()) newData.addUltimateSkill(id);

            // Writes the copied values so a later load of this player matches them.
            persist(entity, newData);

            // Re-apply the elemental soul state on the new player.
            if (entity instanceof ServerPlayer sp) {
                ElementalSoulGuard.enforce(sp);
            }
        }
    }

    /**
     * Login check: lets {@link ElementalSoulGuard} enforce the player's
     * elemental soul state.
     */
    private static void ensureSoulIdentity(ServerPlayer player) {
        ElementalSoulGuard.enforce(player);
    }

    /** Resolve (and cache) a player's soul data. */
    public static SoulData resolve(Player player) {
        synchronized (CACHE) {
            // Loads once per player object; the migration below runs on every resolve but returns
            // at once when a soul type is set.
            SoulData data = CACHE.computeIfAbsent(player, SoulCapabilityProvider::load);
            migrateFromLegacyElement(player, data);
            return data;
        }
    }

    private static SoulData load(Player player) {
        SoulData data = new SoulData();
        // The attachment entry wins over the player's persistent data; with neither, default data
        // is returned.
        CompoundTag persisted = player.getData(NightmareAttachments.PERSISTENT_DATA);
        CompoundTag tag = null;
        // Prefer the data attachment; fall back to the player's persistent data.
        if (persisted.contains(PERSIST_KEY, Tag.TAG_COMPOUND)) {
            tag = persisted.getCompound(PERSIST_KEY);
        } else if (player.getPersistentData().contains(PERSIST_KEY, Tag.TAG_COMPOUND)) {
            tag = player.getPersistentData().getCompound(PERSIST_KEY);
        }
        if (tag != null) {
            data.setSoulCount(tag.getInt("soulCount"));
            // A missing key passes null through to the reader.
            data.readSoulTypeNbt(tag.contains("soulType") ? tag.getString("soulType") : null);
            if (tag.contains("soulTrait")) {
                data.readSoulTraitNbt(tag.getString("soulTrait"));
            }
            if (tag.contains("charybdisKills")) {
                data.setCharybdisKills(tag.getInt("charybdisKills"));
            }
            if (tag.contains("elementalSoulBolstered")) {
                data.setElementalSoulBolstered(tag.getBoolean("elementalSoulBolstered"));
            }
            // Ultimate skill slot count (-1 = unset)
            data.setUltimateSlots(tag.contains("ultimateSlots") ? tag.getInt("ultimateSlots") : -1);
            // Load bonus souls
            data.readBonusSoulsNbt(tag);
        }
        return data;
    }

    /**
     * Adopts the legacy Nightmare element as the soul type for server players
     * without one who meet the awakening requirements. No-op once a soul type
     * is set.
     */
    private static void migrateFromLegacyElement(Player player, SoulData data) {
        // Only players with no soul type are migrated, so repeated calls cannot overwrite a type.
        if (data.getSoulType() != null) return;
        if (player instanceof ServerPlayer sp
                && ElementalSoulCompat.meetsAwakeningRequirements(sp)) {
            NightmarePlayerCapability.getFrom(player)
                    .map(cap -> SoulType.fromNightmareElemental(cap.getElement()))
                    .ifPresent(data::setSoulType);
        }
    }

    public static ISoulData get(LivingEntity entity) {
        if (entity instanceof Player player) {
            // Both paths end in the same cached object, since the capability provider calls
            // resolve.
            return player.getCapability(CAPABILITY) instanceof ISoulData soul ? soul : resolve(player);
        }
        // Non-players always read from the shared empty data.
        return EMPTY;
    }

    public static int getSoulCount(LivingEntity entity) {
        return get(entity).getSoulCount();
    }

    public static boolean hasReachedSoulUnlockThreshold(ServerPlayer player) {
        return hasReachedSoulTypeUnlockThreshold(player) || hasReachedSoulTraitUnlockThreshold(player);
    }

    public static boolean hasReachedSoulTypeUnlockThreshold(ServerPlayer player) {
        // A null player never qualifies; EP exactly equal to the configured threshold does.
        return player != null
                && TensuraEPCapability.getEP(player) >= unlockCfg().soulTypeUnlockEp;
    }

    public static boolean hasReachedSoulTraitUnlockThreshold(ServerPlayer player) {
        return player != null
                && TensuraEPCapability.getEP(player) >= unlockCfg().soulTraitUnlockEp;
    }

    /**
     * Wipe the soul identity ({@code soulType} + {@code soulTrait}) and roll it
     * again. {@link #rollAndApplySoulType} / {@link #ensureSoulTrait} ignore
     * those values once set — this path clears them first. Bonus souls are kept.
     */
    public static void rerollSoulIdentity(ServerPlayer player) {
        SoulData data = resolve(player);
        // Save bonus souls BEFORE clearing identity
        List<SoulType> savedBonusTypes = new ArrayList<>(data.getBonusSoulTypes());
        List<SoulTrait> savedBonusTraits = new ArrayList<>(data.getBonusSoulTraits());

        // Only wipe primary identity when the corresponding gamerule is ON.
        if (player.level().getGameRules().getBoolean(TRNightmareGamerules.NIGHTMARE_SOUL_TYPE)) {
            ElementalSoulGuard.stripElementalSoul(player, data);
            data.setSoulType(null);
        }
        if (player.level().getGameRules().getBoolean(TRNightmareGamerules.NIGHTMARE_SOUL_TRAITS)) {
            // UNASSIGNED rather than NEUTRAL, because ensureSoulTrait only rolls an UNASSIGNED
            // trait.
            data.setSoulTrait(SoulTrait.UNASSIGNED);
        }

        // Restore bonus souls
        data.clearBonusSouls();
        for (SoulType t : savedBonusTypes) data.addBonusSoulType(t);
        for (SoulTrait t : savedBonusTraits) data.addBonusSoulTrait(t);

        // Persisted before the trait roll; ensureSoulTrait persists again if it assigns a trait.
        persist(player, data);
        if (player.level().getGameRules().getBoolean(TRNightmareGamerules.NIGHTMARE_SOUL_TRAITS)) {
            SoulTraitHandler.refreshTraitPassives(player);
            ensureSoulTraitPublic(player, data);
        }
        // Re-apply the elemental soul state after the strip.
        ElementalSoulGuard.enforce(player);
    }

    /**
     * Character reset: resets the soul identity and ultimate slots, releases
     * Dragon Seed and TrulyGod class ownership, revokes titles, leaves family
     * and faith, and cleans up the player's deals.
     */
    public static void onCharacterReset(ServerPlayer player) {
        // Reset the soul identity via the guard
        ElementalSoulGuard.resetSoulIdentity(player);

        UltimateSlotHelper.onCharacterReset(player);

        // Release Dragon Seed + TrulyGod ownership.
        if (player.getServer() != null) {
            TrueDragonSeedOwnership.get(player.getServer())
                    .releasePlayer(player.getServer(), player.getUUID());
            TrulyGodClassOwnership.get(player.getServer())
                    .releasePlayer(player.getServer(), player.getUUID());
        }

        // Revoke all titles.
        TitleAPI.revokeAll(player);

        FamilyHelper.leaveFamily(player);
        FaithHelper.leaveFaith(player);

        // Clean up the player's deals.
        if (player.serverLevel() != null) {
            DealManager.onCharacterReset(player.serverLevel(), player.getUUID());
        }
    }

    /**
     * Race re-selection: resets the soul identity, counts the reset toward
     * ultimate slots and releases TrulyGod class ownership, but — unlike {@link #onCharacterReset} — leaves everything
     * else untouched.
     */
    public static void onRaceReset(ServerPlayer player) {
        ElementalSoulGuard.resetSoulIdentity(player);
        UltimateSlotHelper.onResetCounter(player);

        // Release TrulyGod class ownership; Dragon Seed ownership is kept.
        if (player.getServer() != null) {
            TrulyGodClassOwnership.get(player.getServer())
                    .releasePlayer(player.getServer(), player.getUUID());
        }
    }

    /**
     * Roll the soul type once soul-type EP is reached and the unlock chance
     * passes, then apply its grants, try to roll the soul trait and try the
     * elemental-soul bolster. A no-op once a type is already set. Spiritual
     * players get no soul type; any elemental soul state they have is stripped.
     */
    public static void rollAndApplySoulType(ServerPlayer player) {
        TRNightmare.LOGGER.info("Soul: rollAndApplySoulType called for {} ({})", player.getName().getString(), player.getUUID());
        SoulData data = resolve(player);
        // Checked before the unset-type guard so a spiritual player who already has a type is
        // still stripped.
        if (RaceUtils.isSpiritual(player)) {
            TRNightmare.LOGGER.info("Soul: rollAndApplySoulType skipped - player is spiritual");
            // Spiritual players keep no elemental soul.
            if (data.getSoulType() != null || data.isElementalSoulBolstered()) {
                // Persisted only when something was stripped.
                ElementalSoulGuard.stripElementalSoul(player, data);
                persist(player, data);
            }
            return;
        }
        // Guard: only roll if soul type is currently unset (idempotent)
        if (data.getSoulType() != null) return;
        // Guard: gamerule check — do NOT roll if soul type gamerule is disabled
        if (!player.level().getGameRules().getBoolean(TRNightmareGamerules.NIGHTMARE_SOUL_TYPE)) {
            TRNightmare.LOGGER.info("Soul: rollAndApplySoulType skipped - soul type gamerule disabled");
            return;
        }
        // An unmet threshold or failed chance leaves the type unset, so a later call tries again.
        if (!hasReachedSoulTypeUnlockThreshold(player)) return;

        // nextDouble is in [0, 1): a chance of 0.25 proceeds on about 25% of calls, 1 or more
        // always, and 0 or less only on an exact 0.0 draw.
        if (player.getRandom().nextDouble() > Mth.clamp(unlockCfg().soulTypeUnlockChance, 0.0, 1.0)) {
            return;
        }

        SoulType rolled = data.rollSoulType(player.getRandom());
        TRNightmare.LOGGER.info("Soul: rolled soul type {} for {}", rolled, player.getName().getString());
        data.setSoulType(rolled);
        // Type is saved before grants run, so the stored type is set even if a later step fails.
        persist(player, data);

        data.applyTypeGrants(player);
        // Rolled after the type is set, so a TIME soul type is seen by the trait roll.
        ensureSoulTraitPublic(player, data);
        ElementalSoulBolster.tryUnlock(player);
    }

    /** Lets {@link ElementalSoulGuard} enforce the elemental soul state. */
    static void ensureSoulType(ServerPlayer player) {
        ElementalSoulGuard.enforce(player);
    }
    public static void ensureSoulTraitPublic(ServerPlayer player, SoulData data) {
        ensureSoulTrait(player, data);
    }

    static void ensureSoulTrait(ServerPlayer player, SoulData data) {
        // Guard order: gamerule, EP threshold, then assignment; any failed guard leaves the trait
        // UNASSIGNED for a later attempt.
        if (!player.level().getGameRules().getBoolean(TRNightmareGamerules.NIGHTMARE_SOUL_TRAITS)) return;
        if (!hasReachedSoulTraitUnlockThreshold(player)) return;
        // NEUTRAL counts as assigned, so a revoked trait is not rolled again here.
        if (data.getSoulTrait() != SoulTrait.UNASSIGNED) return;

        if (player.getRandom().nextDouble() > Mth.clamp(unlockCfg().soulTraitUnlockChance, 0.0, 1.0)) {
            return;
        }

        // A TIME soul type is passed to the trait roll.
        boolean isTime = data.getSoulType() == SoulType.TIME;
        SoulTrait rolled = data.rollSoulTrait(isTime, player.getRandom(), HumanSoulHelper.isHuman(player));
        data.setSoulTrait(rolled);
        persist(player, data);

        // Apply the rolled trait's on-assign effects.
        SoulTraitHandler.applyTraitOnAssign(player, rolled);
    }

    // ── helpers ──────────────────────────────────────────────────────────────

    /**
     * Mirror the given soul type into the {@link NightmarePlayerCapability}
     * element via {@link SoulType#toNightmareElemental()}; {@code null} clears it.
     */
    public static void syncNightmareElement(Player player, @Nullable SoulType type) {
        NightmarePlayerCapability.getFrom(player)
                .ifPresent(cap -> cap.setElement(type != null ? type.toNightmareElemental() : null));
    }

    public static void persist(Player player, SoulData data) {
        CompoundTag tag = new CompoundTag();
        tag.putInt("soulCount", data.getSoulCount());
        String typeName = data.writeSoulTypeNbt();
        // A null name omits the key; load then hands null back to readSoulTypeNbt.
        if (typeName != null) tag.putString("soulType", typeName);
        String traitName = data.writeSoulTraitNbt();
        if (traitName != null) tag.putString("soulTrait", traitName);
        // Always written, so a stored count survives even at zero.
        tag.putInt("charybdisKills", data.getCharybdisKills());
        tag.putBoolean("elementalSoulBolstered", data.isElementalSoulBolstered());
        // Save ultimate skill slot count (-1 = unset)
        if (data.getUltimateSlots() >= 0) tag.putInt("ultimateSlots", data.getUltimateSlots());
        // Save bonus souls
        data.writeBonusSoulsNbt(tag);
        // Only the attachment is written; the persistent-data fallback in load is read only while
        // the attachment has no entry.
        player.getData(NightmareAttachments.PERSISTENT_DATA).put(PERSIST_KEY, tag);
    }

    private static NightmareSoulConfig.Unlock unlockCfg() {
        NightmareSoulConfig root = ConfigRegistry.getConfig(NightmareSoulConfig.class);
        // A missing config or section falls back to a default Unlock, so thresholds and chances
        // are never null.
        return root != null && root.Unlock != null ? root.Unlock : new NightmareSoulConfig.Unlock();
    }

    // ── Soul type revocation ────────────────────────────────────────────────

    /**
     * Revoke the elemental soul type from a player: strips the elemental soul
     * state, clears the type and re-persists. The soul trait remains intact.
     */
    public static void elementalSoulRevoke(ServerPlayer player) {
        TRNightmare.LOGGER.warn("Soul STRIP: elementalSoulRevoke called for {} ({}) - stack trace:", player.getName().getString(), player.getUUID());
        // Prints the caller's stack to standard error so the log shows which path removed the
        // soul.
        Thread.dumpStack();
        SoulData data = resolve(player);
        ElementalSoulGuard.stripElementalSoul(player, data);
        data.setSoulType(null);
        persist(player, data);
        player.sendSystemMessage(Component.translatable("trnightmare.soul.revoke.elemental")
                .withStyle(ChatFormatting.RED));
    }

    /**
     * Revoke the soul trait + its trait-scoped side-effects. HOLY and EVIL lose
     * the element and their manipulation skill, TIME loses Spacetime
     * Manipulation. All soul-trait modifiers are removed from attributes and the
     * trait is set to NEUTRAL. Soul type is NOT affected.
     */
    public static void soulTraitRevoke(ServerPlayer player) {
        TRNightmare.LOGGER.warn("Soul STRIP: soulTraitRevoke called for {} ({}) - stack trace:", player.getName().getString(), player.getUUID());
        Thread.dumpStack();
        SoulData data = resolve(player);
        // Modifiers are removed before the trait is read and before it is reset.
        SoulTraitHandler.removeAllTraitModifiers(player);

        SoulTrait currentTrait = data.getSoulTrait();
        // The trait is read before it is reset, so the branch matches the trait being revoked.
        if (currentTrait == SoulTrait.HOLY) {
            // Revoke Light element + manipulation skill
            NightmarePlayerCapability.getFrom(player).ifPresent(cap -> cap.setElement(null));
            ManasSkill lightManip = NightmareElemental.manipulationSkillFor(Element.LIGHT);
            if (lightManip != null) SkillAPI.getSkillsFrom(player).forgetSkill(lightManip);
        } else if (currentTrait == SoulTrait.EVIL) {
            // Revoke Darkness element + manipulation skill
            NightmarePlayerCapability.getFrom(player).ifPresent(cap -> cap.setElement(null));
            ManasSkill darkManip = NightmareElemental.manipulationSkillFor(Element.DARKNESS);
            if (darkManip != null) SkillAPI.getSkillsFrom(player).forgetSkill(darkManip);
        } else if (currentTrait == SoulTrait.TIME) {
            ManasSkill spacetime = ExtraSkills.SPACETIME_MANIPULATION.get();
            if (spacetime != null) SkillAPI.getSkillsFrom(player).forgetSkill(spacetime);
        }

        // NEUTRAL rather than UNASSIGNED, so ensureSoulTrait will not roll a new trait afterwards.
        data.setSoulTrait(SoulTrait.NEUTRAL);
        persist(player, data);
        player.sendSystemMessage(Component.translatable("trnightmare.soul.revoke.trait")
                .withStyle(ChatFormatting.RED));
    }

}
