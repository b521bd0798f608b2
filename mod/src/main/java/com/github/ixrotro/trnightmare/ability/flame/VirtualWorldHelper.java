/*
 * Tracks timed zones per owner, reports which zone an entity stands in, and boosts the owner's
 * aura and magicule regeneration while a zone lasts. spawnAfterWorld stores only positional zones:
 * the zone goes in AFTER_WORLD and its cast dimension in ZONE_LEVELS, both keyed by owner UUID and
 * removed together. Nihilistic zones are not stored; zoneFor and ownerZone build them on demand
 * from NihilisticWorldSessionHelper sessions. The server tick handler counts down each stored
 * zone, spawns its particles, refreshes regen, and on expiry drops the zone and clears the
 * modifiers. Kill attribution and spiritual flame damage both go through zoneFor to check that the
 * zone belongs to the acting entity.
 */
package com.github.ixrotro.trnightmare.ability.flame;

import com.github.ixrotro.trnightmare.util.damage.VoidDamageHelper;
import com.github.ixrotro.trnightmare.world.NightmareDimensions;

import io.github.manasmods.tensura.damage.TensuraDamageHelper;
import io.github.manasmods.tensura.damage.TensuraDamageTypes;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.util.AttributeHelper;

import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

@EventBusSubscriber(modid = "trnightmare")
public final class VirtualWorldHelper {
    /**
     * Blocks added on every side of the center block, so a positional zone is a 33-block cube.
     */
    public static final int ZONE_HALF = 16;
    /**
     * Lifetime of a positional zone, counted down by one per server tick.
     */
    public static final int ZONE_TICKS = 600;
    private static final double MAX_EP_REGEN_MULT = 20.0;
    private static final double EP_REGEN_PER_1K_SOULS = 1.5;
    private static final ResourceLocation EP_REGEN = ResourceLocation.fromNamespaceAndPath("trnightmare", "virtual_world_ep_regen");
    private static final ResourceLocation AURA_REGEN = ResourceLocation.fromNamespaceAndPath("trnightmare", "virtual_world_aura_regen");
    /**
     * Keyed by owner, so a new cast replaces that owner's previous zone and restarts its timer.
     */
    private static final Map<UUID, Zone> AFTER_WORLD = new ConcurrentHashMap();
    /** Dimension each owner's positional zone was cast in, keyed by owner UUID. */
    private static final Map<UUID, ResourceKey<Level>> ZONE_LEVELS = new ConcurrentHashMap<>();

    private VirtualWorldHelper() {
    }

    /**
     * Both maps are written so that isInside can find the dimension for any stored zone; a recast
     * in another dimension overwrites both entries.
     */
    public static void spawnAfterWorld(ServerLevel level, Player owner, BlockPos center) {
        ZONE_LEVELS.put(owner.getUUID(), level.dimension());
        AFTER_WORLD.put(owner.getUUID(), new Zone(center, ZONE_TICKS, false, owner.getUUID()));
    }

    public static void onNihilisticSessionStarted(Player owner) {
        applyOwnerRegen(owner);
    }

    public static void onNihilisticSessionEnded(Player owner) {
        clearRegen(owner);
    }

    /**
     * Nihilistic zones match by inner-world ownership and ignore the center. Positional zones use
     * the box around the center, in the dimension the zone was cast in.
     */
    public static boolean isInside(LivingEntity entity, Zone zone) {
        if (zone.nihilistic()) {
            if (!NightmareDimensions.isInnerWorld(entity.level())) {
                return false;
            } else {
                UUID dimOwner = NightmareDimensions.ownerFromInnerWorld(entity.level());
                return dimOwner != null && dimOwner.equals(zone.ownerId());
            }
        } else {
            return ZONE_LEVELS.get(zone.ownerId()).equals(entity.level().dimension()) && boxAt(zone.center()).contains(entity.position());
        }
    }

    /**
     * Stored positional zones are checked first, in map iteration order, so overlapping zones
     * resolve to whichever comes first. Otherwise a synthetic nihilistic zone is built from the
     * entity's session, with center ZERO and the session's remaining ticks.
     */
    public static Zone zoneFor(LivingEntity entity) {
        for(Zone z : AFTER_WORLD.values()) {
            if (isInside(entity, z)) {
                return z;
            }
        }

        NihilisticWorldSessionHelper.Session session = NihilisticWorldSessionHelper.sessionFor(entity);
        return session != null ? new Zone(BlockPos.ZERO, session.ticksLeft(), true, session.ownerId()) : null;
    }

    /**
     * Falls back to a synthetic nihilistic zone whose tick count is fixed here, not read from the
     * session.
     */
    public static Zone ownerZone(Player player) {
        Zone after = AFTER_WORLD.get(player.getUUID());
        if (after != null) {
            return after;
        } else {
            return NihilisticWorldSessionHelper.isActive(player.getUUID()) ? new Zone(BlockPos.ZERO, 1200, true, player.getUUID()) : null;
        }
    }

    /**
     * The zone is looked up from the victim's position, and only that zone's owner counts as
     * harvesting.
     */
    public static boolean isSoulHarvestZone(LivingEntity killer, LivingEntity victim) {
        Zone z = zoneFor(victim);
        return z == null ? false : killer.getUUID().equals(z.ownerId());
    }

    /**
     * The one-block box around the center grows by ZONE_HALF on each side, e.g. center (0,0,0)
     * spans -16 to 17 on each axis.
     */
    public static AABB boxAt(BlockPos center) {
        return (new AABB(center)).inflate(ZONE_HALF);
    }

