/*
 * Keeps track of the body a player leaves behind on going into spiritual form, and puts the player
 * back into it later. leaveBodyBehind reuses a living owned clone or spawns a new one. It marks
 * the clone with a flag and the owner's UUID in the clone's persistent data. It then stores the
 * clone's UUID in the player's persistent data, the DWC skill tag and the Possession skill's
 * "OriginalBody". scheduleReenter stores a tick countdown on the player; onEntityTick counts it
 * down and then calls tryReenterBody, which possesses the body through PossessionSkill. The
 * owner-only possession rule is active only after register has been called.
 */
package com.github.ixrotro.trnightmare.feature.mindprojection;

import com.github.ixrotro.trnightmare.ability.skill.intrinsic.DivineWisdomCoreHelper;

import dev.architectury.event.EventResult;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.skill.intrinsic.PossessionSkill;
import io.github.manasmods.tensura.entity.human.CloneEntity;
import io.github.manasmods.tensura.event.TensuraEntityEvents;
import io.github.manasmods.tensura.registry.entity.HumanEntityTypes;
import io.github.manasmods.tensura.registry.skill.IntrinsicSkills;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;
import io.github.manasmods.tensura.util.EnergyHelper;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.EntityTickEvent;

import org.jetbrains.annotations.Nullable;

@EventBusSubscriber(modid = "trnightmare")
public final class MindProjectionBodyHelper {
    /**
     * Key for the body's UUID, written both on the player's persistent data and on the DWC skill
     * instance's tag.
     */
    public static final String TAG_MIND_BODY = "trnightmare_mind_projection_body";
    /**
     * Boolean flag on the clone's persistent data; isMindProjectionBody reads it, and a missing
     * key reads as false.
     */
    public static final String TAG_MIND_BODY_MARKER = "trnightmare_mind_projection_body_marker";
    /**
     * Owner UUID on the clone's persistent data, compared against the player's UUID in
     * isMindBodyOwner.
     */
    public static final String TAG_MIND_BODY_OWNER = "trnightmare_mind_projection_body_owner";
    /**
     * Remaining ticks before a pending reentry, kept on the player's persistent data; while the
     * key exists, a reentry is pending.
     */
    public static final String TAG_REENTER_DELAY = "trnightmare_mind_projection_reenter_delay";
    /**
     * Twenty ticks is one second at the standard server tick rate.
     */
    public static final int REENTER_DELAY_TICKS = 20;

    private MindProjectionBodyHelper() {
    }

    /**
     * Only the owning player may possess a mind projection body; every other
     * possession attempt on it is blocked.
     */
    public static void register() {
        TensuraEntityEvents.POSSESSION_EVENT.register((entity, possessor) -> {
            if (!isMindProjectionBody(entity)) {
                return EventResult.pass();
            }
            // A possessor that is not a Player fails the pattern match and is refused along with
            // foreign players.
            if (possessor instanceof Player player && isMindBodyOwner(entity, player)) {
                return EventResult.pass();
            }
            return EventResult.interruptFalse();
        });
    }

    public static boolean isMindProjectionBody(LivingEntity entity) {
        // Any entity without the flag, including clones not made by this class, counts as an
        // ordinary entity.
        return entity.getPersistentData().getBoolean(TAG_MIND_BODY_MARKER);
    }

    public static boolean isMindBodyOwner(LivingEntity body, Player player) {
        // A body that has the flag but no owner UUID has no owner, so the hook in register refuses
        // every possessor of it.
        if (!body.getPersistentData().hasUUID(TAG_MIND_BODY_OWNER)) {
            return false;
        }
        return body.getPersistentData().getUUID(TAG_MIND_BODY_OWNER).equals(player.getUUID());
    }

    /**
     * Overwrites any earlier owner, so calling it on a reused clone claims it for this player.
     */
    public static void markMindBody(CloneEntity clone, ServerPlayer owner) {
        CompoundTag tag = clone.getPersistentData();
        tag.putBoolean(TAG_MIND_BODY_MARKER, true);
        tag.putUUID(TAG_MIND_BODY_OWNER, owner.getUUID());
    }

    /**
     * Re-enters the body right away, or after the given number of ticks.
     */
    public static void scheduleReenter(ServerPlayer player, int delayTicks) {
        // A zero or negative delay runs the reentry in the caller and leaves any countdown already
        // stored in place.
        if (delayTicks <= 0) {
            tryReenterBody(player);
            return;
        }
        // Replaces any pending countdown instead of adding to it. With 20, ticks leave 19, 18 … 1,
        // and the 20th tick reaches 0 and reenters.
        player.getPersistentData().putInt(TAG_REENTER_DELAY, delayTicks);
    }

