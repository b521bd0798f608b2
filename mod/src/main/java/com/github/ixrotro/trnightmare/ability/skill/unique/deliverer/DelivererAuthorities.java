/*
 * Keeps each Deliverer skill instance's Coreflame state in its NBT tag and acts on it. `store` and
 * `loaded` write and read the ordered list of loaded flame ids. `onTransform` and `kindle` edit
 * that list, and `cast` looks up the flame in the slot picked by the mode and runs its authority.
 * Timed authorities only write an expiry tick into the tag, which `tick` compares against the
 * current tick to apply their ongoing effects. Separately, `logDamage` fills the static per-UUID
 * `DAMAGE` log that Oronyx reads through `recent`, and `clear`/`clearAll` empty it.
 */
package com.github.ixrotro.trnightmare.ability.skill.unique.deliverer;

import com.github.ixrotro.trnightmare.ability.skill.intrinsic.humansoul.SoulAllies;
import com.github.ixrotro.trnightmare.ability.skill.unique.chromas.ChromasCombat;
import com.github.ixrotro.trnightmare.config.ability.skill.DelivererConfig;
import com.github.ixrotro.trnightmare.item.CoreflameItem;
import com.github.ixrotro.trnightmare.network.play2client.DelivererFxPacket;
import com.github.ixrotro.trnightmare.registry.TRNightmareItems;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.Vec3;

/**
 * The Deliverer line's Coreflame authorities: the loaded-flame selector, the Gift, and the
 * authority casts of the loaded flames.
 *
 * <p>{@code DelivererLoadedFlames} holds the loaded flames in slot order; the cursor walks the
 * flames the player has taken.
 */
public final class DelivererAuthorities {
    /**
     * These two keys are package-visible so other classes in this package can read the same
     * entries. `onTransform` removes both of them.
     */
    static final String TAG_MARK = "DelivererDeathMark";
    static final String TAG_BEDROCK_UNTIL = "DelivererBedrockUntil";

    /**
     * Holds a `ListTag` of `Titan` id strings, and list position is slot index.
     */
    private static final String TAG_LOADED = "DelivererLoadedFlames";
    /**
     * Stored raw and only brought into range with `floorMod` when read, so it can hold a value
     * that is out of range for the current taken list.
     */
    private static final String TAG_CURSOR = "DelivererFlameCursor";
    /**
     * The `*_UNTIL` keys hold the tick at which an authority ends. A missing key reads as 0 from
     * `getLong`, so the authority counts as inactive.
     */
    private static final String TAG_FLOOD_UNTIL = "DelivererFloodUntil";
    private static final String TAG_CHARM_UNTIL = "DelivererCharmUntil";
    private static final String TAG_WAR_UNTIL = "DelivererWarUntil";
    /**
     * A fixed id, so `tick` and `removeBuffs` always replace the same attack-damage modifier
     * instead of stacking new ones.
     */
    private static final ResourceLocation WAR_ID = ResourceLocation.fromNamespaceAndPath("trnightmare",
            "deliverer_final_war");

    /**
     * The Oronyx window is 60 ticks, which is 3 seconds at 20 ticks per second.
     */
    private static final int REWIND_TICKS = 60;
    /**
     * In memory only and never written to NBT. Each entity's deque is capped at 64 entries in
     * `logDamage`, and it is dropped by Oronyx, `clear` or `clearAll`.
     */
    private static final Map<UUID, Deque<Hit>> DAMAGE = new HashMap<>();

    private DelivererAuthorities() {
    }

    private static DelivererConfig cfg() {
        return DelivererConfig.get();
    }

    private static CoreflameItem.Titan titan(String id) {
        // Linear search by id that returns null for an unknown id. `loaded` skips those nulls, so
        // a stored id with no matching `Titan` drops out silently.
        for (CoreflameItem.Titan t : CoreflameItem.Titan.values()) if (t.id.equals(id)) return t;
        return null;
    }

    private static Component flameName(CoreflameItem.Titan titan) {
        // Indexes `COREFLAMES` by ordinal, so that list must follow `Titan`'s declaration order.
        return TRNightmareItems.COREFLAMES.get(titan.ordinal()).get().getDescription();
    }

