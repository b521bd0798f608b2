/*
 * Implements the spells of three grimoire types. A player cycles through a type's spell list and
 * casts the selected spell, paying either nihility stored on the book or magicules drained from
 * the player, and the caller gets back a cooldown in ticks. The selected index and the nihility
 * charge live in the stack's custom data. The Preservation, Ritual and reproduction deadlines are
 * absolute game times in the player's persistent data. The public tick must be driven once per
 * player tick; it reads those deadlines to run the Preservation deflection, charge Eibon books and
 * keep the Ritual buffs, while the damage listener drops copies of a held First Cursed Book.
 */
package com.github.ixrotro.trnightmare.feature.mysticism;

import com.github.ixrotro.trnightmare.ability.skill.unique.ManufacturerFusionHelper;
import com.github.ixrotro.trnightmare.compat.OwnershipCompatHelper;
import com.github.ixrotro.trnightmare.compat.tensura.LegacyTensuraDamageSources;
import com.github.ixrotro.trnightmare.network.play2client.GilgameshFxPacket;
import com.github.ixrotro.trnightmare.registry.NightmareMobEffects;
import com.github.ixrotro.trnightmare.registry.entity.NightmareEntityTypes;

import io.github.manasmods.tensura.damage.TensuraDamageSource;
import io.github.manasmods.tensura.effect.template.TensuraMobEffect;
import io.github.manasmods.tensura.entity.magic.barrier.BarrierEntity;
import io.github.manasmods.tensura.entity.magic.beam.BeamProjectile;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;
import io.github.manasmods.tensura.util.EnergyHelper;
import io.github.manasmods.tensura.util.SubordinateHelper;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;

/**
 * The annotation registers onHurt as an event listener without manual registration; all members
 * are static and the private constructor blocks instances.
 */
@EventBusSubscriber(modid = "trnightmare")
public final class NoblePhantasmGrimoires {

    /** A castable spell of a grimoire. Costs are MP drained through {@code EnergyHelper},
     *  or <i>nihility</i>, which slowly builds on Eibon books. */
    public record Spell(String id, int cooldownTicks, double mpCost, double nihilityCost) {
        /**
         * For example, the id clear_magic gives the key trnightmare.phantasm.spell.clear_magic,
         * which cycle and cast use for their messages.
         */
        public String nameKey() {
            return "trnightmare.phantasm.spell." + this.id;
        }
    }

    /**
     * Eibon spells cost only nihility, since their MP cost is 0; cooldowns are in ticks, so 160 is
     * eight seconds.
     */
    private static final Spell GATE_OF_DESTRUCTION = new Spell("gate_of_destruction", 160, 0, 40);
    private static final Spell GATE_OF_PRESERVATION = new Spell("gate_of_preservation", 600, 0, 30);
    private static final Spell RITUAL_SUMMONING = new Spell("ritual_summoning", 1800, 0, 60);

    /**
     * Cursed book spells cost only MP. Cursed Reproduction is all zeros because it is never cast;
     * it only fires from onHurt when the holder is damaged.
     */
    private static final Spell DEVOUR_EMOTION = new Spell("devour_emotion", 400, 20000, 0);
    private static final Spell CURSED_REPRODUCTION = new Spell("cursed_reproduction", 0, 0, 0);
    private static final Spell DESPAIR_WITHOUT_END = new Spell("despair_without_end", 900, 60000, 0);

    /**
     * Grand spell book spells cost only MP; the E Texture cooldown of 2400 ticks is two minutes.
     */
    private static final Spell CLEAR_MAGIC = new Spell("clear_magic", 600, 30000, 0);
    private static final Spell E_TEXTURE = new Spell("e_texture", 2400, 80000, 0);

    /**
     * A spell's position in these lists is the index stored under TAG_SPELL, so reordering a list
     * changes which spell existing books have selected.
     */
    private static final List<Spell> EIBON = List.of(GATE_OF_DESTRUCTION, GATE_OF_PRESERVATION, RITUAL_SUMMONING);
    private static final List<Spell> CURSED = List.of(DEVOUR_EMOTION, CURSED_REPRODUCTION, DESPAIR_WITHOUT_END);
    private static final List<Spell> GRAND = List.of(CLEAR_MAGIC, E_TEXTURE);