    @SubscribeEvent
    public static void onEntityTick(EntityTickEvent.Post event) {
        // Runs after every entity tick, so each server player's countdown advances by one per tick
        // of that player.
        if (event.getEntity() instanceof ServerPlayer player) {
            tickPendingReenter(player);
        }
    }

    public static void tickPendingReenter(ServerPlayer player) {
        CompoundTag pd = player.getPersistentData();
        if (!pd.contains(TAG_REENTER_DELAY)) {
            return;
        }
        // A stored value of 1 or less (including 0 or negative) reenters on this tick.
        int remaining = pd.getInt(TAG_REENTER_DELAY) - 1;
        if (remaining > 0) {
            pd.putInt(TAG_REENTER_DELAY, remaining);
            return;
        }
        // The key is removed before the attempt, so a failed reentry is not retried on later
        // ticks; the boolean result is discarded here.
        pd.remove(TAG_REENTER_DELAY);
        tryReenterBody(player);
    }

    /**
     * Possesses the stored mind body again. Returns true once the player is no longer
     * in spiritual form.
     */
    public static boolean tryReenterBody(ServerPlayer player) {
        // Checks the form first: if the player is already physical, the pending countdown is
        // dropped and the call counts as a success.
        IExistence existence = TensuraStorages.getExistenceFrom(player);
        if (!existence.isSpiritualForm()) {
            player.getPersistentData().remove(TAG_REENTER_DELAY);
            return true; // already back in the body
        }
        // A missing, unloaded or dead body ends the attempt with the player still spiritual;
        // findClone also returns null when getServer() does.
        CloneEntity body = findMindBody(player.getServer(), player);
        if (body == null || !body.isAlive()) {
            return false;
        }
        // With neither the body's skill nor Possession on the player, there is no instance to
        // possess with.
        ManasSkillInstance instance = resolveReenterSkill(player, body);
        if (instance == null) {
            return false;
        }
        // All thresholds come from PossessionSkill's shared config, so changing that config also
        // changes whether reentry is allowed.
        if (!PossessionSkill.canPossess(body, player, instance.getSkill(),
                PossessionSkill.CONFIG.resistanceMultiplier, PossessionSkill.CONFIG.hpMultiplier,
                PossessionSkill.CONFIG.shpMultiplier, PossessionSkill.CONFIG.epMultiplier, true)) {
            return false;
        }
        // The result is read from the existence afterwards, so true means possess actually ended
        // spiritual form.
        PossessionSkill.possess(instance, player, existence, body,
                PossessionSkill.CONFIG.maxAttack, PossessionSkill.CONFIG.maxHealth);
        return !existence.isSpiritualForm();
    }

    @Nullable
    public static CloneEntity leaveBodyBehind(ServerPlayer player) {
        // Reuse path: a living body is re-marked and relinked. The player is detached into it only
        // if still physical, so repeat calls do not copy stats twice.
        CloneEntity clone = findExistingMindBody(player);
        IExistence existence = TensuraStorages.getExistenceFrom(player);
        if (clone != null && clone.isAlive()) {
            markMindBody(clone, player);
            relinkMindBodyReferences(player, clone);
            if (!existence.isSpiritualForm()) {
                detachIntoSpiritualForm(player, existence, clone);
            }
            return clone;
        }
        // The lookup only returns null or a living clone, so this branch means no body was found.
        // A spiritual player gets no new body, only a second lookup.
        if (existence.isSpiritualForm()) {
            return findExistingMindBody(player);
        }
        // A physical player without a body gets a fresh one.
        return spawnMindBody(player, existence);
    }

    @Nullable
    public static CloneEntity findExistingMindBody(ServerPlayer player) {
        MinecraftServer server = player.getServer();
        if (server == null) {
            return null;
        }
        // Lookup order: the id on the player, then ids stored on skills, then a scan of every
        // level for an owned clone.
        CloneEntity tracked = findMindBody(server, player);
        if (tracked != null && tracked.isAlive()) {
            return tracked;
        }
        // Fall back to the body id stored on the possession or DWC skill, then to any owned clone.
        UUID resolvedId = resolveExistingBodyId(player);
        // resolveExistingBodyId checks the player's id first, so the skill-stored ids are
        // consulted only when the player holds no id at all.
        if (resolvedId != null) {
            CloneEntity resolved = findClone(server, resolvedId);
            if (resolved != null && resolved.isAlive()) {
                return resolved;
            }
        }
        // Last resort; it also returns null when no living owned clone exists.
        return findOwnedMindBody(server, player);
    }

