package com.github.ixrotro.trnightmare.ability.skill.unique.meltdowner;

import com.github.ixrotro.trnightmare.config.ability.skill.MeltdownerConfig;
import com.github.ixrotro.trnightmare.network.play2client.MeltdownerFxPacket;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Guard Card Throw + Grand Cards + Wandering Card Halberd.
 *
 * <p>Cards are thrown to stick at the crosshair (up to {@code cardMax} per caster, oldest evicted) and
 * can be recalled all at once.</p>
 *
 * <p>The Wandering Card Halberd is a ring of 8 cards sweeping around the caster. It is <b>latched</b>, not
 * held: one keypress raises it, a second lowers it, and it auto-fades once its duration elapses.</p>
 *
 * <p>The card store is runtime state (a map pruned each tick); the halberd end time lives in the skill tag.</p>
 */
public final class MeltdownerCards {

    /** Fixed halberd card count. */
    public static final int HALBERD_CARDS = 8;

    /**
     * Skill-tag key holding the game tick at which the halberd ends; no key means the halberd is
     * down.
     */
    private static final String TAG_HALBERD = "MeltdownerHalberd";

    /** A card stuck in the world. */
    public record Card(long id, ResourceKey<Level> dimension, Vec3 pos, long expires) {}

    /** Active cards keyed by caster UUID. */
    private static final Map<UUID, List<Card>> CARDS = new HashMap<>();

    private MeltdownerCards() {}

    // ------------------------------------------------------------------
    // Card store
    // ------------------------------------------------------------------

    /** Cards the caster currently has thrown in their present dimension and not yet expired. */
    public static List<Card> cards(LivingEntity owner) {
        // This is a read-only filtered view that never prunes the store. Stale cards stay stored
        // until tick or throwCard removes them.
        List<Card> list = CARDS.get(owner.getUUID());
        if (list == null || list.isEmpty()) return List.of();
        long now = Meltdowner.now(owner);
        List<Card> out = new ArrayList<>();
        for (Card c : list) {
            if (c.dimension() == owner.level().dimension() && c.expires() > now) out.add(c);
        }
        return out;
    }

    /** Remove a consumed card and tell clients to despawn it. */
    public static void consume(LivingEntity owner, Card card) {
        List<Card> list = CARDS.get(owner.getUUID());
        // The despawn packet goes out only when the card was still stored, so consuming the same
        // card twice sends it once.
        if (list != null && list.remove(card)) {
            MeltdownerFxPacket.send(owner, 7, card.pos(), card.pos(), 1.0f, 0, card.id());
        }
    }

    /** Despawn every card of the caster's at once and empty their store. */
    public static void clear(LivingEntity owner) {
        // The whole map entry is removed, so clearing a caster with no store does nothing.
        List<Card> list = CARDS.remove(owner.getUUID());
        if (list == null) return;
        for (Card c : list) {
            MeltdownerFxPacket.send(owner, 7, c.pos(), c.pos(), 0.0f, 0, c.id());
        }
    }

    /** Recall every thrown card. */
    public static void recall(LivingEntity owner) {
        // This checks the filtered view, so a store holding only expired or foreign cards reports
        // "none" and is left for tick to prune.
        if (cards(owner).isEmpty()) {
            Meltdowner.message(owner, Component.translatable("trnightmare.meltdowner.cards.none").withStyle(ChatFormatting.GRAY));
            return;
        }
        clear(owner);
        Meltdowner.message(owner, Component.translatable("trnightmare.meltdowner.cards.recalled").withStyle(ChatFormatting.GREEN));
        owner.level().playSound(null, owner.getX(), owner.getY(), owner.getZ(),
                SoundEvents.BOOK_PAGE_TURN, SoundSource.PLAYERS, 1.0f, 0.8f);
    }

    // ------------------------------------------------------------------
    // Guard Card Throw
    // ------------------------------------------------------------------