    /**
     * These two keys live in the item's custom data, so the selection and the charge travel with
     * the stack and with any copy of it.
     */
    private static final String TAG_SPELL = "trnightmare_grimoire_spell";
    private static final String TAG_NIHILITY = "trnightmare_nihility";
    /**
     * These three keys hold absolute game-time deadlines in the player's persistent data, not
     * durations; a missing key reads as 0, which is always in the past.
     */
    private static final String TAG_PRESERVE_UNTIL = "trnightmare_eibon_preserve_until";
    private static final String TAG_RITUAL_UNTIL = "trnightmare_eibon_ritual_until";
    private static final String TAG_REPRODUCE_CD = "trnightmare_cursed_reproduce_cd";

    /** nihility cap and the per-second trickle while carried. The Ritual phase multiplies the trickle. */
    private static final double NIHILITY_MAX = 100.0;
    private static final double NIHILITY_PER_SECOND = 2.0;
    /**
     * During the Ritual each second adds 2 × 4 = 8 nihility, so an empty book reaches the 40
     * needed for Gate of Destruction in 5 seconds instead of 20.
     */
    private static final double RITUAL_NIHILITY_SCALE = 4.0;

    /**
     * In seconds, Preservation lasts 10, and the Ritual and E Texture last 30 each.
     */
    private static final int PRESERVATION_TICKS = 200;
    private static final int RITUAL_TICKS = 600;
    private static final float DESTRUCTION_DAMAGE = 900.0F;
    /**
     * This value is both the beam's range and the distance to the target point it is aimed at.
     */
    private static final float DESTRUCTION_RANGE = 64.0F;
    private static final int DESTRUCTION_TINT = 0x6A1FB0;
    private static final double DEVOUR_RADIUS = 24.0;
    private static final double DESPAIR_RADIUS = 32.0;
    private static final float DESPAIR_DAMAGE = 800.0F;
    private static final double CLEAR_RADIUS = 20.0;
    private static final double TEXTURE_RADIUS = 24.0;
    private static final int TEXTURE_TICKS = 600;
    /**
     * The cap counts inventory slots plus nearby dropped books, as tallied by countCursedBooks.
     */
    private static final int MAX_CURSED_BOOKS = 3;
    /**
     * Fixed ids let addOrUpdateTransientModifier replace the Ritual modifiers on each refresh
     * instead of stacking them, and let removeModifier find them afterwards.
     */
    private static final ResourceLocation RITUAL_HEIGHT =
            ResourceLocation.fromNamespaceAndPath("trnightmare", "eibon_ritual_height");
    private static final ResourceLocation RITUAL_COST =
            ResourceLocation.fromNamespaceAndPath("trnightmare", "eibon_ritual_cost");

    private NoblePhantasmGrimoires() {}

    /**
     * Any other book type gets an empty list, which cycle and cast treat as nothing to do.
     */
    public static List<Spell> spells(NoblePhantasmType type) {
        return switch (type) {
            case BOOK_OF_EIBON -> EIBON;
            case FIRST_CURSED_BOOK -> CURSED;
            case GRAND_SPELL_BOOK -> GRAND;
            default -> List.of();
        };
    }

    /**
     * The index is not range-checked here; a missing component or tag reads as 0, the first spell,
     * and cast clamps the value.
     */
    public static int selectedSpell(ItemStack stack) {
        CustomData data = stack.get(DataComponents.CUSTOM_DATA);
        return data == null ? 0 : data.copyTag().getInt(TAG_SPELL);
    }

    /** current nihility charge of a book (only Eibon books accrue it). */
    public static double nihility(ItemStack stack) {
        CustomData data = stack.get(DataComponents.CUSTOM_DATA);
        return data == null ? 0 : data.copyTag().getDouble(TAG_NIHILITY);
    }

    /**
     * update starts from CustomData.EMPTY when the stack has no custom data yet, so the first
     * charge can be written to a fresh book.
     */
    private static void setNihility(ItemStack stack, double value) {
        stack.update(DataComponents.CUSTOM_DATA, CustomData.EMPTY, data -> data.update(tag -> tag.putDouble(TAG_NIHILITY, value)));
    }