    /** Points the player data, DWC and possession skill at the given body. Nothing new spawns. */
    private static void relinkMindBodyReferences(ServerPlayer player, CloneEntity clone) {
        // All three references get the same UUID. Here Possession's "OriginalBody" is overwritten,
        // whereas spawnMindBody only sets it when absent.
        UUID bodyId = clone.getUUID();
        player.getPersistentData().putUUID(TAG_MIND_BODY, bodyId);

        ManasSkillInstance dwc = DivineWisdomCoreHelper.getSkillInstance(player);
        if (dwc != null) {
            dwc.getOrCreateTag().putUUID(TAG_MIND_BODY, bodyId);
            dwc.markDirty();
        }

        ManasSkillInstance possession = SkillAPI.getSkillsFrom(player)
                .getSkill(IntrinsicSkills.POSSESSION.get()).orElse(null);
        if (possession != null) {
            possession.getOrCreateTag().putUUID("OriginalBody", bodyId);
            possession.markDirty();
        }
    }

    @Nullable
    public static CloneEntity findMindBody(MinecraftServer server, ServerPlayer player) {
        // Without a stored id there is nothing to look up; the skill tags are not consulted here.
        if (!player.getPersistentData().hasUUID(TAG_MIND_BODY)) {
            return null;
        }
        // An entity with that UUID that is not a CloneEntity yields null.
        return findClone(server, player.getPersistentData().getUUID(TAG_MIND_BODY));
    }

    @Nullable
    private static ManasSkillInstance resolveReenterSkill(ServerPlayer player, CloneEntity body) {
        // Prefer the player's instance of the skill the body is tagged with, else Possession.
        ManasSkillInstance bodySkill = body.getSkill();
        if (bodySkill != null) {
            ManasSkillInstance playerSkill = SkillAPI.getSkillsFrom(player)
                    .getSkill(bodySkill.getSkill()).orElse(null);
            if (playerSkill != null) {
                return playerSkill;
            }
        }
        // Fallback when the body has no skill or the player lacks that skill.
        return SkillAPI.getSkillsFrom(player).getSkill(IntrinsicSkills.POSSESSION.get()).orElse(null);
    }

    @Nullable
    private static UUID resolveExistingBodyId(ServerPlayer player) {
        // Same priority as the fallback comment in findExistingMindBody: player data, then
        // Possession, then DWC.
        if (player.getPersistentData().hasUUID(TAG_MIND_BODY)) {
            return player.getPersistentData().getUUID(TAG_MIND_BODY);
        }
        ManasSkillInstance possession = SkillAPI.getSkillsFrom(player)
                .getSkill(IntrinsicSkills.POSSESSION.get()).orElse(null);
        // getOrCreateTag creates an empty tag on the instance if it has none, so this check never
        // fails on a missing tag.
        if (possession != null && possession.getOrCreateTag().hasUUID("OriginalBody")) {
            return possession.getOrCreateTag().getUUID("OriginalBody");
        }
        ManasSkillInstance dwc = DivineWisdomCoreHelper.getSkillInstance(player);
        if (dwc != null && dwc.getOrCreateTag().hasUUID(TAG_MIND_BODY)) {
            return dwc.getOrCreateTag().getUUID(TAG_MIND_BODY);
        }
        return null;
    }

    /**
     * Moves the player's live state into an existing clone: health, fire, effects, equipment, and
     * stats with all skills (CopySkill.ALL). Spawning copies only intrinsic skills instead.
     */
    private static void detachIntoSpiritualForm(ServerPlayer player, IExistence existence, CloneEntity clone) {
        clone.setHealth(player.getHealth());
        clone.setRemainingFireTicks(player.getRemainingFireTicks());
        CloneEntity.copyEffects(player, clone);
        clone.copyEquipments(player);
        clone.copyStatsAndSkills(player, CloneEntity.CopySkill.ALL, true);

        // Equipment is copied above before the slots are emptied; reversing the order would leave
        // the clone bare. Only equipment slots are cleared, not the rest of the inventory.
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            player.setItemSlot(slot, ItemStack.EMPTY);
        }

        existence.setSpiritualForm(true);
        existence.markDirty();