    /**
     * Throws a Guard Card at the crosshair. Caps the caster at {@code cardMax} (Extra Guard Cards upgrade
     * raises it) by evicting the oldest when full.
     */
    public static void throwCard(ManasSkillInstance instance, LivingEntity owner) {
        // Cooldown slot 3 is shared with the halberd. It is checked before paying, so a rejected
        // throw costs nothing.
        if (!Meltdowner.offCooldown(instance, owner, Meltdowner.MODE_CARD)) return;
        MeltdownerConfig cfg = Meltdowner.cfg();
        if (!Meltdowner.pay(owner, cfg.cardMagiculeCost)) return;

        // Aim ray point in front of the caster, stopped short of a wall so the card lands as a sticky.
        Vec3 eye = owner.getEyePosition();
        Vec3 look = owner.getViewVector(1.0f);
        // Reach is floored at 1 block.
        double reach = Math.max(1.0, cfg.cardThrowDistance);
        BlockHitResult hit = owner.level().clip(new ClipContext(eye, eye.add(look.scale(reach)),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, owner));
        // On a block hit the card backs off 0.6 blocks along the view so it sits in front of the
        // surface, not inside it.
        Vec3 pos = hit.getType() == HitResult.Type.MISS
                ? eye.add(look.scale(reach))
                : hit.getLocation().subtract(look.scale(0.6));

        long now = Meltdowner.now(owner);
        List<Card> list = CARDS.computeIfAbsent(owner.getUUID(), u -> new ArrayList<>());
        // Prune first so expired or other-dimension cards don't count toward the cap.
        list.removeIf(c -> c.expires() <= now || c.dimension() != owner.level().dimension());

        // Evict the oldest until there's room for the new card under the (possibly upgraded) cap.
        int max = Math.max(1, Meltdowner.has(owner, instance, Meltdowner.Upgrade.EXTRA_CARDS)
                ? cfg.cardMaxUpgraded : cfg.cardMax);
        // The list is in throw order, so index 0 is the oldest. With a cap of 3 and three live
        // cards, one is evicted before the new one is added.
        while (list.size() >= max) {
            Card oldest = list.remove(0);
            MeltdownerFxPacket.send(owner, 7, oldest.pos(), oldest.pos(), 0.0f, 0, oldest.id());
        }

        int life = Meltdowner.ticks(cfg.cardSeconds);
        // expires is an absolute tick; the random id is how later despawn packets address this
        // card on clients.
        Card card = new Card(owner.getRandom().nextLong(), owner.level().dimension(), pos, now + life);
        list.add(card);

        // Spawn the card client-side, with the caster's eye as the throw start.
        MeltdownerFxPacket.send(owner, 6, pos, eye, 0.0f, life, card.id());
        owner.swing(InteractionHand.MAIN_HAND, true);
        owner.level().playSound(null, pos.x, pos.y, pos.z, SoundEvents.BOOK_PAGE_TURN, SoundSource.PLAYERS, 1.2f, 1.6f);
        owner.level().playSound(null, pos.x, pos.y, pos.z, SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.PLAYERS, 0.8f, 1.8f);

        // The cooldown starts only once the card is actually placed.
        instance.setCoolDown(Math.max(0, cfg.cardCooldownSeconds), Meltdowner.MODE_CARD);
    }

    // ------------------------------------------------------------------
    // Wandering Card Halberd
    // ------------------------------------------------------------------

    /** Whether the caster's halberd is currently raised (end-tick in the skill tag). */
    public static boolean halberd(ManasSkillInstance instance, LivingEntity owner) {
        // A missing key reads as 0, which counts as down.
        return instance.getOrCreateTag().getLong(TAG_HALBERD) > Meltdowner.now(owner);
    }

    /**
     * Latched halberd press: raises the cards if down, lowers them immediately if up. Always costs its
     * MP/cooldown even when it drops early — lowering early is a combat choice, not a refund.
     */
    public static void halberdPress(ManasSkillInstance instance, LivingEntity owner) {
        // Lowering skips the cooldown check and the cost but still starts the recovery cooldown
        // inside endHalberd.
        if (halberd(instance, owner)) {
            endHalberd(instance, owner, true);
            return;
        }
        if (!Meltdowner.offCooldown(instance, owner, Meltdowner.MODE_CARD)) return;
        MeltdownerConfig cfg = Meltdowner.cfg();
        if (!Meltdowner.pay(owner, cfg.halberdMagiculeCost)) return;

        // Whole seconds so the setCoolDown pass lines up with the tag's expiry exactly.
        int seconds = Math.max(1, Mth.ceil(cfg.halberdSeconds));
        // Rounded up to whole seconds at 20 ticks each. A setting of 2.3 gives 3 seconds, which is
        // 60 ticks.
        int life = seconds * 20;
        instance.getOrCreateTag().putLong(TAG_HALBERD, Meltdowner.now(owner) + life);
        // The cooldown covers exactly the raised time; endHalberd then replaces it with the
        // recovery cooldown.
        instance.setCoolDown(seconds, Meltdowner.MODE_CARD);

        Vec3 anchor = owner.position();
        // The radius is floored at 1, the same as halberdPoints, so the client ring matches the
        // server points.
        MeltdownerFxPacket.send(owner, 8, anchor, anchor,
                (float) Math.max(1.0, cfg.halberdRadius), life);
        owner.level().playSound(null, anchor.x, anchor.y, anchor.z, SoundEvents.BEACON_ACTIVATE, SoundSource.PLAYERS, 1.0f, 1.7f);
        owner.level().playSound(null, anchor.x, anchor.y, anchor.z, SoundEvents.BOOK_PAGE_TURN, SoundSource.PLAYERS, 1.4f, 1.2f);
        Meltdowner.message(owner, Component.translatable("trnightmare.meltdowner.halberd.on").withStyle(ChatFormatting.GREEN));
        instance.addMasteryPoint(owner);
    }