    public static void cycle(ServerPlayer player, ItemStack stack, NoblePhantasmType type) {
        List<Spell> spells = spells(type);
        if (spells.isEmpty()) {
            return;
        }
        // For example, with the three Cursed spells and index 0 selected, next is 1, which is
        // Cursed Reproduction, so it moves on to 2; from 2 it wraps to 0.
        int next = (selectedSpell(stack) + 1) % spells.size();
        // Cursed Reproduction is passive and cannot be cast, so cycling skips it
        if (spells.get(next) == CURSED_REPRODUCTION) {
            next = (next + 1) % spells.size();
        }
        // A separate variable is needed because next is reassigned and the lambda below can only
        // capture a value that never changes.
        int chosen = next;
        stack.update(DataComponents.CUSTOM_DATA, CustomData.EMPTY, data -> data.update(tag -> tag.putInt(TAG_SPELL, chosen)));
        player.displayClientMessage(Component.translatable("trnightmare.phantasm.spell.selected",
                Component.translatable(spells.get(chosen).nameKey())).withStyle(ChatFormatting.LIGHT_PURPLE), true);
    }

    /**
     * Returns the cooldown in ticks when a spell fires and 0 when nothing happened, so callers can
     * tell a failed cast from a successful one.
     */
    public static int cast(ServerPlayer player, ItemStack stack, NoblePhantasmType type) {
        List<Spell> spells = spells(type);
        if (spells.isEmpty()) {
            return 0;
        }
        // The clamp keeps an out-of-range stored index inside the list; for example, index 5 on a
        // Grand book picks E Texture, the last entry.
        Spell spell = spells.get(Mth.clamp(selectedSpell(stack), 0, spells.size() - 1));
        // Cursed Reproduction is passive; nothing to cast
        if (spell == CURSED_REPRODUCTION) {
            player.displayClientMessage(Component.translatable("trnightmare.phantasm.spell.passive")
                    .withStyle(ChatFormatting.GRAY), true);
            return 0;
        }
        // Eibon spells are fueled by nihility, the rest by MP
        if (spell.nihilityCost() > 0) {
            double stored = nihility(stack);
            if (stored < spell.nihilityCost()) {
                player.displayClientMessage(Component.translatable("trnightmare.phantasm.spell.no_nihility",
                        (int) stored, (int) spell.nihilityCost()).withStyle(ChatFormatting.DARK_PURPLE), true);
                return 0;
            }
            // Nihility is deducted before the MP check; in the spell table above no spell has both
            // costs, so only one of the two branches ever charges.
            setNihility(stack, stored - spell.nihilityCost());
        }
        // Only spells with an MP cost drain magicules; if the drain fails, the cast stops with the
        // lack-magicule message and no cooldown.
        if (spell.mpCost() > 0 && !EnergyHelper.drainEnergy(player, null, spell.mpCost(), false,
                EnergyHelper.DrainType.MAGICULE, EnergyHelper.GainType.NONE)) {
            player.displayClientMessage(Component.translatable("tensura.skill.lack_magicule")
                    .withStyle(ChatFormatting.RED), true);
            return 0;
        }
        ServerLevel level = player.serverLevel();
        // The case labels must match the ids in the Spell constants exactly, since dispatch is by
        // string.
        switch (spell.id()) {
            case "gate_of_destruction" -> gateOfDestruction(level, player, stack);
            case "gate_of_preservation" -> {
                // Preservation only stores a deadline here; the deflection itself runs in tick for
                // as long as preservationActive holds.
                player.getPersistentData().putLong(TAG_PRESERVE_UNTIL, level.getGameTime() + PRESERVATION_TICKS);
                GilgameshFxPacket.send(level, 9, player.getId(), PRESERVATION_TICKS,
                        player.position(), new Vec3(1, 0, 0), 0);
                level.playSound(null, player.blockPosition(), SoundEvents.END_PORTAL_SPAWN, SoundSource.PLAYERS, 0.6F, 1.4F);
            }
            case "ritual_summoning" -> {
                // The Ritual also only stores a deadline; tick reads it to apply the buffs and the
                // faster nihility gain.
                player.getPersistentData().putLong(TAG_RITUAL_UNTIL, level.getGameTime() + RITUAL_TICKS);
                GilgameshFxPacket.send(level, 8, player.getId(), RITUAL_TICKS,
                        player.position(), new Vec3(0, 0, 0), 0);
                level.playSound(null, player.blockPosition(), SoundEvents.WARDEN_EMERGE, SoundSource.PLAYERS, 1.0F, 0.6F);
            }
            case "devour_emotion" -> {
                devourEmotion(level, player, DEVOUR_RADIUS, 0);
                // The radius is sent twice: once scaled by 100 and rounded to an int (24.0 becomes
                // 2400) and once as the raw double.
                GilgameshFxPacket.send(level, 7, 1, Math.round((float) DEVOUR_RADIUS * 100), player.position(), Vec3.ZERO, DEVOUR_RADIUS);
                level.playSound(null, player.blockPosition(), SoundEvents.SCULK_SHRIEKER_SHRIEK, SoundSource.PLAYERS, 1.2F, 0.7F);
            }
            case "despair_without_end" -> {
                devourEmotion(level, player, DESPAIR_RADIUS, DESPAIR_DAMAGE);
                GilgameshFxPacket.send(level, 7, 2, Math.round((float) DESPAIR_RADIUS * 100), player.position(), Vec3.ZERO, DESPAIR_RADIUS);
                level.playSound(null, player.blockPosition(), SoundEvents.WITHER_SPAWN, SoundSource.PLAYERS, 1.0F, 0.6F);
            }
            case "clear_magic" -> {
                clearMagic(level, player);
                GilgameshFxPacket.send(level, 7, 0, Math.round((float) CLEAR_RADIUS * 100), player.position(), Vec3.ZERO, CLEAR_RADIUS);
                level.playSound(null, player.blockPosition(), SoundEvents.ILLUSIONER_CAST_SPELL, SoundSource.PLAYERS, 1.2F, 1.2F);
            }
            case "e_texture" -> {
                // E Texture creates no entities itself; it hands the caster's position, radius 24
                // and 600 ticks to openField.
                NoblePhantasmAbilities.openField(level, player, player.position(), TEXTURE_RADIUS, TEXTURE_TICKS, 2);
                level.playSound(null, player.blockPosition(), SoundEvents.BEACON_DEACTIVATE, SoundSource.PLAYERS, 1.2F, 0.5F);
            }
            default -> { return 0; }
        }
        // Math.max keeps a successful cast from returning 0, so a spell with zero cooldown still
        // reports success with one tick.
        return Math.max(1, spell.cooldownTicks());
    }

