/*
 * Carries out the electromaster's railgun and lightning-spear attacks on the server. A railgun
 * press does one of four things. Sneaking cycles the preferred coin. A press during a running
 * volley ends it. Otherwise the press launches a railgun round, or else spends a coin on a
 * piercing shot along the look ray. With the rapid-fire upgrade, that first shot starts a volley.
 * Its shot count and last-update tick live in the skill instance's tag, and railgunHeld keeps
 * firing while the key is held. The railgun cooldown is set only when a shot does not start a
 * volley, or when endVolley clears a running one. The spear hits the looked-at target and chains
 * arcs to nearby targets through zap.
 */
package com.github.ixrotro.trnightmare.ability.skill.unique.electromaster;

import com.github.ixrotro.trnightmare.ability.skill.ultimate.railgun.RailgunRounds;
import com.github.ixrotro.trnightmare.ability.skill.ultimate.railgun.RailgunUlt;
import com.github.ixrotro.trnightmare.ability.skill.unique.ElectromasterSkill;
import com.github.ixrotro.trnightmare.ability.skill.unique.LevelFiveProgress;
import com.github.ixrotro.trnightmare.config.ability.skill.ElectromasterConfig;
import com.github.ixrotro.trnightmare.feature.golemancy.GolemCommands;
import com.github.ixrotro.trnightmare.network.play2client.ElectromasterFxPacket;

import io.github.ixrotro.legacytensura.capability.race.TensuraPlayerCapability;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.damage.TensuraDamageSource;
import io.github.manasmods.tensura.damage.TensuraDamageTypes;
import io.github.manasmods.tensura.registry.item.TensuraMaterialItems;
import io.github.manasmods.tensura.util.EnergyHelper;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.Tags;

public final class ElectromasterCombat {

    /**
     * Shots fired in the running volley; zero or absent means no volley is running.
     */
    private static final String TAG_VOLLEY = "ElectromasterVolley";
    /**
     * The user's tickCount at the last held update, which checkStaleVolley compares against.
     */
    private static final String TAG_VOLLEY_TICK = "ElectromasterVolleyTick";
    /**
     * Preferred coin tier, where -1 means automatic choice.
     */
    private static final String TAG_COIN = "ElectromasterCoin";
    /**
     * Translation key suffixes indexed by tiers 0 to 3, in the same order as coinItem and
     * coinDamage.
     */
    private static final String[] COIN_KEYS = {"bronze", "silver", "gold", "stellar"};

    private ElectromasterCombat() {}

    /**
     * Tiers 0 to 2 map to bronze, silver and gold, and every other value falls to the stellar gold
     * coin. findCoin only passes tiers 0 to 3.
     */
    private static Item coinItem(int tier) {
        return switch (tier) {
            case 0 -> TensuraMaterialItems.BRONZE_COIN.get();
            case 1 -> TensuraMaterialItems.SILVER_COIN.get();
            case 2 -> TensuraMaterialItems.GOLD_COIN.get();
            default -> TensuraMaterialItems.STELLAR_GOLD_COIN.get();
        };
    }

    /**
     * Base shot damage for a tier, using the same fallthrough as coinItem, so tier 3 and any other
     * value use the stellar figure.
     */
    private static double coinDamage(ElectromasterConfig cfg, int tier) {
        return switch (tier) {
            case 0 -> cfg.railgunBronzeDamage;
            case 1 -> cfg.railgunSilverDamage;
            case 2 -> cfg.railgunGoldDamage;
            default -> cfg.railgunStellarDamage;
        };
    }

    /**
     * An absent key gives -1 (auto), and stored values are clamped, so a stored 7 reads as 3.
     * Callers can therefore index by any non-negative result without a range check.
     */
    public static int preferredCoin(ManasSkillInstance instance) {
        CompoundTag tag = instance.getOrCreateTag();
        return tag.contains(TAG_COIN) ? Mth.clamp(tag.getInt(TAG_COIN), -1, 3) : -1;
    }