    /** The loaded flames, in slot order. */
    public static List<CoreflameItem.Titan> loaded(ManasSkillInstance skill) {
        // Builds a fresh list each call, so callers such as `kindle` can change it freely; the tag
        // only changes when `store` is called.
        List<CoreflameItem.Titan> out = new ArrayList<>();
        ListTag list = skill.getOrCreateTag().getList(TAG_LOADED, Tag.TAG_STRING);
        for (int i = 0; i < list.size(); i++) {
            CoreflameItem.Titan t = titan(list.getString(i));
            if (t != null) out.add(t);
        }
        return out;
    }

    /** The flame loaded in {@code slot}, or null if that slot is empty. */
    public static CoreflameItem.Titan slot(ManasSkillInstance skill, int slot) {
        List<CoreflameItem.Titan> loaded = loaded(skill);
        // Any index outside the list, including a negative one, gives null. `cast` passes `mode -
        // 5`, so modes below 5 always get null.
        return (slot >= 0 && slot < loaded.size()) ? loaded.get(slot) : null;
    }

    /** The coreflames the player has taken. */
    private static List<CoreflameItem.Titan> taken(LivingEntity self) {
        // Non-players always get an empty list, so `kindle` reports no flames for them and
        // `onTransform` loads nothing.
        List<CoreflameItem.Titan> out = new ArrayList<>();
        if (self instanceof Player player) {
            for (CoreflameItem.Titan titan : CoreflameItem.Titan.values()) {
                if (CoreflameItem.hasTaken(player, titan)) out.add(titan);
            }
        }
        return out;
    }

    private static void store(ManasSkillInstance skill, List<CoreflameItem.Titan> flames) {
        // Replaces the whole stored list rather than merging, then marks the instance dirty so the
        // change is saved.
        ListTag list = new ListTag();
        for (CoreflameItem.Titan t : flames) list.add(StringTag.valueOf(t.id));
        skill.getOrCreateTag().put(TAG_LOADED, list);
        skill.markDirty();
    }

    /** Forgets per-form state at transform; keeps taken flames loaded and fills free slots (at least 1) with taken ones. */
    public static void onTransform(ManasSkillInstance skill, LivingEntity self) {
        // Per-form state: the death mark and every timed authority end with the form.
        CompoundTag tag = skill.getOrCreateTag();
        tag.remove(TAG_MARK);
        tag.remove(TAG_BEDROCK_UNTIL);
        tag.remove(TAG_FLOOD_UNTIL);
        tag.remove(TAG_CHARM_UNTIL);
        tag.remove(TAG_WAR_UNTIL);
        List<CoreflameItem.Titan> taken = taken(self);
        List<CoreflameItem.Titan> kept = new ArrayList<>();
        // Keeps only flames the player still holds, in their existing slot order.
        for (CoreflameItem.Titan titan : loaded(skill)) if (taken.contains(titan)) kept.add(titan);
        for (CoreflameItem.Titan titan : taken) {
            // The cap only limits filling, and it is at least 1 even when `authoritySlots` is 0 or
            // negative. Example: 3 slots, taken [A,B,C,D], loaded [C] gives kept [C,A,B].
            if (kept.size() >= Math.max(1, cfg().authoritySlots)) break;
            if (!kept.contains(titan)) kept.add(titan);
        }
        store(skill, kept);
    }