    private static void gateOfDestruction(ServerLevel level, ServerPlayer player, ItemStack stack) {
        // If create returns null, no beam spawns and no effects or sounds follow.
        BeamProjectile beam = (BeamProjectile) NightmareEntityTypes.ENUMA_ELISH_BEAM.get().create(level);
        if (beam == null) {
            return;
        }
        Vec3 eye = player.getEyePosition();
        // The target point lies 64 blocks from the eyes along the normalized look vector.
        Vec3 target = eye.add(player.getLookAngle().normalize().scale(DESTRUCTION_RANGE));
        beam.setOwner(player);
        beam.setFollowingOwner(false);
        beam.setLife(16);
        beam.setDamage(DESTRUCTION_DAMAGE);
        beam.setSecondaryDamage(0);
        beam.setExplosionRadius(0);
        beam.setSize(1.6F);
        beam.setRange(DESTRUCTION_RANGE);
        beam.setMode(14);
        beam.setApCost(0);
        beam.setMpCost(0);
        beam.setPos(eye.x, eye.y, eye.z);
        beam.setTargetPos(target.x, target.y, target.z);
        // The barrier bypass level is raised to at least 2 but never lowered if the damage source
        // already has a higher level.
        if (beam.getDamageSource() instanceof TensuraDamageSource tensura) {
            tensura.tensura$setBarrierBypassLevel(Math.max(tensura.tensura$getBarrierBypassLevel(), 2.0F));
        }
        ManufacturerFusionHelper.setProjectileTint(beam, DESTRUCTION_TINT);
        // record the book as the beam's source item
        GilgameshGenesisWeaponHelper.storeEntitySourceStack(beam, stack.copyWithCount(1));
        level.addFreshEntity(beam);
        GilgameshFxPacket.send(level, 9, player.getId(), 20, player.position(), new Vec3(0, 0, 0), 0);
        level.playSound(null, player.blockPosition(), net.minecraft.sounds.SoundEvents.BEACON_POWER_SELECT,
                net.minecraft.sounds.SoundSource.PLAYERS, 1.0F, 0.5F);
    }