    public static void tickParticles(ServerLevel level, Zone zone) {
        if (!zone.nihilistic()) {
            BlockPos c = zone.center();
            // Every fourth game tick, 12 snowflakes are placed at random offsets of -16 to 15 from
            // the center's corner, which keeps them inside boxAt.
            if (level.getGameTime() % 4L == 0L) {
                for(int i = 0; i < 12; ++i) {
                    double x = (double)c.getX() + (double)(level.random.nextInt(32) - 16);
                    double y = (double)c.getY() + (double)(level.random.nextInt(32) - 16);
                    double z = (double)c.getZ() + (double)(level.random.nextInt(32) - 16);
                    level.sendParticles(ParticleTypes.SNOWFLAKE, x, y, z, 1, 0.1, 0.1, 0.1, 0.01);
                }

            }
        }
    }

    public static void applyOwnerRegen(Player owner) {
        Zone z = ownerZone(owner);
        // Regen applies for a positional zone, or for a nihilistic session only while the owner is
        // in their own inner world; in every other case the modifiers are removed.
        if (z != null && (!z.nihilistic() || NihilisticWorldSessionHelper.isOwnerInnerWorld(owner))) {
            // Multiplier grows by 1.5 per thousand banked souls, capped at 20.
            int souls = SoulBankHelper.getSoulCount(owner);
            // Example: 2500 souls gives 2 thousands, so mult = 1 + 1.5 × 2 = 4. From 13000 souls
            // upward, 1 + 1.5 × 13 = 20.5 is capped to 20.
            double soulThousands = Math.floor((double)souls / 1000.0);
            double mult = Math.min(MAX_EP_REGEN_MULT, 1.0 + EP_REGEN_PER_1K_SOULS * soulThousands);
            // ADD_MULTIPLIED_TOTAL with mult - 1 scales the final value by mult, so a value of 3
            // multiplies regeneration by 4.
            AttributeHelper.addPermanentAttribute(owner, TensuraAttributes.AURA_REGENERATION_MULTIPLIER, AURA_REGEN, mult - 1.0, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
            AttributeHelper.addPermanentAttribute(owner, TensuraAttributes.MAGICULE_REGENERATION_MULTIPLIER, EP_REGEN, mult - 1.0, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
        } else {
            clearRegen(owner);
        }
    }

    /**
     * Removal is by modifier id, and callers run it whether or not the modifiers were ever added.
     */
    public static void clearRegen(LivingEntity entity) {
        AttributeHelper.removeAttribute(entity, TensuraAttributes.AURA_REGENERATION_MULTIPLIER, AURA_REGEN);
        AttributeHelper.removeAttribute(entity, TensuraAttributes.MAGICULE_REGENERATION_MULTIPLIER, EP_REGEN);
    }

    public static void applyFlameSpiritual(LivingEntity attacker, LivingEntity target, DamageSource source, float flameAmount) {
        Zone z = zoneFor(attacker);
        // Only the zone's owner, attacking from inside it, with a source that counts as flame for
        // that kind of zone, deals the extra damage.
        if (z != null && attacker.getUUID().equals(z.ownerId()) && ParadoxFlameHelper.isFlameDamage(source, z.nihilistic())) {
            // Extra spiritual damage is a fifth of the flame damage, e.g. 50 flame gives 10; zero
            // or negative input skips the hit.
            float spirit = flameAmount / 5.0F;
            if (spirit <= 0.0F) {
                return;
            }

            DamageSource spiritSrc = TensuraDamageTypes.getEntityDamageSource(target.level(), TensuraDamageTypes.SOUL_SCATTER, attacker);
            spiritSrc = VoidDamageHelper.markAntiSkillBypass(spiritSrc);
            TensuraDamageHelper.directSpiritualHurt(target, attacker, spiritSrc, spirit, 0.0F);
        }

    }

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        if (!AFTER_WORLD.isEmpty()) {
            MinecraftServer server = event.getServer();
            Iterator<Map.Entry<UUID, Zone>> it = AFTER_WORLD.entrySet().iterator();

            // A ConcurrentHashMap allows the put below to replace the current entry's value during
            // iteration without a ConcurrentModificationException.
            while(it.hasNext()) {
                Map.Entry<UUID, Zone> e = it.next();
                Zone z = e.getValue();
                // The owner may be offline and so null; the countdown still runs, so zones expire
                // while the owner is away.
                Player owner = server.getPlayerList().getPlayer(e.getKey());
                if (!z.nihilistic() && owner != null && owner.level() instanceof ServerLevel) {
                    ServerLevel sl = (ServerLevel)owner.level();
                    tickParticles(sl, z);
                }

                // A fresh zone of 600 ticks reaches 0 on its 600th tick and is removed then.
                int left = z.ticksLeft() - 1;
                if (left <= 0) {
                    if (owner != null) {
                        clearRegen(owner);
                    }

                    it.remove();
                    ZONE_LEVELS.remove(e.getKey());
                } else {
                    // Zone is an immutable record, so the decremented count is stored as a new
                    // instance under the same key.
                    AFTER_WORLD.put(e.getKey(), new Zone(z.center(), left, z.nihilistic(), z.ownerId()));
                    if (owner != null) {
                        // Regen is recomputed every tick, so changes in the soul count take effect
                        // while the zone lasts.
                        applyOwnerRegen(owner);
                    }
                }
            }

        }
    }

    @SubscribeEvent
    public static void onPlayerLoggedIn(PlayerEvent.PlayerLoggedInEvent event) {
        // Clears modifiers left from a zone that expired while offline, or reapplies for a live
        // one.
        applyOwnerRegen(event.getEntity());
    }

    /**
     * For nihilistic zones the center is ignored by isInside.
     */
    public static record Zone(BlockPos center, int ticksLeft, boolean nihilistic, UUID ownerId) {
    }
}