        // Creative and spectator players already control flight, so their abilities are left
        // alone.
        if (!player.isCreative() && !player.isSpectator()) {
            player.getAbilities().mayfly = true;
            player.getAbilities().flying = true;
            player.onUpdateAbilities();
        }
    }

    @Nullable
    private static CloneEntity spawnMindBody(ServerPlayer player, IExistence existence) {
        // Repeats the reuse path of leaveBodyBehind, so calling this directly never makes a second
        // body when a living one is found.
        CloneEntity existing = findExistingMindBody(player);
        if (existing != null && existing.isAlive()) {
            markMindBody(existing, player);
            relinkMindBodyReferences(player, existing);
            if (!existence.isSpiritualForm()) {
                detachIntoSpiritualForm(player, existence, existing);
            }
            return existing;
        }

        // Without the DWC skill no body is spawned and the player stays in physical form.
        ManasSkillInstance dwc = DivineWisdomCoreHelper.getSkillInstance(player);
        if (dwc == null) {
            return null;
        }

        // The clone's magicule comes from the player's EP: EP 50,000 gives max 500 and current
        // 500; EP 5,000 gives max 100 (the floor) but current 50.
        double ep = existence.getEP();
        CloneEntity clone = new CloneEntity(HumanEntityTypes.CLONE.get(), player.level());
        clone.tame(player);
        clone.setLife(-1);
        clone.setSkill(dwc);
        clone.setStatic(true);
        clone.setHealth(player.getHealth());
        clone.setRemainingFireTicks(player.getRemainingFireTicks());

        CloneEntity.copyEffects(player, clone);
        EnergyHelper.setMaxMagicule(clone, Math.max(ep / 100.0D, 100.0D));
        EnergyHelper.setMaxAura(clone, 50.0D);
        IExistence cloneExistence = TensuraStorages.getExistenceFrom(clone);
        cloneExistence.setMagicule(ep / 100.0D);
        cloneExistence.markDirty();
        CloneEntity.copyStatusEffect(player, clone, CloneEntity.CopySkill.INTRINSIC, true);
        clone.copyStatsAndSkills(player, CloneEntity.CopySkill.INTRINSIC, true);
        // Equipment is copied before the player's slots are emptied below, so the gear moves to
        // the body instead of being lost.
        clone.copyEquipments(player);

        for (EquipmentSlot slot : EquipmentSlot.values()) {
            player.setItemSlot(slot, ItemStack.EMPTY);
        }

        // Placed at the player's position and facing before it is added to the level.
        clone.moveTo(player.getX(), player.getY(), player.getZ(), player.getYRot(), player.getXRot());
        player.level().addFreshEntity(clone);
        // Marked after spawning; the UUID used below belongs to the clone from construction.
        markMindBody(clone, player);

        UUID bodyId = clone.getUUID();
        player.getPersistentData().putUUID(TAG_MIND_BODY, bodyId);
        dwc.getOrCreateTag().putUUID(TAG_MIND_BODY, bodyId);
        dwc.markDirty();

        ManasSkillInstance possession = SkillAPI.getSkillsFrom(player)
                .getSkill(IntrinsicSkills.POSSESSION.get()).orElse(null);
        // Only an unset "OriginalBody" is claimed. In that case the clone's skill switches from
        // DWC to Possession, and resolveReenterSkill later uses the player's Possession instance.
        if (possession != null && !possession.getOrCreateTag().hasUUID("OriginalBody")) {
            possession.getOrCreateTag().putUUID("OriginalBody", bodyId);
            possession.markDirty();
            clone.setSkill(possession);
        }

        // Spiritual form is set last, after the body exists and every reference points to it.
        existence.setSpiritualForm(true);
        existence.markDirty();

        if (!player.isCreative() && !player.isSpectator()) {
            player.getAbilities().mayfly = true;
            player.getAbilities().flying = true;
            player.onUpdateAbilities();
        }

        return clone;
    }

    @Nullable
    private static CloneEntity findClone(@Nullable MinecraftServer server, UUID id) {
        if (server == null) {
            return null;
        }
        // Checks each level in server order and returns the first CloneEntity carrying that id.
        for (var level : server.getAllLevels()) {
            var entity = level.getEntity(id);
            if (entity instanceof CloneEntity clone) {
                return clone;
            }
        }
        return null;
    }

    @Nullable
    private static CloneEntity findOwnedMindBody(MinecraftServer server, ServerPlayer player) {
        CloneEntity found = null;
        ManasSkillInstance dwc = DivineWisdomCoreHelper.getSkillInstance(player);
        for (var level : server.getAllLevels()) {
            // Box spans the world border horizontally and the full build height, covering the
            // whole level.
            var bounds = new net.minecraft.world.phys.AABB(
                    level.getWorldBorder().getMinX(), level.getMinBuildHeight(), level.getWorldBorder().getMinZ(),
                    level.getWorldBorder().getMaxX(), level.getMaxBuildHeight(), level.getWorldBorder().getMaxZ());
            for (CloneEntity clone : level.getEntitiesOfClass(CloneEntity.class, bounds)) {
                if (!clone.isAlive() || !clone.isOwnedBy(player)) {
                    continue;
                }
                // A marked body wins at once, in any level. Otherwise the first owned static clone
                // that carries the player's DWC skill is kept as a fallback.
                if (isMindProjectionBody(clone)) {
                    return clone;
                }
                ManasSkillInstance cloneSkill = clone.getSkill();
                // A static clone carrying the same skill as the player's DWC is remembered only as
                // the first such match; a later marked clone still overrides it.
                if (clone.isStatic() && found == null && cloneSkill != null && dwc != null
                        && cloneSkill.getSkill().equals(dwc.getSkill())) {
                    found = clone;
                }
            }
        }
        return found;
    }
}