    /** whether {@code other} is the caster itself, allied to it, or one of its subordinates. */
    private static boolean isAlly(LivingEntity caster, LivingEntity other) {
        // The caster counts as its own ally, so clearMagic spares the caster's buffs and barriers
        // and deflect never teleports the caster.
        return other == caster
                || other.isAlliedTo(caster)
                || SubordinateHelper.isAlly(caster, other)
                || OwnershipCompatHelper.isSubordinate(caster, other);
    }

    /** shared insanity/fear pulse; {@code damage} 0 skips the direct strike (Devour Emotion). */
    private static void devourEmotion(ServerLevel level, ServerPlayer player, double radius, float damage) {
        // The box is inflated by the radius, and the squared-distance check below trims it to a
        // sphere around the player.
        AABB area = player.getBoundingBox().inflate(radius);
        for (LivingEntity target : level.getEntitiesOfClass(LivingEntity.class, area, e ->
                e != player && e.isAlive() && e.distanceToSqr(player) <= radius * radius
                        // Despair must never strike an ally
                        && (damage <= 0 || !isAlly(player, e)))) {
            // All five curses last 10 seconds; amplifier 2 on slowness means Slowness III.
            curse(target, player, TensuraMobEffects.getReference(TensuraMobEffects.INSANITY), 10, 0);
            curse(target, player, TensuraMobEffects.getReference(TensuraMobEffects.FEAR), 10, 1);
            curse(target, player, MobEffects.MOVEMENT_SLOWDOWN, 10, 2);
            curse(target, player, NightmareMobEffects.SLOWHEAL, 10, 1);
            curse(target, player, MobEffects.WEAKNESS, 10, 1);
            if (damage > 0) {
                // The strike lands after the curses, so the target already carries them when it
                // takes the damage.
                target.hurt(LegacyTensuraDamageSources.insanity(player), damage);
            }
        }
    }

    private static void curse(LivingEntity target, LivingEntity caster, Holder<MobEffect> effect, int seconds, int amplifier) {
        // seconds × 20 converts to ticks; the flags mean the effect is not ambient and shows both
        // particles and an icon.
        TensuraMobEffect.addEffect(target, new MobEffectInstance(effect, seconds * 20, amplifier, false, true, true),
                caster, null, 14);
    }

    private static void clearMagic(ServerLevel level, ServerPlayer player) {
        AABB area = player.getBoundingBox().inflate(CLEAR_RADIUS);
        for (LivingEntity target : level.getEntitiesOfClass(LivingEntity.class, area,
                e -> e.isAlive() && !isAlly(player, e) && e.distanceToSqr(player) <= CLEAR_RADIUS * CLEAR_RADIUS)) {
            // The buffs are collected into a list before removal, so the active-effect collection
            // is not changed while it is still being streamed.
            List<MobEffectInstance> buffs = target.getActiveEffects().stream()
                    .filter(e -> e.getEffect().value().getCategory() == MobEffectCategory.BENEFICIAL)
                    .toList();
            for (MobEffectInstance buff : buffs) {
                target.removeEffect(buff.getEffect());
            }
        }
        // A barrier survives only if its owner is a living ally, including the caster; barriers
        // with no owner or a non-living owner are discarded.
        for (BarrierEntity barrier : level.getEntitiesOfClass(BarrierEntity.class, area, b -> {
            net.minecraft.world.entity.Entity source = b.getOwner();
            return !(source instanceof LivingEntity owner) || !isAlly(player, owner);
        })) {
            barrier.discard();
        }
    }

    public static boolean preservationActive(LivingEntity entity) {
        // The comparison is strict, so protection ends on the tick equal to the deadline.
        return entity.getPersistentData().getLong(TAG_PRESERVE_UNTIL) > entity.level().getGameTime();
    }

    private static boolean ritualActive(LivingEntity entity) {
        return entity.getPersistentData().getLong(TAG_RITUAL_UNTIL) > entity.level().getGameTime();
    }