    /** KINDLE: Shift+Kindle toggles the cursor flame's loaded state; plain Kindle steps the cursor. */
    public static void kindle(ManasSkillInstance skill, LivingEntity self) {
        List<CoreflameItem.Titan> taken = taken(self);
        if (taken.isEmpty()) {
            DelivererCombat.message(self, "trnightmare.deliverer.no_flames", ChatFormatting.GOLD);
            return;
        }
        CompoundTag tag = skill.getOrCreateTag();
        // `floorMod` keeps a stale or negative stored cursor in range. Example: stored 5 with 3
        // taken flames gives 2, and stored -1 gives 2.
        int cursor = Math.floorMod(tag.getInt(TAG_CURSOR), taken.size());
        List<CoreflameItem.Titan> loaded = loaded(skill);
        // Shift toggles the flame under the cursor. Removing always works, but adding is refused
        // once the loaded count reaches the cap.
        if (self.isShiftKeyDown()) {
            CoreflameItem.Titan flame = taken.get(cursor);
            if (loaded.contains(flame)) {
                loaded.remove(flame);
            } else {
                if (loaded.size() >= Math.max(1, cfg().authoritySlots)) {
                    DelivererCombat.message(self, "trnightmare.deliverer.flames_full", ChatFormatting.GOLD);
                    return;
                }
                loaded.add(flame);
            }
            // The cursor is not rewritten here, so after a toggle it stays on the same flame.
            store(skill, loaded);
        } else {
            // Plain Kindle advances and wraps the cursor. Example: cursor 2 of 3 taken flames goes
            // to 0.
            cursor = Math.floorMod(cursor + 1, taken.size());
            tag.putInt(TAG_CURSOR, cursor);
            skill.markDirty();
        }
        if (self instanceof Player player) {
            // Reports the flame now under the cursor, whether it is loaded, the loaded count and
            // the slot cap.
            CoreflameItem.Titan flame = taken.get(cursor);
            player.displayClientMessage(Component.translatable(
                            loaded.contains(flame) ? "trnightmare.deliverer.flame_loaded" : "trnightmare.deliverer.flame_unloaded",
                            flameName(flame), loaded.size(), Math.max(1, cfg().authoritySlots))
                    .withStyle(ChatFormatting.GOLD), true);
        }
    }

