/*
 * Keeps Draco's combat state in the skill instance's tag: a Poculum flag, a clamped Sin reserve
 * and a grail summon counter. Turning the Poculum on hands the player a grail stamped with the
 * next summon id and cuts max health. Each tick re-checks that a matching grail is still held and
 * ends the Poculum otherwise. The Draco ability queues a volley of timed strikes in a shared map,
 * which the server tick handler lands and prunes. Damage, critical-hit, heal and death handlers
 * apply crown, Saint, theatre and molten-gold modifiers and feed Sin.
 */
package com.github.ixrotro.trnightmare.ability.skill.unique.draco;

import com.github.ixrotro.trnightmare.ability.skill.unique.DracoSkill;
import com.github.ixrotro.trnightmare.config.ability.skill.DracoConfig;
import com.github.ixrotro.trnightmare.gear.CorruptedGrailItem;
import com.github.ixrotro.trnightmare.network.play2client.DracoFxPacket;
import com.github.ixrotro.trnightmare.registry.NightmareTools;
import com.github.ixrotro.trnightmare.registry.UniqueSkills;

import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.util.EnergyHelper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingHealEvent;
import net.neoforged.neoforge.event.entity.player.CriticalHitEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Draco's non-crown mechanics: the Aurea Poculum toggle and its grail, the shared Sin reserve,
 * the Draco head volley, the crown combat effects, the Saint interactions and the molten-gold debuff.
 */
@EventBusSubscriber(modid = "trnightmare")
public final class DracoCombat {
    /**
     * Keys in the skill instance's tag: the Poculum on/off flag and the Sin reserve.
     */
    public static final String TAG_POCULUM = "DracoPoculum";
    public static final String TAG_SIN = "DracoSin";
    /**
     * Latest grail summon id; a grail stack counts only while its own id equals this value, so
     * bumping it makes every older grail invalid.
     */
    private static final String TAG_GRAIL_SUMMON = "DracoGrailSummon";

    /**
     * Key in the target's persistent data that holds the absolute game time at which molten gold
     * ends.
     */
    private static final String MOLTEN_GOLD = "trnightmare_draco_molten_gold";
    /**
     * Id of the max-health modifier that the Poculum adds and removes through DracoCrowns; adding
     * and removing use the same id.
     */
    private static final ResourceLocation POCULUM_HEALTH = ResourceLocation.fromNamespaceAndPath(
            "trnightmare", "draco/aurea_poculum_health");

    /** Ticks added before the first strike while the heads emerge. */
    public static final int HEAD_EMERGE = 6;
    /** Ticks added for a head's downward strike. */
    public static final int HEAD_STRIKE = 8;

    /**
     * Pending volleys keyed by owner UUID, at most one per owner; onServerTick walks this map and
     * drops finished ones.
     */
    private static final Map<UUID, Volley> VOLLEYS = new ConcurrentHashMap<>();

    private DracoCombat() {}

    /**
     * Returns null when the entity lacks the Draco skill, and callers check for that.
     */
    public static ManasSkillInstance instance(LivingEntity entity) {
        return SkillAPI.getSkillsFrom(entity).getSkill(UniqueSkills.DRACO.get()).orElse(null);
    }

    // --- Poculum + Sin (server-side state) -------------------------------------------------

    public static boolean poculum(ManasSkillInstance instance) {
        return instance.getOrCreateTag().getBoolean(TAG_POCULUM);
    }

    /**
     * A missing key reads as 0.0, and any stored negative is reported as 0.
     */
    public static double sin(ManasSkillInstance instance) {
        return Math.max(0, instance.getOrCreateTag().getDouble(TAG_SIN));
    }

    /**
     * Clamps to [0, sinMax], treating a negative sinMax as 0, and skips the write and markDirty
     * when nothing changes. Example: sinMax 100, Sin 95, set 105 stores 100; a later set to 110
     * also clamps to 100 and returns early.
     */
    public static void setSin(ManasSkillInstance instance, double value) {
        DracoConfig cfg = DracoConfig.get();
        double clamped = Mth.clamp(value, 0, Math.max(0, cfg.sinMax));
        if (clamped == sin(instance)) return;
        instance.getOrCreateTag().putDouble(TAG_SIN, clamped);
        instance.markDirty();
    }