    /**
     * Per-tick grimoire upkeep: runs the Gate of Preservation's deflection and, once a second,
     * charges nihility on every Book of Eibon in the inventory (faster during the Ritual of
     * Summoning) and applies or removes the Ritual's buffs.
     */
    public static void tick(Player player) {
        // On the client this method does nothing; all upkeep runs server-side.
        if (!(player.level() instanceof ServerLevel level)) {
            return;
        }
        // Deflection runs on every tick, before the once-per-second gate below.
        if (preservationActive(player)) {
            deflect(level, player);
        }
        // Everything after this line runs only on ticks where tickCount is a multiple of 20.
        if (player.tickCount % 20 != 0) {
            return;
        }
        boolean ritual = ritualActive(player);
        double gain = NIHILITY_PER_SECOND * (ritual ? RITUAL_NIHILITY_SCALE : 1);
        // Each Eibon stack in any slot charges on its own; for example, a book at 98 gains 2 to
        // reach 100, while during the Ritual min clamps 106 back to 100.
        for (int i = 0; i < player.getInventory().getContainerSize(); i++) {
            ItemStack stack = player.getInventory().getItem(i);
            if (NoblePhantasmHelper.typeOf(stack) == NoblePhantasmType.BOOK_OF_EIBON) {
                double stored = nihility(stack);
                if (stored < NIHILITY_MAX) {
                    setNihility(stack, Math.min(NIHILITY_MAX, stored + gain));
                }
            }
        }
        // the Ritual's transient modifiers are refreshed while it lasts and removed afterwards
        AttributeInstance height = player.getAttribute(TensuraAttributes.HEIGHT_MULTIPLIER);
        AttributeInstance cost = player.getAttribute(TensuraAttributes.MAGIC_COST_MULTIPLIER);
        if (ritual) {
            // These effects last 40 ticks and are refreshed every 20, so they never lapse during
            // the Ritual and fade within two seconds after it ends; amplifier 3 means Strength IV.
            player.addEffect(new MobEffectInstance(MobEffects.DAMAGE_BOOST, 40, 3, true, false, true));
            player.addEffect(new MobEffectInstance(MobEffects.DAMAGE_RESISTANCE, 40, 2, true, false, true));
            player.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SPEED, 40, 1, true, false, true));
            player.addEffect(new MobEffectInstance(MobEffects.REGENERATION, 40, 1, true, false, true));
            player.addEffect(new MobEffectInstance(MobEffects.NIGHT_VISION, 260, 0, true, false, true));
            if (height != null) {
                // ADD_MULTIPLIED_TOTAL with 0.25 multiplies the final height by 1.25; the -0.30
                // below multiplies magic cost by 0.70.
                height.addOrUpdateTransientModifier(new net.minecraft.world.entity.ai.attributes.AttributeModifier(
                        RITUAL_HEIGHT, 0.25, net.minecraft.world.entity.ai.attributes.AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
            }
            if (cost != null) {
                cost.addOrUpdateTransientModifier(new net.minecraft.world.entity.ai.attributes.AttributeModifier(
                        RITUAL_COST, -0.30, net.minecraft.world.entity.ai.attributes.AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
            }
        } else {
            // This removal runs every second outside the Ritual, whether or not the modifiers are
            // present.
            if (height != null) {
                height.removeModifier(RITUAL_HEIGHT);
            }
            if (cost != null) {
                cost.removeModifier(RITUAL_COST);
            }
        }
    }

    /** Gate of Preservation: removes nearby foreign projectiles and throws adjacent hostiles away. */
    private static void deflect(ServerLevel level, Player player) {
        // Within 3.5 blocks, every projectile whose owner is not this player is discarded,
        // including allies' projectiles and those with no owner.
        AABB near = player.getBoundingBox().inflate(3.5);
        for (Projectile projectile : level.getEntitiesOfClass(Projectile.class, near, p -> p.getOwner() != player)) {
            projectile.discard();
        }
        // Non-allied living entities within 1.5 blocks are sent to a random point 12 to 20 blocks
        // away on a circle at the player's height.
        for (LivingEntity entity : level.getEntitiesOfClass(LivingEntity.class, player.getBoundingBox().inflate(1.5),
                e -> e != player && e.isAlive() && !isAlly(player, e))) {
            double angle = player.getRandom().nextDouble() * Mth.TWO_PI;
            double dist = 12 + player.getRandom().nextDouble() * 8;
            // randomTeleport can fail when no standing spot is found near that point, which leaves
            // the entity where it was.
            entity.randomTeleport(player.getX() + Math.cos(angle) * dist, player.getY(),
                    player.getZ() + Math.sin(angle) * dist, true);
        }
    }

    /**
     * Cursed Reproduction: when the holder of a First Cursed Book takes damage, the book drops
     * one or two copies of itself, at most once every 200 ticks and up to
     * {@link #MAX_CURSED_BOOKS} held or lying nearby.
     */
    @net.neoforged.bus.api.SubscribeEvent
    public static void onHurt(LivingDamageEvent.Post event) {
        // The listener acts only on players on the server side; the Post event carries the damage
        // that was finally applied.
        if (!(event.getEntity() instanceof Player player) || !(player.level() instanceof ServerLevel level)) {
            return;
        }
        // Hits fully absorbed down to zero damage do not trigger reproduction.
        if (event.getNewDamage() <= 0) {
            return;
        }
        // The main hand takes priority; the off hand is checked only when the main hand does not
        // hold a First Cursed Book.
        ItemStack book = NoblePhantasmHelper.typeOf(player.getMainHandItem()) == NoblePhantasmType.FIRST_CURSED_BOOK
                ? player.getMainHandItem()
                : NoblePhantasmHelper.typeOf(player.getOffhandItem()) == NoblePhantasmType.FIRST_CURSED_BOOK
                ? player.getOffhandItem() : ItemStack.EMPTY;
        if (book.isEmpty()) {
            return;
        }
        long now = level.getGameTime();
        if (player.getPersistentData().getLong(TAG_REPRODUCE_CD) > now) {
            return;
        }
        // The cooldown is set before counting, so a hit while the cap is already reached still
        // restarts the 200-tick wait.
        player.getPersistentData().putLong(TAG_REPRODUCE_CD, now + 200);
        int existing = countCursedBooks(level, player);
        // Example: with one book held and none nearby, existing is 1, so copies is min(2, roll of
        // 1 or 2). With 3 books already present, copies is 0 or less and the loop is skipped.
        int copies = Math.min(MAX_CURSED_BOOKS - existing, 1 + player.getRandom().nextInt(2));
        for (int i = 0; i < copies; i++) {
            double angle = player.getRandom().nextDouble() * Mth.TWO_PI;
            ItemEntity copy = new ItemEntity(level, player.getX() + Math.cos(angle) * 1.5,
                    player.getY() + 1, player.getZ() + Math.sin(angle) * 1.5, book.copy());
            copy.setTarget(player.getUUID()); // only this player can pick the copy up
            // The 10-tick pickup delay keeps the copy from being picked up on the same tick it
            // spawns.
            copy.setPickUpDelay(10);
            copy.setDeltaMovement(Math.cos(angle) * 0.1, 0.25, Math.sin(angle) * 0.1);
            level.addFreshEntity(copy);
        }
        // The sound plays only when at least one copy was spawned.
        if (copies > 0) {
            level.playSound(null, player.blockPosition(), SoundEvents.BOOK_PAGE_TURN, SoundSource.PLAYERS, 1.2F, 0.6F);
        }
    }

    /**
     * This counts occupied slots, not item counts, so a stack of several books counts once; the
     * book being held is included.
     */
    private static int countCursedBooks(ServerLevel level, Player player) {
        int count = 0;
        for (int i = 0; i < player.getInventory().getContainerSize(); i++) {
            if (NoblePhantasmHelper.typeOf(player.getInventory().getItem(i)) == NoblePhantasmType.FIRST_CURSED_BOOK) {
                count++;
            }
        }
        // This counts any dropped First Cursed Book within 16 blocks of the player, not only
        // copies made for this player.
        for (ItemEntity item : level.getEntitiesOfClass(ItemEntity.class, player.getBoundingBox().inflate(16),
                e -> NoblePhantasmHelper.typeOf(e.getItem()) == NoblePhantasmType.FIRST_CURSED_BOOK)) {
            count++;
        }
        return count;
    }
}