    /**
     * Steps through -1, 0, 1, 2, 3 and back to -1. The tier is written before the message so the
     * label matches the stored value. COIN_KEYS is only indexed when the tier is non-negative.
     */
    private static void cycleCoin(ManasSkillInstance instance, LivingEntity user) {
        int tier = preferredCoin(instance) + 1;
        if (tier > 3) {
            tier = -1;
        }
        instance.getOrCreateTag().putInt(TAG_COIN, tier);
        instance.markDirty();
        Component label = tier < 0
                ? Component.translatable("trnightmare.electromaster.railgun.coin.auto")
                : Component.translatable("trnightmare.electromaster.railgun.coin." + COIN_KEYS[tier]);
        ElectromasterSkill.message(user, Component.translatable(
                "trnightmare.electromaster.railgun.coin", label).withStyle(ChatFormatting.GOLD));
        user.level().playSound(null, user.getX(), user.getY(), user.getZ(),
                SoundEvents.CHAIN_STEP, SoundSource.PLAYERS, 0.8F, 1.8F);
    }

    /**
     * A chosen coin; slot -1 means there is no inventory stack to shrink.
     */
    private record Coin(int tier, int slot) {}

    /**
     * Non-players always get a free bronze coin. For players, the whole inventory is scanned once,
     * keeping only the first slot found per tier. The preferred tier wins if it is present;
     * otherwise the highest tier present is used. Example: prefer 1 with bronze in slot 5 and gold
     * in slot 9 gives gold from slot 9. Creative players with no coins still get the preferred
     * tier, or stellar on auto, with no slot.
     */
    private static Optional<Coin> findCoin(LivingEntity user, int prefer) {
        if (!(user instanceof Player player)) return Optional.of(new Coin(0, -1));
        Inventory inv = player.getInventory();
        int[] firstSlot = {-1, -1, -1, -1};
        for (int i = 0; i < inv.getContainerSize(); i++) {
            ItemStack stack = inv.getItem(i);
            if (stack.isEmpty()) continue;
            for (int tier = 0; tier < 4; tier++) {
                if (firstSlot[tier] < 0 && stack.is(coinItem(tier))) firstSlot[tier] = i;
            }
        }
        if (prefer >= 0 && firstSlot[prefer] >= 0) return Optional.of(new Coin(prefer, firstSlot[prefer]));
        for (int tier = 3; tier >= 0; tier--) {
            if (firstSlot[tier] >= 0) return Optional.of(new Coin(tier, firstSlot[tier]));
        }
        if (player.getAbilities().instabuild) {
            return Optional.of(new Coin(prefer >= 0 ? prefer : 3, -1));
        }
        return Optional.empty();
    }

    /**
     * A shift-active railgun ultimate removes the cooldown entirely. Otherwise the coin-toss
     * upgrade swaps in its own cooldown, and negative config values are floored at zero.
     */
    private static int railgunCooldown(LivingEntity user, ManasSkillInstance instance, ElectromasterConfig cfg) {
        if (RailgunUlt.shiftActive(instance, user)) return 0;
        return Math.max(0, ElectromasterSkill.has(user, instance, ElectromasterSkill.Upgrade.COIN_TOSS)
                ? cfg.coinTossCooldownSeconds : cfg.railgunCooldownSeconds);
    }

    /**
     * The order of these checks decides what a press means. Sneaking always only cycles the coin,
     * even mid-volley. A second press ends the volley instead of firing. A railgun round launch
     * takes priority over a coin shot.
     */
    public static void railgunPress(Skill skill, ManasSkillInstance instance, LivingEntity user) {
        ElectromasterConfig cfg = ElectromasterConfig.get();
        CompoundTag tag = instance.getOrCreateTag();
        if (user.isShiftKeyDown()) {
            cycleCoin(instance, user);
            return;
        }
        if (tag.getInt(TAG_VOLLEY) > 0) {
            endVolley(instance, user);
            return;
        }
        if (RailgunRounds.tryLaunch(skill, instance, user)) return;
        // The cooldown gate is skipped when the instance may ignore cooldowns or the ultimate's
        // shift mode is active.
        if (instance.onCoolDown(ElectromasterSkill.MODE_RAILGUN) && !instance.canIgnoreCoolDown(user, ElectromasterSkill.MODE_RAILGUN)
                && !RailgunUlt.shiftActive(instance, user)) return;
        // A failed shot (no coin or too little energy) returns without starting a volley or
        // setting any cooldown.
        if (!fire(skill, instance, user, cfg)) return;
        // The volley count starts at 1 for the shot just fired, so a max of 1 would allow no held
        // shots. In that case a normal cooldown is set instead.
        if (ElectromasterSkill.has(user, instance, ElectromasterSkill.Upgrade.RAPID_FIRE)
                && cfg.rapidFireMaxShots > 1) {
            // The cooldown is deferred: endVolley sets it when the volley stops.
            tag.putInt(TAG_VOLLEY, 1);
            tag.putInt(TAG_VOLLEY_TICK, user.tickCount);
        } else {
            instance.setCoolDown(railgunCooldown(user, instance, cfg), 0);
        }
    }