    /**
     * Sin only accrues while the Poculum is on, and non-positive amounts are ignored.
     */
    private static void addSin(ManasSkillInstance instance, double amount) {
        if (amount <= 0 || !poculum(instance)) return;
        setSin(instance, sin(instance) + amount);
    }

    /**
     * Switching on only cuts health; the grail is handed out by the caller first. Switching off
     * restores health and, for players, removes every grail.
     */
    private static void setPoculum(ManasSkillInstance instance, LivingEntity entity, boolean on) {
        instance.getOrCreateTag().putBoolean(TAG_POCULUM, on);
        instance.markDirty();
        if (on) {
            applyHealthCut(entity);
        } else {
            DracoCrowns.remove(entity, Attributes.MAX_HEALTH, POCULUM_HEALTH);
            if (entity instanceof Player player) removeGrails(player);
        }
    }

    private static void applyHealthCut(LivingEntity entity) {
        // The cut is capped at 0.95 so the modifier cannot take max health to zero. The value is
        // passed negated, so 0.3 becomes -0.3.
        double cut = Mth.clamp(DracoConfig.get().poculumHealthCut, 0, 0.95);
        DracoCrowns.modifier(entity, Attributes.MAX_HEALTH, POCULUM_HEALTH, -cut);
        // Pulls current health down to the reduced maximum. This runs every tick through
        // tickPoculum.
        if (entity.getHealth() > entity.getMaxHealth()) entity.setHealth(entity.getMaxHealth());
    }

    /**
     * The stack must be owned by a living holder that has Draco with the Poculum on, and its
     * summon id must match the latest counter. A grail from an earlier summon therefore fails.
     */
    public static boolean grailValid(ItemStack stack, Entity holder) {
        if (!(holder instanceof LivingEntity living) || !CorruptedGrailItem.isOwnedBy(stack, living)) return false;
        ManasSkillInstance instance = instance(living);
        if (instance == null) return false;
        CompoundTag tag = instance.getOrCreateTag();
        return tag.getBoolean(TAG_POCULUM)
                && tag.getLong(TAG_GRAIL_SUMMON) == CorruptedGrailItem.summonId(stack);
    }

    public static boolean holdingGrail(LivingEntity entity) {
        // The main hand is checked first, then the off hand; either one is enough.
        return (CorruptedGrailItem.isGrail(entity.getMainHandItem()) && grailValid(entity.getMainHandItem(), entity))
                || (CorruptedGrailItem.isGrail(entity.getOffhandItem()) && grailValid(entity.getOffhandItem(), entity));
    }

    /**
     * Removes all grails first, then puts the new one in an empty main hand or else the first free
     * slot. Returns false when no slot is free. Example: counter 4 gives a grail with id 5.
     */
    private static boolean giveGrail(ManasSkillInstance instance, Player player) {
        removeGrails(player);
        Inventory inventory = player.getInventory();
        CompoundTag tag = instance.getOrCreateTag();
        long summon = tag.getLong(TAG_GRAIL_SUMMON) + 1;
        ItemStack stack = CorruptedGrailItem.summon(NightmareTools.CORRUPTED_GRAIL.get(), player, summon);
        if (player.getMainHandItem().isEmpty()) {
            player.setItemInHand(InteractionHand.MAIN_HAND, stack);
        } else {
            int slot = inventory.getFreeSlot();
            if (slot < 0) return false;
            inventory.setItem(slot, stack);
        }
        // The counter is saved only after placement, so a failed summon leaves it unchanged.
        tag.putLong(TAG_GRAIL_SUMMON, summon);
        instance.markDirty();
        return true;
    }

    /**
     * Clears every inventory slot and the cursor stack of any grail, whatever its owner or id.
     */
    private static void removeGrails(Player player) {
        Inventory inventory = player.getInventory();
        for (int i = 0; i < inventory.getContainerSize(); i++) {
            if (CorruptedGrailItem.isGrail(inventory.getItem(i))) inventory.setItem(i, ItemStack.EMPTY);
        }
        if (CorruptedGrailItem.isGrail(player.containerMenu.getCarried())) {
            player.containerMenu.setCarried(ItemStack.EMPTY);
        }
    }