    /** GIFT: spend Coreflame to grant Inspiration and Guarded to every living ally nearby. */
    public static void gift(Skill skill, ManasSkillInstance instance, LivingEntity self) {
        DelivererConfig cfg = cfg();
        CompoundTag tag = instance.getOrCreateTag();
        // The cost is clamped at zero, so a negative config value cannot add Coreflame.
        int need = Math.max(0, cfg.giftCoreflame);
        if (tag.getInt("DelivererCoreflame") < need) {
            DelivererCombat.message(self, "trnightmare.deliverer.not_enough", ChatFormatting.GOLD);
            return;
        }
        // `ready` is checked only after the cost check, and nothing is spent if either fails. Cost
        // and cooldown then go to mode 4.
        if (!DelivererCombat.ready(instance, self, 4)) return;
        tag.putInt("DelivererCoreflame", tag.getInt("DelivererCoreflame") - need);
        instance.setCoolDown(Math.max(0, cfg.giftCooldownSeconds), 4);
        instance.markDirty();
        // Seconds are converted to ticks with a minimum of 1 second, so 0 or negative config still
        // gives 20 ticks.
        int ticks = Math.max(1, cfg.giftSeconds) * 20;
        Vec3 pos = ChromasCombat.center(self);
        DelivererFxPacket.send(self, -1, 6, pos, Vec3.ZERO, 5f, 18,
                15909466, 0, self.getRandom().nextLong());
        DelivererCombat.play(self, SoundEvents.FIRECHARGE_USE, 1.0F, 1.3F);
        for (LivingEntity ally : self.level().getEntitiesOfClass(LivingEntity.class,
                self.getBoundingBox().inflate(cfg.domeRadius),
                e -> e != self && e.isAlive() && SoulAllies.isAlly(self, e))) {
            // Amplifier 1 gives Inspiration level II, and amplifier 0 gives Guarded level I.
            ally.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.INSPIRATION), ticks, 1), self);
            ally.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.GUARDED), ticks, 0), self);
            DelivererFxPacket.send(self, ally.getId(), 12, pos, ChromasCombat.center(ally), 1f, 18,
                    15909466, 0, self.getRandom().nextLong());
        }
        DelivererCombat.healForMode(instance, self);
        skill.addMasteryPoint(instance, self);
    }

    /** The authority casts: mode 5 and up casts the flame loaded in slot {@code mode - 5}. */
    public static void cast(Skill skill, ManasSkillInstance instance, LivingEntity self, int mode) {
        // Mode picks the slot: mode 5 casts slot 0 and mode 6 casts slot 1.
        CoreflameItem.Titan titan = slot(instance, mode - 5);
        if (titan == null) {
            DelivererCombat.message(self, "trnightmare.deliverer.no_flame_slot", ChatFormatting.GOLD);
            return;
        }
        // An empty slot is reported before `ready` is checked, and the cooldown is set before any
        // effect runs.
        if (!DelivererCombat.ready(instance, self, mode)) return;
        DelivererConfig cfg = cfg();
        instance.setCoolDown(Math.max(0, cfg.authorityCooldownSeconds), mode);
        CompoundTag tag = instance.getOrCreateTag();
        long now = DelivererCombat.now(self);
        Vec3 origin = ChromasCombat.center(self);
        // Computed once at cast time. The scheduled Aquila and Kephale strikes capture this value
        // and do not recompute it.
        double hit = DelivererCombat.attack(self)
                * DelivererCombat.level(instance, self, cfg.authorityHitMin, cfg.authorityHitMax);
        // A snapshot of foes at cast time. `hitAll` and Janus query the Dome again when they
        // strike.
        List<LivingEntity> foes = DelivererCombat.enemiesInDome(instance, self);
        DelivererCombat.play(self, SoundEvents.FIRECHARGE_USE, 1.2F, 0.8F);
        // How long each authority's signature lasts, in ticks.
        int life = switch (titan) {
            case GEORIOS -> Math.max(1, cfg.authorityBedrockSeconds) * 20;
            case PHAGOUSA -> Math.max(1, cfg.authorityFloodSeconds) * 20;
            case MNESTIA -> Math.max(1, cfg.authorityCharmSeconds) * 20;
            case NIKADOR -> Math.max(1, cfg.authorityWarSeconds) * 20;
            case THANATOS -> 50;
            default -> 28;
        };
        // Phagousa's ring spans the Dome; the other authorities show their signature at the caster's feet.
        if (titan == CoreflameItem.Titan.JANUS || titan == CoreflameItem.Titan.THANATOS) {
            // Janus and Thanatos show their own signatures below.
        } else if (titan == CoreflameItem.Titan.PHAGOUSA) {
            Vec3 domeCenter = DelivererCombat.domeCenter(instance);
            // The ring is drawn at 0.97 of `domeRadius` around the stored Dome centre, not around
            // the caster.
            DelivererFxPacket.send(self, -1, 16, domeCenter, domeCenter.add(0.0, 1.0E-3, 0.0),
                    (float) cfg.domeRadius * 0.97f, life, titan.color, titan.ordinal(), self.getRandom().nextLong());
        } else {
            DelivererFxPacket.send(self, -1, 16, self.position(), Vec3.ZERO, 1f, life,
                    titan.color, titan.ordinal(), self.getRandom().nextLong());
        }

        switch (titan) {
            // The timed authorities only record an end tick here, and `tick` applies their
            // effects. `20L` keeps the multiplication in long arithmetic.
            case NIKADOR -> tag.putLong(TAG_WAR_UNTIL, now + Math.max(1, cfg.authorityWarSeconds) * 20L);
            case GEORIOS -> tag.putLong(TAG_BEDROCK_UNTIL, now + Math.max(1, cfg.authorityBedrockSeconds) * 20L);
            case PHAGOUSA -> tag.putLong(TAG_FLOOD_UNTIL, now + Math.max(1, cfg.authorityFloodSeconds) * 20L);
            case MNESTIA -> {   // Charm: sway the Dome toward new targets + a heal of 15% max health
                tag.putLong(TAG_CHARM_UNTIL, now + Math.max(1, cfg.authorityCharmSeconds) * 20L);
                charm(foes, self);
                // Example: with 40 max health the caster heals 6.
                self.heal((float) (self.getMaxHealth() * 0.15));
            }
            case AQUILA -> {   // lift Dome foes, then strike them all
                for (LivingEntity foe : foes) {
                    // Adds 1.4 upward velocity to whatever motion the foe already has.
                    // `hurtMarked` makes the server send the new velocity to clients.
                    foe.setDeltaMovement(foe.getDeltaMovement().add(0.0, 1.4, 0.0));
                    foe.hurtMarked = true;
                }
                // The strike comes 14 ticks later and hits whoever is in the Dome at that moment.
                DelivererCombat.schedule(self, 14, () -> hitAll(skill, instance, self, hit, mode, titan));
            }
            case KEPHALE -> {   // pull Dome foes in + Burden, then strike them all
                for (LivingEntity foe : foes) {
                    Vec3 toward = self.position().subtract(foe.position());
                    double distance = toward.length();
                    // The guard skips a foe standing on the caster, where the zero vector could
                    // not be normalized.
                    if (distance > 0.001) {
                        // Pull speed is 0.3 per block of distance, capped at 2.2, plus 0.25
                        // upward. Example: 5 blocks gives 1.5, and 10 blocks gives 3.0, capped to
                        // 2.2.
                        foe.setDeltaMovement(toward.normalize().scale(Math.min(2.2, distance * 0.3)).add(0.0, 0.25, 0.0));
                        foe.hurtMarked = true;
                    }
                    // Burden lasts 60 ticks and is applied even to a foe that was too close to be
                    // pulled.
                    foe.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.BURDEN), 60, 0), self);
                }
                DelivererCombat.schedule(self, 8, () -> hitAll(skill, instance, self, hit, mode, titan));
            }
            case CERCES -> {   // time-haste: all the OTHER authorities ready now
                // Clears the cooldowns of modes 0 to 7 except the casting mode, which includes the
                // Gift on mode 4. Modes 8 and up are left alone.
                for (int other = 0; other < 8; other++) {
                    if (other != mode) instance.setCoolDown(0, other);
                }
            }
            case ZAGREUS -> {  // Vanish + drop threat + a back-stab on the nearest foe
                // Presence Concealment at amplifier 2 lasts `authorityVanishSeconds`, at least 1
                // second.
                self.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.PRESENCE_CONCEALMENT),
                        Math.max(1, cfg.authorityVanishSeconds) * 20, 2), self);
                // Only mobs currently targeting the caster lose their target; other mobs keep
                // theirs.
                for (LivingEntity foe : foes) if (foe instanceof Mob mob && mob.getTarget() == self) mob.setTarget(null);
                LivingEntity nearest = nearest(foes, self);
                if (nearest != null) {
                    // The spot is 1.5 blocks behind the nearest foe, measured along its look
                    // direction flattened to the horizontal plane. The caster then lands at the
                    // foe's own height.
                    Vec3 side = nearest.position().subtract(nearest.getLookAngle().multiply(1, 0, 1).normalize().scale(1.5));
                    self.teleportTo(side.x, nearest.getY(), side.z);
                    // The back-stab deals 1.5 times the cast's hit value.
                    DelivererCombat.hit(skill, instance, self, nearest, hit * 1.5, mode);
                }
            }
            case JANUS -> {   // short forward blink + a hit on Dome foes close by
                Vec3 eye = self.getEyePosition();
                Vec3 far = eye.add(self.getLookAngle().scale(cfg.authorityBlink));
                // Casts a ray from the eye `authorityBlink` blocks along the look direction. It
                // stops at block colliders and ignores fluids.
                var clip = self.level().clip(new ClipContext(eye, far,
                        ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, self));
                // Backing off 0.6 blocks from the hit point keeps the caster out of the wall.
                // Subtracting eye height turns the eye position into a feet position for
                // `teleportTo`.
                Vec3 dest = clip.getLocation().subtract(self.getLookAngle().scale(0.6));
                self.teleportTo(dest.x, dest.y - self.getEyeHeight(), dest.z);
                // Janus's revealing signature: the cut line between the old and new position.
                DelivererFxPacket.send(self, -1, 16, origin, ChromasCombat.center(self), 1f, 24, titan.color, titan.ordinal(), self.getRandom().nextLong());
                for (LivingEntity foe : DelivererCombat.enemiesInDome(instance, self)) {
                    // 16 is a squared distance, so only Dome foes within 4 blocks of the landing
                    // spot are hit.
                    if (foe.distanceToSqr(self) <= 16.0) DelivererCombat.hit(skill, instance, self, foe, hit, mode);
                }
            }
            case TALANTON -> {   // strip foes' beneficial effects + Scourge per stripped foe (at most 4)
                int stripped = 0;
                for (LivingEntity foe : foes) {
                    boolean any = false;
                    // Iterates over a copy because `removeEffect` changes the live effect
                    // collection.
                    for (MobEffectInstance effect : new ArrayList<>(foe.getActiveEffects())) {
                        if (effect.getEffect().value().getCategory() == MobEffectCategory.BENEFICIAL) {
                            foe.removeEffect(effect.getEffect());
                            any = true;
                        }
                    }
                    // Counts foes that lost at least one effect, not the number of effects
                    // removed. Example: 6 stripped foes gain only 4 Scourge.
                    if (any) stripped++;
                }
                DelivererCombat.gainScourge(instance, Math.min(4, stripped));
            }
            case ORONYX -> {   // heal back the damage taken in the recent rewind window
                // Sums the damage logged in the last 60 ticks, then drops the log so the next cast
                // cannot heal the same hits again.
                float sum = recent(self, now);
                if (sum > 0) self.heal(sum);
                DAMAGE.remove(self.getUUID());
            }
            case THANATOS -> {   // a death-mark on the foe in the crosshair
                LivingEntity mark = aimed(foes, self);
                if (mark != null) {
                    // The mark is stored as the foe's UUID string in the instance tag, and
                    // `onTransform` clears it.
                    tag.putString(TAG_MARK, mark.getUUID().toString());
                    // Thanatos's revealing signature: a dark tell on the marked foe.
                    DelivererFxPacket.send(self, mark.getId(), 16, ChromasCombat.center(mark), ChromasCombat.center(mark), mark.getBbHeight() * 0.5f, life, titan.color, titan.ordinal(), self.getRandom().nextLong());
                }
            }
            default -> {
            }
        }
        instance.markDirty();
        DelivererCombat.healForMode(instance, self);
        skill.addMasteryPoint(instance, self);
    }

    private static void hitAll(Skill skill, ManasSkillInstance instance, LivingEntity self, double hit, int mode,
                               CoreflameItem.Titan titan) {
        // Queries the Dome again at strike time, so foes that left during the delay are spared and
        // newcomers are hit.
        for (LivingEntity foe : DelivererCombat.enemiesInDome(instance, self)) {
            DelivererCombat.hit(skill, instance, self, foe, hit, mode);
            DelivererFxPacket.send(self, foe.getId(), 8, ChromasCombat.center(self), ChromasCombat.center(foe), 1f, 6,
                    titan.color, 0, self.getRandom().nextLong());
        }
    }

    /** Charm: re-point the Dome's mobs at random other Dome members so they fight amongst themselves. */
    private static void charm(List<LivingEntity> foes, LivingEntity self) {
        // Fewer than two foes leaves no other member to pick as a target.
        if (foes.size() < 2) return;
        for (LivingEntity foe : foes) {
            if (foe instanceof Mob mob) {
                // The random pick can be the mob itself, and then its target stays unchanged this
                // pass. Non-`Mob` foes are never re-aimed but can be chosen as targets.
                LivingEntity other = foes.get(self.getRandom().nextInt(foes.size()));
                if (other != foe) mob.setTarget(other);
            }
        }
    }

    private static LivingEntity nearest(List<LivingEntity> foes, LivingEntity self) {
        LivingEntity best = null;
        // Compares squared distances and returns null for an empty list.
        double bestDistance = Double.MAX_VALUE;
        for (LivingEntity foe : foes) {
            double distance = foe.distanceToSqr(self);
            if (distance < bestDistance) {
                bestDistance = distance;
                best = foe;
            }
        }
        return best;
    }

    /** Thanatos aim: the Dome foe nearest the centre of the crosshair, else the nearest foe. */
    private static LivingEntity aimed(List<LivingEntity> foes, LivingEntity self) {
        Vec3 eye = self.getEyePosition();
        Vec3 look = self.getLookAngle();
        LivingEntity best = null;
        // Only a foe whose direction has a dot product above 0.6 with the look vector qualifies,
        // which means within about 53 degrees of the crosshair.
        double bestDot = 0.6;
        for (LivingEntity foe : foes) {
            double dot = ChromasCombat.center(foe).subtract(eye).normalize().dot(look);
            if (dot > bestDot) {
                bestDot = dot;
                best = foe;
            }
        }
        // With no foe in that cone, the nearest foe is marked even if it is behind the caster.
        return best != null ? best : nearest(foes, self);
    }

    /** Upkeep: the War attack buff every tick; Flood's movement interference and the Charm re-aim once a second. */
    public static void tick(ManasSkillInstance instance, LivingEntity self, long now) {
        DelivererConfig cfg = cfg();
        CompoundTag tag = instance.getOrCreateTag();
        // Runs every tick. While War is active the modifier is set to `authorityWarAttack` as a
        // multiplier of base damage; afterwards it is set to 0.
        DelivererCombat.modifier(self, Attributes.ATTACK_DAMAGE, WAR_ID,
                tag.getLong(TAG_WAR_UNTIL) > now ? cfg.authorityWarAttack : 0.0,
                AttributeModifier.Operation.ADD_MULTIPLIED_BASE);
        // The rest runs only on ticks that are multiples of 20, once a second.
        if (now % 20L != 0L) return;
        if (tag.getLong(TAG_FLOOD_UNTIL) > now) {
            for (LivingEntity foe : DelivererCombat.enemiesInDome(instance, self)) {
                // A 40-tick effect renewed every 20 ticks overlaps itself, so Flood leaves no gap.
                foe.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.MOVEMENT_INTERFERENCE), 40, 2), self);
            }
        }
        // Foes that enter the Dome later are swayed on the next once-a-second pass.
        if (tag.getLong(TAG_CHARM_UNTIL) > now) charm(DelivererCombat.enemiesInDome(instance, self), self);
    }

    public static void removeBuffs(LivingEntity self) {
        // Zeroes the War modifier directly, whatever the stored War end tick says.
        DelivererCombat.modifier(self, Attributes.ATTACK_DAMAGE, WAR_ID, 0.0, AttributeModifier.Operation.ADD_MULTIPLIED_BASE);
    }

    // Recent damage log, read back by Oronyx.
    private record Hit(long at, float amount) {
    }

    /** Logs a damage instance (tier-3 Deliverer form only, so the map stays empty for everyone else). */
    public static void logDamage(LivingEntity self, float amount) {
        ManasSkillInstance instance = DelivererCombat.line(self);
        // Logs only for a tier-3 line instance with its form active; all other damage is ignored.
        if (instance == null || DelivererCombat.tier(instance) < 3 || !DelivererCombat.formActive(instance, self)) return;
        Deque<Hit> queue = DAMAGE.computeIfAbsent(self.getUUID(), k -> new ArrayDeque<>());
        // Uses the same clock as `cast`'s `now`, so the rewind window is measured consistently.
        // Only the newest 64 hits are kept.
        queue.addLast(new Hit(DelivererCombat.now(self), amount));
        while (queue.size() > 64) queue.removeFirst();
    }

    private static float recent(LivingEntity self, long now) {
        // An entity with no log reads as 0 damage.
        Deque<Hit> queue = DAMAGE.get(self.getUUID());
        float sum = 0;
        if (queue != null) {
            for (Hit hit : queue) {
                // The window is inclusive: a hit exactly 60 ticks old still counts.
                if (now - hit.at <= REWIND_TICKS) sum += hit.amount;
            }
        }
        return sum;
    }

    public static void clear(UUID id) {
        // Drops one entity's damage log.
        DAMAGE.remove(id);
    }

    public static void clearAll() {
        // Drops every entity's damage log.
        DAMAGE.clear();
    }
}
