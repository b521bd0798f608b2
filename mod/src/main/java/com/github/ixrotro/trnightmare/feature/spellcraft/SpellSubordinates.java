/*
 * Lets a player teach spell designs to creatures they command, then drives those creatures'
 * casting on the server tick. interact checks a design and appends it as an entry to a list in the
 * creature's persistent data. onEntityTick lets idle mobs run think, which picks the first slot
 * that is off cooldown and has an aim, and records a Chant in the shared CHANTS map. On later
 * ticks chant advances that record until the spell is cast. Per-slot cooldowns in COOLDOWNS and
 * the chants in progress are in-memory maps keyed by entity UUID, and both are emptied when the
 * server stops.
 */
package com.github.ixrotro.trnightmare.feature.spellcraft;

import com.github.ixrotro.trnightmare.config.ability.magic.NightmareSpellcraftConfig;
import com.github.ixrotro.trnightmare.network.play2client.SpellcraftFxPayload;

import io.github.manasmods.tensura.util.EnergyHelper;
import io.github.manasmods.tensura.util.SubordinateHelper;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.arguments.EntityAnchorArgument;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;

import org.jetbrains.annotations.Nullable;

/**
 * Teaching spell designs to creatures the player commands. A taught creature
 * keeps the designs in its persistent data and, on a short think timer, picks
 * one that has a fitting aim, chants it standing in place with the progress
 * ring shown, then casts it through {@link SpellScrollItem#context}.
 *
 * <p>A creature keeps as many designs as the {@code subordinateSpells} config
 * allows (at least 1); teaching past capacity drops the oldest.</p>
 */
@EventBusSubscriber(modid = "trnightmare")
public final class SpellSubordinates {

    /** Persistent-data key: the creature's taught-spell list. */
    public static final String TAG = "trnightmare_taught_spells";

    /**
     * Idle mobs look for a spell only when tickCount is a multiple of this.
     */
    private static final int THINK_TICKS = 10;
    /**
     * Caps the chant length and is the minimum AI cooldown, both in ticks; a spell whose
     * chantTicks is 100 is chanted for only 40 ticks.
     */
    private static final int MAX_CHANT = 40;
    /**
     * Compared squared in aimFor, so an offensive target must be within 484 squared blocks.
     */
    private static final double REACH = 22.0;
    /**
     * A creature counts as hurt below this share of its max health; with max health 20 the
     * threshold is 12.
     */
    private static final float HURT_SHARE = 0.6F;
    /**
     * Scales the compiled cooldown after it is multiplied by 20; a finalCooldown of 4 gives
     * round(4 × 20 × 1.5) = 120 ticks.
     */
    private static final float AI_COOLDOWN = 1.5F;
    /** Half-second item cooldown after imbuing. */
    private static final int USE_LOCK = 10;

    /**
     * Holds each mob's chant in progress; while a mob has an entry here, it only advances that
     * chant.
     */
    private static final Map<UUID, Chant> CHANTS = new HashMap<>();
    /**
     * Maps a mob to the game time at which each taught-list index may be chosen again.
     */
    private static final Map<UUID, Map<Integer, Long>> COOLDOWNS = new HashMap<>();

    private SpellSubordinates() {}

    /** A subordinate, or a mob owned by the player. */
    public static boolean teachable(Player player, LivingEntity target) {
        // Both branches need a Mob; an ownable mob with a null owner UUID fails the second branch,
        // because equals returns false for null.
        return target instanceof Mob && (SubordinateHelper.isSubordinate(player, target)
                || target instanceof OwnableEntity owned && player.getUUID().equals(owned.getOwnerUUID()));
    }