    /**
     * Crowns tick before the Poculum.
     */
    public static void tick(DracoSkill skill, ManasSkillInstance instance, LivingEntity entity) {
        DracoCrowns.tick(instance, entity);
        tickPoculum(instance, entity);
    }

    private static void tickPoculum(ManasSkillInstance instance, LivingEntity entity) {
        if (entity instanceof Player player) {
            // A grail may only sit in the player's own inventory: strip any that end up
            // in another container's slots every tick.
            for (Slot slot : player.containerMenu.slots) {
                if (CorruptedGrailItem.isGrail(slot.getItem()) && !(slot.container instanceof Inventory)) {
                    slot.set(ItemStack.EMPTY);
                }
            }
            // While the Poculum is off, the health modifier keeps being removed each tick.
            if (!poculum(instance)) {
                DracoCrowns.remove(entity, Attributes.MAX_HEALTH, POCULUM_HEALTH);
                return;
            }
            // The cut is reapplied every tick.
            applyHealthCut(entity);
            // The grail presence check runs only every 10 ticks.
            if (entity.tickCount % 10 != 0) return;
            // A grail counts as held if an inventory stack has the current id and this owner, or
            // if the cursor stack has the current id; the cursor check does not test ownership.
            long summon = instance.getOrCreateTag().getLong(TAG_GRAIL_SUMMON);
            boolean held = false;
            Inventory inventory = player.getInventory();
            for (int i = 0; i < inventory.getContainerSize() && !held; i++) {
                ItemStack stack = inventory.getItem(i);
                held = CorruptedGrailItem.isGrail(stack)
                        && CorruptedGrailItem.isOwnedBy(stack, player)
                        && CorruptedGrailItem.summonId(stack) == summon;
            }
            ItemStack carried = player.containerMenu.getCarried();
            if (!held && CorruptedGrailItem.isGrail(carried) && CorruptedGrailItem.summonId(carried) == summon) {
                held = true;
            }
            if (held) return;
            // While the Domus Aurea session is active, a lost grail is summoned again
            // instead of ending the Poculum.
            if (DomusAureaSession.isActive(player.getUUID()) && giveGrail(instance, player)) return;
            // With no matching grail, the Poculum ends, which restores health and removes grails.
            setPoculum(instance, entity, false);
            DracoSkill.message(entity, Component.translatable("trnightmare.draco.poculum.fade").withStyle(ChatFormatting.GRAY));
        } else if (poculum(instance)) {
            setPoculum(instance, entity, false); // only players can hold the Poculum
        }
    }