    /**
     * Returns true while a volley is still running and false when there is none or it just ended.
     * The caller can use this to stop holding.
     */
    public static boolean railgunHeld(Skill skill, ManasSkillInstance instance, LivingEntity user, int heldTicks) {
        ElectromasterConfig cfg = ElectromasterConfig.get();
        CompoundTag tag = instance.getOrCreateTag();
        int count = tag.getInt(TAG_VOLLEY);
        if (count <= 0) return false;
        // Refreshed on every held call, even between shots, so checkStaleVolley only fires once
        // these calls stop.
        tag.putInt(TAG_VOLLEY_TICK, user.tickCount);
        // Seconds become ticks, rounded up, with a minimum of 1. Example: 0.22 s gives ceil(4.4) =
        // 5 ticks, so shots land at heldTicks 5, 10 and 15. Tick 0 is skipped because the press
        // already fired.
        int interval = Math.max(1, Mth.ceil(cfg.rapidFireIntervalSeconds * 20.0));
        if (heldTicks > 0 && heldTicks % interval == 0) {
            if (!fire(skill, instance, user, cfg)) {
                endVolley(instance, user);
                return false;
            }
            count++;
            tag.putInt(TAG_VOLLEY, count);
            // With a max of 4, the press shot plus three held shots end the volley, and its
            // cooldown starts.
            if (count >= cfg.rapidFireMaxShots) {
                endVolley(instance, user);
                return false;
            }
        }
        return true;
    }

    /**
     * The cooldown is only set when a volley was actually running, so repeated calls do not
     * restart it.
     */
    public static void endVolley(ManasSkillInstance instance, LivingEntity user) {
        CompoundTag tag = instance.getOrCreateTag();
        if (tag.getInt(TAG_VOLLEY) > 0) {
            tag.putInt(TAG_VOLLEY, 0);
            instance.setCoolDown(railgunCooldown(user, instance, ElectromasterConfig.get()), 0);
        }
    }

    /**
     * Ends a volley whose held updates stopped for more than 20 ticks. Math.abs also catches a
     * tick counter that has dropped below the stored tick.
     */
    public static void checkStaleVolley(ManasSkillInstance instance, LivingEntity user) {
        CompoundTag tag = instance.getOrCreateTag();
        if (tag.getInt(TAG_VOLLEY) > 0
                && Math.abs(user.tickCount - tag.getInt(TAG_VOLLEY_TICK)) > 20) {
            endVolley(instance, user);
        }
    }

    /**
     * The side axis is look × up. When looking straight up or down that product is near zero, so
     * the x axis is used instead. The result sits 0.7 ahead of the eyes, 0.3 to the side and 0.3
     * below.
     */
    public static Vec3 handPoint(LivingEntity user, Vec3 look) {
        Vec3 right = look.cross(new Vec3(0, 1, 0));
        right = right.lengthSqr() < 1.0E-6 ? new Vec3(1, 0, 0) : right.normalize();
        return user.getEyePosition().add(look.scale(0.7)).add(right.scale(0.3)).subtract(0, 0.3, 0);
    }