    /**
     * Teach {@code design} to this creature (consuming it), or — sneaking —
     * make the creature forget its oldest spell. Shows the appropriate
     * refusal message when the design cannot be learned; never casts.
     */
    public static InteractionResult interact(
            ItemStack stack, Player player, LivingEntity target, SpellDesign design, InteractionHand hand) {
        // The lock is set before any check, so refusals and forgetting also put the item on
        // cooldown.
        player.getCooldowns().addCooldown(stack.getItem(), USE_LOCK);
        ListTag taught = taught(target);
        // Sneaking forgets rather than teaches, whatever design is held.
        if (player.isShiftKeyDown()) {
            if (taught.isEmpty()) {
                player.displayClientMessage(Component.translatable(
                                "trnightmare.spellcraft.teach.none", target.getDisplayName())
                        .withStyle(ChatFormatting.GRAY), true);
                return InteractionResult.CONSUME;
            }
            // Index 0 is the oldest entry, because new entries are appended at the end.
            SpellDesign forgotten = SpellDesign.load(taught.getCompound(0).getCompound("spell"));
            taught.remove(0);
            // If this was the last spell, store drops the key, so the tick handler stops calling
            // think for this creature.
            store(target, taught);
            player.displayClientMessage(Component.translatable(
                            "trnightmare.spellcraft.teach.forgot", target.getDisplayName(), forgotten.name)
                    .withStyle(ChatFormatting.GRAY), true);
            return InteractionResult.CONSUME;
        }
        // utility designs and shaped designs with a world technique cannot be taught
        if (design.type == SpellType.UTILITY
                || (design.spellcraftShape && design.technique != null && design.technique.world())) {
            player.displayClientMessage(Component.translatable("trnightmare.spellcraft.teach.utility")
                    .withStyle(ChatFormatting.RED), true);
            return InteractionResult.CONSUME;
        }
        // a creature without magicules cannot hold a spell
        if (EnergyHelper.getMaxMagicule(target) <= 0.0) {
            player.displayClientMessage(Component.translatable(
                            "trnightmare.spellcraft.teach.no_magic", target.getDisplayName())
                    .withStyle(ChatFormatting.RED), true);
            return InteractionResult.CONSUME;
        }
        // a creature learns at its own worth, not the imbuer's
        if (design.level > SpellProgression.worthyLevel(target)) {
            player.displayClientMessage(Component.translatable(
                            "trnightmare.spellcraft.teach.unworthy", target.getDisplayName())
                    .withStyle(ChatFormatting.RED), true);
            return InteractionResult.CONSUME;
        }
        // Duplicates are found by sameMechanics rather than by name, so a renamed copy of a known
        // design is refused.
        for (int i = 0; i < taught.size(); i++) {
            if (SpellDesign.load(taught.getCompound(i).getCompound("spell")).sameMechanics(design)) {
                player.displayClientMessage(Component.translatable(
                                "trnightmare.spellcraft.teach.known", target.getDisplayName(), design.name)
                        .withStyle(ChatFormatting.GRAY), true);
                return InteractionResult.CONSUME;
            }
        }
        // Summoner capstone grants one extra design slot
        int configured = Math.max(1, NightmareSpellcraftConfig.get().subordinateSpells);
        int limit = configured + (SpellcraftData.get(player).hasCapstone(SpellPath.SUMMONER) ? 1 : 0);
        // This trims to one below the limit so the new entry fits; with 4 entries and a limit of
        // 2, it removes three and the new one makes 2.
        while (taught.size() >= limit) {
            taught.remove(0);
        }
        CompoundTag entry = new CompoundTag();
        entry.put("spell", design.shareable());
        taught.add(entry);
        store(target, taught);
        // Creative players keep the item.
        if (!player.getAbilities().instabuild) {
            stack.shrink(1);
        }
        player.displayClientMessage(Component.translatable(
                        "trnightmare.spellcraft.teach.done",
                        target.getDisplayName(), design.name, taught.size(), limit)
                .withStyle(ChatFormatting.LIGHT_PURPLE), false);
        target.level().playSound(null, target.getX(), target.getY(), target.getZ(),
                SoundEvents.ENCHANTMENT_TABLE_USE, SoundSource.PLAYERS, 1.0F, 1.2F);
        return InteractionResult.CONSUME;
    }