    /** Drinks from the grail: spends Sin for a magicule burst and a temporary crown. */
    public static boolean drink(Player player, ItemStack stack) {
        // Checks run in order: a valid grail, the skill, crowns toggled on, enough Sin, and the
        // crown cap. Each failure reports why and spends nothing.
        if (!grailValid(stack, player)) return false;
        ManasSkillInstance instance = instance(player);
        if (instance == null) return false;
        DracoConfig cfg = DracoConfig.get();
        if (!instance.isToggled()) {
            DracoSkill.message(player, Component.translatable("trnightmare.draco.requires_crowns").withStyle(ChatFormatting.RED));
            return false;
        }
        double sinCost = Math.max(0, cfg.grailSinCost);
        if (sin(instance) < sinCost) {
            DracoSkill.message(player, Component.translatable("trnightmare.draco.grail.no_sin",
                    (int) Math.ceil(sinCost)).withStyle(ChatFormatting.RED));
            return false;
        }
        // At 7 or more crowns the drink is refused unless the config allows going past the
        // maximum.
        if (!cfg.grailCrownAboveMax && DracoCrowns.crowns(instance) >= 7) {
            DracoSkill.message(player, Component.translatable("trnightmare.draco.grail.full").withStyle(ChatFormatting.RED));
            return false;
        }
        // Sin is spent first, then magicule is granted and a temporary crown is given for
        // grailCrownSeconds.
        setSin(instance, sin(instance) - sinCost);
        EnergyHelper.gainMagicule(player, Math.max(0, cfg.grailMagiculeBurst), EnergyHelper.GainType.NORMAL);
        DracoCrowns.grantTemp(instance, player, cfg.grailCrownSeconds);
        // The cooldown is on the item, converted to ticks with at least one second: a setting of 0
        // gives 20 ticks.
        player.getCooldowns().addCooldown(stack.getItem(), Math.max(1, cfg.grailCooldownSeconds) * 20);
        player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
                SoundEvents.GENERIC_DRINK, SoundSource.PLAYERS, 1.0F, 0.7F);
        player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
                SoundEvents.WITHER_AMBIENT, SoundSource.PLAYERS, 0.4F, 1.6F);
        DracoSkill.message(player, Component.translatable("trnightmare.draco.grail.drink",
                DracoCrowns.total(instance, player)).withStyle(ChatFormatting.DARK_RED));
        return true;
    }

    /**
     * Switching on requires a player and a successful grail placement. Switching off is refused
     * during an active Domus Aurea session. Any refusal leaves the state unchanged.
     */
    public static void togglePoculum(ManasSkillInstance instance, LivingEntity entity) {
        boolean on = !poculum(instance);
        if (on && !(entity instanceof Player)) return; // only players can take up the Poculum
        if (!on && DomusAureaSession.isActive(entity.getUUID())) {
            // The Poculum cannot be put down while the Domus Aurea session is active.
            DracoSkill.message(entity, Component.translatable("trnightmare.draco.poculum.locked")
                    .withStyle(ChatFormatting.RED));
            return;
        }
        // The Player cast runs only when switching on, and non-players have already returned
        // above.
        if (on && !giveGrail(instance, (Player) entity)) {
            DracoSkill.message(entity, Component.translatable("trnightmare.draco.poculum.no_room")
                    .withStyle(ChatFormatting.RED));
            return;
        }
        setPoculum(instance, entity, on);
        DracoSkill.message(entity, Component.translatable(on
                ? "trnightmare.draco.poculum.on" : "trnightmare.draco.poculum.off")
                .withStyle(on ? ChatFormatting.GOLD : ChatFormatting.GRAY));
        entity.level().playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                on ? SoundEvents.BOTTLE_FILL_DRAGONBREATH : SoundEvents.BOTTLE_EMPTY,
                SoundSource.PLAYERS, 1.0F, on ? 0.6F : 1.0F);
    }

    /**
     * Clears all Draco state for the entity: crowns reset, Poculum off, pending volley dropped,
     * and its session ended when a server is present.
     */
    public static void forget(ManasSkillInstance instance, LivingEntity entity) {
        DracoCrowns.reset(instance, entity);
        setPoculum(instance, entity, false);
        VOLLEYS.remove(entity.getUUID());
        if (entity.level().getServer() != null) {
            DomusAureaSession.end(entity.getUUID(), entity.level().getServer());
        }
    }

    // --- Draco: the head volley ------------------------------------------------------------

    public static void draco(DracoSkill skill, ManasSkillInstance instance, LivingEntity entity) {
        // Checks run in order: crowns toggled on, cooldown, at least one crown, a target within
        // range (at least 4 blocks), then energy. Only the energy check returns without a message.
        if (!instance.isToggled()) {
            DracoSkill.message(entity, Component.translatable("trnightmare.draco.requires_crowns").withStyle(ChatFormatting.RED));
            return;
        }
        if (instance.onCoolDown(DracoSkill.MODE_DRACO) && !instance.canIgnoreCoolDown(entity, DracoSkill.MODE_DRACO)) return;
        // One head, and so one strike, per crown in the current total.
        int heads = DracoCrowns.total(instance, entity);
        if (heads <= 0) {
            DracoSkill.message(entity, Component.translatable("trnightmare.draco.no_crowns").withStyle(ChatFormatting.RED));
            return;
        }
        DracoConfig cfg = DracoConfig.get();
        LivingEntity target = pick(entity, Math.max(4, cfg.dracoRange));
        if (target == null) {
            DracoSkill.message(entity, Component.translatable("trnightmare.draco.no_target").withStyle(ChatFormatting.RED));
            return;
        }
        if (EnergyHelper.isOutOfEnergy(entity, 0, Math.max(0, cfg.dracoMagiculeCost))) return;

        boolean inTheatre = DomusAureaSession.inOwnTheatre(entity);
        // Each head deals the same damage, multiplied inside the owner's own theatre. Example: 10
        // with multiplier 1.5 gives 15.
        float headDamage = (float) (Math.max(0, cfg.dracoHeadDamage)
                * (inTheatre ? Math.max(0, cfg.dracoTheatreMultiplier) : 1.0));
        int interval = Math.max(1, cfg.dracoStrikeIntervalTicks);
        long now = entity.level().getGameTime();
        Volley volley = new Volley(entity, instance, skill, target.getId());
        for (int i = 0; i < heads; i++) {
            // Strike i lands at now + 6 + i × interval + 8. Example: interval 4 and 3 heads land
            // at now+14, now+18 and now+22.
            volley.strikes.add(new Strike(now + HEAD_EMERGE + (long) i * interval + HEAD_STRIKE, headDamage, inTheatre));
        }
        // Replaces any volley this owner still has pending.
        VOLLEYS.put(entity.getUUID(), volley);

        // The packet carries the same head count and interval used to schedule the strikes.
        DracoFxPacket.send(entity.level(), 0, entity.getId(), target.getId(),
                entity.position(), target.getBoundingBox().getCenter(), 1.0F, heads, interval);
        entity.level().playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                SoundEvents.ENDER_DRAGON_GROWL, SoundSource.PLAYERS, 1.2F, 0.7F);
        entity.level().playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                SoundEvents.ARMOR_EQUIP_GOLD.value(), SoundSource.PLAYERS, 1.0F, 0.5F);

        instance.setCoolDown(Math.max(0, cfg.dracoCooldownSeconds), 0);
        instance.addMasteryPoint(entity);
    }

    /** Picks the nearest enemy along the look ray, which is stopped by block collision. */
    private static LivingEntity pick(LivingEntity entity, double range) {
        // Shortens the look ray at the first block collider, then searches a box around the ray,
        // grown by 1.5, for enemies. Each enemy's box is grown by 0.6 and clipped against the ray.
        Vec3 eye = entity.getEyePosition();
        Vec3 look = entity.getViewVector(1.0F);
        Vec3 end = eye.add(look.scale(range));
        BlockHitResult block = entity.level().clip(new ClipContext(
                eye, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, entity));
        if (block.getType() != HitResult.Type.MISS) end = block.getLocation();
        Vec3 stopAt = end;
        LivingEntity best = null;
        double bestDist = Double.MAX_VALUE;
        for (LivingEntity candidate : entity.level().getEntitiesOfClass(LivingEntity.class,
                new AABB(eye, stopAt).inflate(1.5),
                target -> DracoCrowns.enemy(entity, target))) {
            AABB box = candidate.getBoundingBox().inflate(0.6);
            Optional<Vec3> hit = box.clip(eye, stopAt);
            // A candidate whose box contains the eye has distance 0 and so beats any other.
            if (hit.isEmpty() && !box.contains(eye)) continue;
            // Candidates are ranked by squared distance from the eye to the entry point. The
            // method returns null when nothing is hit.
            double dist = hit.map(eye::distanceToSqr).orElse(0.0);
            if (dist < bestDist) {
                bestDist = dist;
                best = candidate;
            }
        }
        return best;
    }

    /**
     * The target is kept as an entity id and looked up again each tick, so the volley follows that
     * entity while the id resolves.
     */
    private static final class Volley {
        private final LivingEntity owner;
        private final ManasSkillInstance instance;
        private final DracoSkill skill;
        private final int target;
        private final List<Strike> strikes = new ArrayList<>();

        private Volley(LivingEntity owner, ManasSkillInstance instance, DracoSkill skill, int target) {
            this.owner = owner;
            this.instance = instance;
            this.skill = skill;
            this.target = target;
        }
    }

    /**
     * at is an absolute game time; molten marks strikes cast inside the owner's own theatre.
     */
    private record Strike(long at, float damage, boolean molten) {}

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        if (VOLLEYS.isEmpty()) return;
        Iterator<Map.Entry<UUID, Volley>> iterator = VOLLEYS.entrySet().iterator();
        while (iterator.hasNext()) {
            Volley volley = iterator.next().getValue();
            LivingEntity owner = volley.owner;
            if (!owner.isAlive() || owner.isRemoved()) {
                iterator.remove();
                continue;
            }
            long now = owner.level().getGameTime();
            Entity target = owner.level().getEntity(volley.target);
            Iterator<Strike> strikes = volley.strikes.iterator();
            while (strikes.hasNext()) {
                Strike strike = strikes.next();
                // Strikes are not sorted for this check; each one is tested on its own time.
                if (now < strike.at()) continue;
                strikes.remove();
                if (target instanceof LivingEntity living && living.isAlive()) {
                    land(volley, living, strike);
                }
            }
            if (volley.strikes.isEmpty() || !(target instanceof LivingEntity living) || !living.isAlive()) {
                iterator.remove();
            }
        }
    }

    /**
     * Each strike uses a fresh damage source from the skill.
     */
    private static void land(Volley volley, LivingEntity target, Strike strike) {
        LivingEntity owner = volley.owner;
        DamageSource source = volley.skill.createSource(volley.instance, owner,
                DamageTypes.MOB_ATTACK, 0);
        // A volley is many heads, not one overlapping hit: each strike opens its own
        // invulnerability window, otherwise vanilla eats everything after the first.
        target.invulnerableTime = 0;
        boolean hurt = target.hurt(source, strike.damage());
        Vec3 pos = target.getBoundingBox().getCenter();
        // The anvil sound plays even when the hit is rejected.
        owner.level().playSound(null, pos.x, pos.y, pos.z, SoundEvents.ANVIL_LAND, SoundSource.PLAYERS,
                0.5F, 0.6F + owner.getRandom().nextFloat() * 0.3F);
        if (!hurt) return;
        // Knockback is horizontal along the owner-to-target line. The vector is negated because
        // knockback pushes opposite to its arguments, so the target is pushed away from the owner.
        // It is skipped when the target is almost straight above or below.
        Vec3 shove = pos.subtract(owner.position()).multiply(1, 0, 1);
        if (shove.lengthSqr() > 1.0E-4) target.knockback(0.25, -shove.x, -shove.z);
        // Molten gold and mastery are applied only for strikes that actually hurt.
        if (strike.molten()) moltenGold(owner, target);
        volley.instance.addMasteryPoint(owner);
    }

    /**
     * Duration is in seconds with a 1-second minimum, and slowness and fire share it. Example: 3 s
     * at game time 1000 gives 60 ticks and an expiry of 1060.
     */
    private static void moltenGold(LivingEntity owner, LivingEntity target) {
        DracoConfig cfg = DracoConfig.get();
        int ticks = Math.max(1, cfg.moltenGoldSeconds) * 20;
        target.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, ticks,
                Math.max(0, cfg.moltenGoldSlowness), false, true, true), owner);
        target.igniteForTicks(ticks);
        target.getPersistentData().putLong(MOLTEN_GOLD, target.level().getGameTime() + ticks);
    }

    /** Whether the molten-gold debuff is still active on the entity. */
    public static boolean moltenGold(LivingEntity entity) {
        // A missing key reads 0, so an entity never hit counts as unaffected.
        return entity.getPersistentData().getLong(MOLTEN_GOLD) > entity.level().getGameTime();
    }

    // --- Crown hoards + behavioural crowns -------------------------------------------------

    public static void onDamageEntity(ManasSkillInstance instance, LivingEntity owner, LivingEntity target,
                                      DamageSource source, Changeable<Float> amount) {
        // Applies only to damage the owner deals to another entity.
        if (source.getEntity() != owner || target == owner) return;
        DracoConfig cfg = DracoConfig.get();
        float damage = amount.get();
        if (damage <= 0) return;
        // Bonuses add together before multiplying. Example: Saint 0.2, pride 0.1 × scale 2 and
        // theatre 0.3 give 1.7, so 10 damage becomes 17.
        double bonus = 1.0;

        if (DracoSaints.isSaint(target)) bonus += Math.max(0, cfg.saintDamageBonus);
        double scale = DracoCrowns.scale(instance, owner);
        if (DracoCrowns.has(instance, owner, 1)) bonus += Math.max(0, cfg.prideDamage) * scale;
        boolean inTheatre = DomusAureaSession.inOwnTheatre(owner);
        if (inTheatre) bonus += Math.max(0, cfg.domusDamageBonus);
        damage *= bonus;
        amount.set(damage);

        // Lifesteal and Sin are both based on the boosted damage.
        if (DracoCrowns.has(instance, owner, 3)) {
            float heal = (float) (damage * Math.max(0, cfg.envyLifesteal) * scale);
            if (heal > 0) owner.heal(heal);
        }
        addSin(instance, damage * Math.max(0, cfg.sinPerDamage));
        if (inTheatre) DomusAureaSession.applause(owner);
    }

    public static void onTakenDamage(ManasSkillInstance instance, LivingEntity entity, DamageSource source,
                                     Changeable<Float> amount) {
        // Sin and crown checks use this raw amount, taken before any reduction.
        float damage = amount.get();
        if (damage <= 0) return;
        DracoConfig cfg = DracoConfig.get();
        double multiplier = 1.0;

        // The Saint reduction is subtracted and the sloth reduction is multiplied. Example: Saint
        // 0.25 and sloth 0.2 × scale 1.5 = 0.3 give 0.75 × 0.7 = 0.525 of the damage.
        if (source.getEntity() instanceof LivingEntity attacker && attacker != entity
                && DracoSaints.isSaint(attacker)) {
            multiplier -= Mth.clamp(cfg.saintDamageReduction, 0, 1);
        }
        if (DracoCrowns.has(instance, entity, 7)) {
            multiplier *= 1.0 - Mth.clamp(cfg.slothReduction * DracoCrowns.scale(instance, entity), 0, 0.95);
        }
        amount.set((float) (damage * Math.max(0, multiplier)));

        // Holy damage above the ratio of max health costs the newest crown. Example: max health 40
        // at ratio 0.25 needs more than 10 before reductions.
        if (DracoCrowns.total(instance, entity) > 0 && DracoSaints.holy(source)
                && damage > entity.getMaxHealth() * Math.max(0, cfg.crownLossHolyRatio)) {
            DracoCrowns.loseNewest(instance, entity);
        }
    }

    @SubscribeEvent
    public static void onCritical(CriticalHitEvent event) {
        // Server side only. A critical hit by a Saint on a Draco holder with any crowns takes the
        // newest crown.
        if (!event.isCriticalHit() || !(event.getTarget() instanceof LivingEntity target) || target.level().isClientSide()) return;
        if (!DracoSaints.isSaint(event.getEntity())) return;
        ManasSkillInstance instance = instance(target);
        if (instance != null && DracoCrowns.total(instance, target) > 0) {
            DracoCrowns.loseNewest(instance, target);
        }
    }

    /**
     * Low priority makes this run after normal-priority handlers. Both multipliers stack: 0.5 and
     * 0.5 leave a quarter. The amount is written back only when it changed.
     */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onHeal(LivingHealEvent event) {
        LivingEntity entity = event.getEntity();
        if (entity.level().isClientSide() || event.getAmount() <= 0) return;
        DracoConfig cfg = DracoConfig.get();
        float amount = event.getAmount();
        if (moltenGold(entity)) {
            amount *= (float) Mth.clamp(cfg.moltenGoldHealMultiplier, 0, 1);
        }
        // Saints visiting someone else's theatre heal less.
        if (DomusAureaSession.guestInTheatre(entity) && DracoSaints.isSaint(entity)) {
            amount *= (float) Mth.clamp(cfg.domusSaintHealMultiplier, 0, 1);
        }
        if (amount != event.getAmount()) event.setAmount(amount);
    }

    @SubscribeEvent
    public static void onDeath(LivingDeathEvent event) {
        LivingEntity dead = event.getEntity();
        if (dead.level().isClientSide()) return;
        // The killer must be living and not the victim itself.
        if (!(event.getSource().getEntity() instanceof LivingEntity killer) || killer == dead) return;
        ManasSkillInstance instance = instance(killer);
        if (instance == null) return;
        DracoConfig cfg = DracoConfig.get();
        // Gluttony heals a fraction of the killer's max health scaled by crowns. Sin per kill is
        // added only while the Poculum is on.
        if (DracoCrowns.has(instance, killer, 6)) {
            killer.heal((float) (killer.getMaxHealth() * Math.max(0, cfg.gluttonyHeal)
                    * DracoCrowns.scale(instance, killer)));
        }
        addSin(instance, Math.max(0, cfg.sinPerKill));
        if (DomusAureaSession.inOwnTheatre(killer)) DomusAureaSession.applause(killer);
    }
}