    /**
     * Returns true when a shot went off, even if it hit nothing. Only a missing coin or too little
     * energy returns false, which ends a volley in railgunHeld.
     */
    private static boolean fire(Skill skill, ManasSkillInstance instance, LivingEntity user,
                                ElectromasterConfig cfg) {
        Optional<Coin> chosen = findCoin(user, preferredCoin(instance));
        if (chosen.isEmpty()) {
            ElectromasterSkill.message(user, Component.translatable(
                    "trnightmare.electromaster.railgun.no_coin").withStyle(ChatFormatting.RED));
            return false;
        }
        if (EnergyHelper.isOutOfEnergy(user, 0.0, Math.max(0.0, cfg.railgunMagiculeCost))) return false;
        Coin coin = chosen.get();
        // Only survival players with a real slot lose a coin; creative players and non-players
        // fire for free.
        if (coin.slot() >= 0 && user instanceof Player player && !player.getAbilities().instabuild) {
            player.getInventory().getItem(coin.slot()).shrink(1);
        }
        ServerLevel level = (ServerLevel) user.level();
        // The range is floored at 4 blocks, whatever the config says.
        double range = Math.max(4.0, cfg.railgunRange);
        Vec3 eye = user.getEyePosition();
        Vec3 look = user.getViewVector(1.0F);
        Vec3 to = eye.add(look.scale(range));
        Vec3 from = eye;
        // Shoot through breakable glass and leaves, stopping at the first other block
        for (int pass = 0; pass < 48; pass++) {
            // Each breakable glass or leaves block is destroyed, and the ray restarts from that
            // block's hit point. Any other block becomes the ray's end. If the 48 passes run out,
            // the ray keeps its full length.
            BlockHitResult hit = level.clip(new ClipContext(from, to, ClipContext.Block.COLLIDER,
                    ClipContext.Fluid.NONE, user));
            if (hit.getType() == HitResult.Type.MISS) break;
            BlockPos pos = hit.getBlockPos();
            BlockState state = level.getBlockState(pos);
            if (cfg.railgunBreaksBlocks && ElectromasterWorld.glassOrLeaves(state)
                    && ElectromasterWorld.mayBreak(level, pos, user)) {
                level.destroyBlock(pos, false, user);
                from = hit.getLocation();
                continue;
            }
            to = hit.getLocation();
            break;
        }
        final Vec3 end = to;
        // The box spanning the ray plus 1.5 is only a coarse filter. Each entity's box, grown by
        // 0.4, must actually intersect the eye-to-end segment to count as hit.
        AABB box = new AABB(eye, end).inflate(1.5);
        List<LivingEntity> found = new ArrayList<>(level.getEntitiesOfClass(LivingEntity.class, box,
                e -> ElectromasterWorld.valid(user, e) && e.getBoundingBox().inflate(0.4).clip(eye, end).isPresent()));
        // Nearest first, so the pierce limit spends its hits on the closest targets. With pierce 2
        // and three targets in line, the farthest is spared.
        found.sort(Comparator.comparingDouble(e -> e.distanceToSqr(eye)));
        int pierce = Math.max(1, cfg.railgunPierce);
        // Coin-tier damage is scaled by the railgun ultimate's power for the whole shot.
        float damage = (float) coinDamage(cfg, coin.tier()) * RailgunUlt.power(instance, user);
        boolean five = ElectromasterSkill.isUltimate(instance)
                || ElectromasterSkill.has(user, instance, ElectromasterSkill.Upgrade.LEVEL_FIVE);
        int hits = 0;
        for (LivingEntity victim : found) {
            if (hits >= pierce) break;
            DamageSource src = skill.createSource(instance, user, TensuraDamageTypes.LIGHTNING_ELEMENTAL, ElectromasterSkill.MODE_RAILGUN);
            // The bypass level is only ever raised to the configured level, never lowered, and
            // negative config values count as zero.
            if (five && src instanceof TensuraDamageSource tds) {
                tds.tensura$setResistanceBypassLevel(
                        Math.max(tds.tensura$getResistanceBypassLevel(),
                                (float) Math.max(0.0, cfg.levelFiveBypassLevel)));
            }
            // Clearing the hurt-immunity window lets every volley shot and chained hit deal
            // damage, even when they land within a few ticks.
            victim.invulnerableTime = 0;
            victim.hurt(src, damage);
            RailgunUlt.intrude(instance, user, victim);
            // Counts as a big kill only when this hit left a boss or a true hero or demon lord
            // player dead.
            if (!victim.isAlive() && bigTarget(victim)) {
                LevelFiveProgress.add(user, "trnightmare_railgun_big_kills", 1);
            }
            hits++;
        }
        // A shot is counted for progress even when nothing was hit. Mastery, below, needs at least
        // one hit.
        LevelFiveProgress.add(user, "trnightmare_railgun_shots", 1);
        Vec3 origin = handPoint(user, look);
        ElectromasterFxPacket.send(user, 0, origin, end, coin.tier(), 0);
        user.swing(InteractionHand.MAIN_HAND, true);
        level.playSound(null, origin.x, origin.y, origin.z, SoundEvents.CHAIN_HIT, SoundSource.PLAYERS, 0.9F, 2.0F);
        level.playSound(null, origin.x, origin.y, origin.z, SoundEvents.LIGHTNING_BOLT_IMPACT, SoundSource.PLAYERS, 1.4F, 1.5F);
        level.playSound(null, origin.x, origin.y, origin.z, SoundEvents.FIREWORK_ROCKET_LARGE_BLAST, SoundSource.PLAYERS, 1.2F, 0.6F);
        level.playSound(null, end.x, end.y, end.z, SoundEvents.GENERIC_EXPLODE.value(), SoundSource.PLAYERS, 0.7F, 1.6F);
        if (hits > 0) instance.addMasteryPoint(user);
        return true;
    }