    /**
     * A missing tag reads as an empty list, which callers treat as knowing nothing.
     */
    private static ListTag taught(LivingEntity entity) {
        return entity.getPersistentData().getList(TAG, Tag.TAG_COMPOUND);
    }

    /**
     * An empty list removes the key instead of storing it, so the presence of the key means at
     * least one spell.
     */
    private static void store(LivingEntity entity, ListTag taught) {
        if (taught.isEmpty()) entity.getPersistentData().remove(TAG);
        else entity.getPersistentData().put(TAG, taught);
    }

    /** Does this creature know at least one attacking spell? */
    public static boolean knowsOffensive(LivingEntity entity) {
        // Stops at the first offensive design found.
        ListTag taught = taught(entity);
        for (int i = 0; i < taught.size(); i++) {
            if (SpellDesign.load(taught.getCompound(i).getCompound("spell")).type == SpellType.OFFENSIVE) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the mob itself if hurt. Otherwise it returns the owner, found through the
     * subordinate link or else through ownership, if that owner is alive, on the same level,
     * within 22 blocks and hurt. Otherwise it returns null.
     */
    private static @Nullable LivingEntity hurtFriend(Mob mob) {
        if (mob.getHealth() < mob.getMaxHealth() * HURT_SHARE) return mob;
        LivingEntity owner = SubordinateHelper.getSubordinateOwner(mob);
        if (owner == null && mob instanceof OwnableEntity owned) {
            owner = owned.getOwner() instanceof LivingEntity o ? o : null;
        }
        if (owner != null && owner.isAlive() && owner.level() == mob.level()
                && owner.distanceToSqr(mob) <= 22 * 22
                && owner.getHealth() < owner.getMaxHealth() * HURT_SHARE) {
            return owner;
        }
        return null;
    }

    private static @Nullable LivingEntity aimFor(Mob mob, SpellDesign design) {
        LivingEntity target = mob.getTarget();
        // Offensive spells aim at a live, visible target in reach. Supportive spells aim at a hurt
        // friend. Defensive spells aim at the mob itself, but only while it has a target and no
        // absorption. Utility spells never aim.
        LivingEntity aim = switch (design.type) {
            case OFFENSIVE -> target != null && target.isAlive() && target.level() == mob.level()
                    && target.distanceToSqr(mob) <= REACH * REACH && mob.hasLineOfSight(target)
                    ? target : null;
            case SUPPORTIVE -> hurtFriend(mob);
            case DEFENSIVE -> target != null && !mob.hasEffect(MobEffects.ABSORPTION) ? mob : null;
            case UTILITY -> null;
        };
        return aim;
    }

    /**
     * Slots are scanned in list order, so older spells win when several could be cast; at most one
     * chant starts per think.
     */
    private static void think(ServerLevel level, Mob mob, ListTag taught) {
        Map<Integer, Long> cooldowns = COOLDOWNS.get(mob.getUUID());
        long now = level.getGameTime();
        for (int i = 0; i < taught.size(); i++) {
            if (cooldowns != null && cooldowns.getOrDefault(i, 0L) > now) continue;
            CompoundTag entry = taught.getCompound(i);
            SpellDesign design = SpellDesign.load(entry.getCompound("spell"));
            LivingEntity aim = aimFor(mob, design);
            if (aim == null) continue;
            int casts = entry.getInt("casts");
            // The tier comes from the slot's cast count and counts as mastered once casts reach
            // castsToMaster.
            CompiledSpell spell = SpellCompiler.compile(design,
                    SpellProgression.tier(casts, casts >= NightmareSpellcraftConfig.get().castsToMaster));
            CHANTS.put(mob.getUUID(), new Chant(
                    i, design, spell, aim, now, Math.min(MAX_CHANT, spell.chantTicks())));
            return;
        }
    }

    private static void chant(ServerLevel level, Mob mob, Chant chant) {
        long age = level.getGameTime() - chant.started();
        LivingEntity aim = chant.aim();
        // A lost aim drops the chant without setting a cooldown, so the same slot can be chosen on
        // the next think.
        if (aim == null || !aim.isAlive() || aim.level() != level) {
            CHANTS.remove(mob.getUUID());
            return;
        }
        // Self-aimed spells skip turning to look.
        if (aim != mob) mob.lookAt(EntityAnchorArgument.Anchor.EYES, aim.getEyePosition());
        if (age < chant.ticks()) {
            if (age % 4 == 0) {
                // The ring is sent every 4 ticks; with 40 chant ticks at age 20, the progress is
                // 0.5.
                float progress = chant.ticks() <= 0 ? 1F : Math.min(1F, (float) age / chant.ticks());
                SpellcraftFxPayload.send(level, mob.position(), new SpellcraftFxPayload(
                        0, mob.getId(), Vec3.ZERO, Vec3.ZERO, progress, 6, chant.design().lookTag(), mob.getId()));
            }
            return;
        }
        CHANTS.remove(mob.getUUID());
        // The cooldown is set before the energy and context checks, so a failed cast still uses
        // it. A finalCooldown of 0.5 rounds to 15 ticks, which this raises to 40.
        long cooldown = level.getGameTime()
                + Math.max(MAX_CHANT, Math.round(chant.spell().finalCooldown() * 20 * AI_COOLDOWN));
        COOLDOWNS.computeIfAbsent(mob.getUUID(), id -> new HashMap<>()).put(chant.index(), cooldown);
        // Without enough energy the cast is skipped and the cast count is not raised.
        if (EnergyHelper.isOutOfEnergy(mob, 0.0, chant.spell().cost)) return;
        CompiledSpell spell = chant.spell();
        // channelled designs cast at boosted power
        if (spell.channel > 0) spell.power *= 1F + spell.channelPower * 2;
        SpellContext ctx = SpellScrollItem.context(level, mob, chant.design(), spell);
        if (ctx == null) return;
        mob.swing(InteractionHand.MAIN_HAND, true);
        SpellExecutor.cast(ctx);
        SpellExecutor.playCast(ctx, 1.0F);
        // The list is read again because it may have shrunk during the chant; the index check
        // stops a cast being counted past its end.
        ListTag taught = taught(mob);
        if (chant.index() < taught.size()) {
            CompoundTag entry = taught.getCompound(chant.index());
            entry.putInt("casts", entry.getInt("casts") + 1);
        }
    }

    @SubscribeEvent
    public static void onEntityTick(EntityTickEvent.Post event) {
        // Only living mobs on the server side are driven.
        if (!(event.getEntity() instanceof Mob mob) || !(mob.level() instanceof ServerLevel level)
                || !mob.isAlive()) {
            return;
        }
        // A chanting mob does not think until its chant ends.
        Chant chant = CHANTS.get(mob.getUUID());
        if (chant != null) {
            chant(level, mob, chant);
            return;
        }
        if (mob.tickCount % THINK_TICKS != 0) return;
        // Checks for the key before parsing the list.
        if (!mob.getPersistentData().contains(TAG)) return;
        think(level, mob, taught(mob));
    }

    @SubscribeEvent
    public static void onEntityLeave(EntityLeaveLevelEvent event) {
        // A creature that dies, unloads or changes level drops its chant in progress.
        if (event.getLevel() instanceof ServerLevel) {
            // Only chants are dropped; cooldowns stay under the UUID until the server stops.
            CHANTS.remove(event.getEntity().getUUID());
        }
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        CHANTS.clear();
        COOLDOWNS.clear();
    }

    /**
     * index is the taught-list slot, started is the game time at which the chant began, and ticks
     * is the capped chant length.
     */
    private record Chant(int index, SpellDesign design, CompiledSpell spell,
                         @Nullable LivingEntity aim, long started, int ticks) {}
}