    /**
     * Lowers the halberd. {@code cooldown} also starts the recovery cooldown.
     */
    public static void endHalberd(ManasSkillInstance instance, LivingEntity owner, boolean cooldown) {
        CompoundTag tag = instance.getOrCreateTag();
        // Without the key nothing happens, so an auto-fade and a manual press in the same window
        // can't both send packets or restart the cooldown.
        if (!tag.contains(TAG_HALBERD)) return;
        tag.remove(TAG_HALBERD);
        Vec3 anchor = owner.position();
        MeltdownerFxPacket.send(owner, 9, anchor, anchor, 0.0f, 0);
        if (cooldown) {
            instance.setCoolDown(Math.max(0, Meltdowner.cfg().halberdCooldownSeconds), Meltdowner.MODE_CARD);
            owner.level().playSound(null, anchor.x, anchor.y, anchor.z, SoundEvents.BEACON_DEACTIVATE, SoundSource.PLAYERS, 0.8f, 1.6f);
        }
    }

    // ------------------------------------------------------------------
    // Ring points
    // ------------------------------------------------------------------

    /** World-space centre the halberd ring and the grand ring orbit around (chest height). */
    public static Vec3 ringCenter(LivingEntity owner) {
        // The ring sits at 0.6 of the caster's height.
        return owner.position().add(0.0, owner.getBbHeight() * 0.6, 0.0);
    }

    /**
     * Halberd card sweep points: {@link #HALBERD_CARDS} cards on a ring of {@code halberdRadius} around
     * the caster, whose phase sweeps over time so they loop.
     */
    public static List<Vec3> halberdPoints(ManasSkillInstance instance, LivingEntity owner) {
        if (!halberd(instance, owner)) return List.of();
        Vec3 center = ringCenter(owner);
        double r = Math.max(1.0, Meltdowner.cfg().halberdRadius);
        double t = Meltdowner.now(owner);
        List<Vec3> pts = new ArrayList<>();
        for (int i = 0; i < HALBERD_CARDS; i++) {
            // The phase advances 0.08 rad per tick, about 78.5 ticks per loop. The bob is offset
            // by card index so the cards don't rise in step.
            double a = Mth.TWO_PI * i / HALBERD_CARDS + t * 0.08;
            double bob = 0.15 * Math.sin(t * 0.1 + i);
            pts.add(center.add(Math.cos(a) * r, bob, Math.sin(a) * r));
        }
        return pts;
    }

    /**
     * Grand-mode orbiting points: {@code grandOrbs} points orbiting the same centre, counter to the halberd.
     */
    public static List<Vec3> grandPoints(ManasSkillInstance instance, LivingEntity owner) {
        if (!Meltdowner.grand(instance, owner)) return List.of();
        Vec3 center = ringCenter(owner);
        // At least one orb, so a zero setting never divides by zero below.
        int n = Math.max(1, Meltdowner.cfg().grandOrbs);
        double t = Meltdowner.now(owner);
        List<Vec3> pts = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            // The negative phase turns opposite to the halberd at 0.12 rad per tick, about 52
            // ticks per loop, on a fixed 1.6-block radius.
            double a = Mth.TWO_PI * i / n - t * 0.12;
            double bob = 0.35 * Math.sin(t * 0.15 + i * 1.3);
            pts.add(center.add(Math.cos(a) * 1.6, bob, Math.sin(a) * 1.6));
        }
        return pts;
    }

    // ------------------------------------------------------------------
    // Tick
    // ------------------------------------------------------------------

    /** Prune expired/foreign cards and auto-fade an expired halberd (which restarts its cooldown). */
    public static void tick(ManasSkillInstance instance, LivingEntity owner) {
        long now = Meltdowner.now(owner);

        List<Card> list = CARDS.get(owner.getUUID());
        if (list != null) {
            // An explicit iterator lets each pruned card send its own despawn packet while
            // removing it.
            Iterator<Card> it = list.iterator();
            while (it.hasNext()) {
                Card c = it.next();
                if (c.expires() <= now || c.dimension() != owner.level().dimension()) {
                    it.remove();
                    MeltdownerFxPacket.send(owner, 7, c.pos(), c.pos(), 0.0f, 0, c.id());
                }
            }
            // Empty lists are dropped so the map keeps no entries for casters without cards.
            if (list.isEmpty()) CARDS.remove(owner.getUUID());
        }

        CompoundTag tag = instance.getOrCreateTag();
        // The end tick itself counts as expired, matching halberd(); passing true restarts the
        // recovery cooldown on auto-fade.
        if (tag.contains(TAG_HALBERD) && tag.getLong(TAG_HALBERD) <= now) {
            endHalberd(instance, owner, true);
        }
    }
}