    /**
     * Boss-tagged entity types count, as do players who are a true hero or a true demon lord.
     */
    public static boolean bigTarget(LivingEntity victim) {
        if (victim.getType().is(Tags.EntityTypes.BOSSES)) return true;
        return victim instanceof Player
                && (TensuraPlayerCapability.isTrueHero(victim)
                || TensuraPlayerCapability.isTrueDemonLord(victim));
    }

    /**
     * Unlike the railgun, the spear needs no coin and never consults the shift mode. Its cooldown
     * is set even when nothing is struck.
     */
    public static void spear(Skill skill, ManasSkillInstance instance, LivingEntity user) {
        if (instance.onCoolDown(ElectromasterSkill.MODE_SPEAR) && !instance.canIgnoreCoolDown(user, ElectromasterSkill.MODE_SPEAR)) return;
        ElectromasterConfig cfg = ElectromasterConfig.get();
        if (EnergyHelper.isOutOfEnergy(user, 0.0, Math.max(0.0, cfg.spearMagiculeCost))) return;
        ServerLevel level = (ServerLevel) user.level();
        // The billion-volts node implies the ten-billion tier. The storm bonus needs that tier
        // plus thunder, or rain at the user's eye position.
        boolean volts = RailgunUlt.has(user, instance, RailgunUlt.Node.BILLION_VOLTS);
        boolean ten = volts || ElectromasterSkill.has(user, instance, ElectromasterSkill.Upgrade.TEN_BILLION_VOLTS);
        boolean storm = ten && (level.isThundering()
                || level.isRainingAt(BlockPos.containing(user.getEyePosition())));
        // The storm multiplier is floored at 1, so a storm never weakens the spear. The arc count
        // picks the best tier's setting, floored at 0.
        double power = storm ? Math.max(1.0, cfg.tenBillionMultiplier) : 1.0;
        int arcs = Math.max(0, volts ? cfg.billionVoltArcs : ten ? cfg.tenBillionArcs : cfg.spearArcs);
        double range = Math.max(4.0, cfg.spearRange);
        Vec3 eye = user.getEyePosition();
        Vec3 look = user.getViewVector(1.0F);
        Vec3 to = eye.add(look.scale(range));
        BlockHitResult wall = level.clip(new ClipContext(eye, to, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, user));
        // A wall shortens the fallback end point used when no target is looked at.
        if (wall.getType() != HitResult.Type.MISS) to = wall.getLocation();
        Entity scan = GolemCommands.lookedAt(user, range, e -> ElectromasterWorld.valid(user, e));
        LivingEntity first = scan instanceof LivingEntity living ? living : null;
        Vec3 point = first != null ? first.getBoundingBox().getCenter() : to;
        Vec3 origin = handPoint(user, look);
        ElectromasterFxPacket.send(user, 1, origin, point, storm ? 1.6F : volts ? 1.3F : 1.0F, 0);
        Set<LivingEntity> struck = new HashSet<>();
        if (first != null) {
            // The first target takes spearDamage times the storm power. zap then multiplies it
            // again by the ultimate's power.
            zap(skill, instance, user, first, (float) (cfg.spearDamage * power), 2);
            struck.add(first);
        }
        // lastPos tracks the struck entity's feet rather than its centre, for the lightning strike
        // below.
        Vec3 last = point;
        Vec3 lastPos = first != null ? first.position() : point;
        double radius = Math.max(0.5, cfg.spearArcRadius);
        // Chain to the nearest unstruck target around the previous hit
        for (int i = 0; i < arcs; i++) {
            Vec3 from = last;
            List<LivingEntity> near = level.getEntitiesOfClass(LivingEntity.class,
                    new AABB(from, from).inflate(radius),
                    e -> !struck.contains(e) && ElectromasterWorld.valid(user, e)
                            && e.getBoundingBox().getCenter().distanceToSqr(from) <= radius * radius);
            if (near.isEmpty()) break;
            near.sort(Comparator.comparingDouble(e -> e.getBoundingBox().getCenter().distanceToSqr(from)));
            LivingEntity next = near.get(0);
            Vec3 nextPoint = next.getBoundingBox().getCenter();
            zap(skill, instance, user, next, (float) (cfg.spearArcDamage * power), 2);
            struck.add(next);
            // Arc effects are numbered from 1, so the client can tell each link of the chain
            // apart.
            ElectromasterFxPacket.send(user, 2, from, nextPoint,
                    storm ? 1.4F : 1.0F, i + 1);
            last = nextPoint;
            lastPos = next.position();
        }
        // The bolt lands at the last chained entity's feet, or at the aim point if nothing was
        // struck.
        if (volts && storm && cfg.billionVoltStrike) strike(level, user, lastPos);
        user.swing(InteractionHand.MAIN_HAND, true);
        level.playSound(null, origin.x, origin.y, origin.z, SoundEvents.TRIDENT_THROW.value(),
                SoundSource.PLAYERS, 1.0F, 1.4F);
        level.playSound(null, point.x, point.y, point.z, SoundEvents.LIGHTNING_BOLT_IMPACT,
                SoundSource.PLAYERS, 1.6F, storm ? 0.8F : 1.2F);
        if (storm) {
            level.playSound(null, point.x, point.y, point.z, SoundEvents.LIGHTNING_BOLT_THUNDER,
                    SoundSource.PLAYERS, 0.6F, 1.4F);
        }
        instance.setCoolDown(Math.max(0, cfg.spearCooldownSeconds), 2);
        if (!struck.isEmpty()) instance.addMasteryPoint(user);
    }

    /**
     * A bolt under 4 blocks (squared distance 16) from the user is made visual only, so it deals
     * no damage or fire near them. A null from create simply skips the strike.
     */
    private static void strike(ServerLevel level, LivingEntity user, Vec3 at) {
        LightningBolt bolt = EntityType.LIGHTNING_BOLT.create(level);
        if (bolt == null) return;
        bolt.moveTo(at.x, at.y, at.z);
        if (user instanceof ServerPlayer player) bolt.setCause(player);
        if (user.position().distanceToSqr(at) < 16.0) bolt.setVisualOnly(true);
        level.addFreshEntity(bolt);
    }

    /**
     * A non-positive damage skips both the hit and the intrude call. The damage passed in is
     * multiplied by the ultimate's power here, so callers pass the unscaled value. anim is
     * forwarded into the damage source.
     */
    public static void zap(Skill skill, ManasSkillInstance instance, LivingEntity user,
                           LivingEntity victim, float damage, int anim) {
        if (damage <= 0.0F) return;
        victim.invulnerableTime = 0;
        victim.hurt(skill.createSource(instance, user, TensuraDamageTypes.LIGHTNING_ELEMENTAL, anim),
                damage * RailgunUlt.power(instance, user));
        RailgunUlt.intrude(instance, user, victim);
    }
}
