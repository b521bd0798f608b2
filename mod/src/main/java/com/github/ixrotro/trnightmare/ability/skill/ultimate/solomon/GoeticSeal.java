/*
 * Places and keeps up one seal per skill instance, stored as a compound under the instance's tag.
 * cast checks the target and the caster's capacity, writes the compound, then applies two pairs of
 * transient attribute modifiers: a flat drain on the caster's maximum pools and a total multiplier
 * cut on the target's, plus temporary ownership of the target. tick reapplies both from the stored
 * compound and releases the seal once the loaded target is dead. release and unseal undo the
 * effects, and release queues the unsealing through KeyOfDemons when the target is not loaded.
 */
package com.github.ixrotro.trnightmare.ability.skill.ultimate.solomon;

import com.github.ixrotro.trnightmare.ability.skill.ultimate.SolomonSkill;
import com.github.ixrotro.trnightmare.config.ability.skill.NightmareUltSkillConfig;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.SkillUtils;
import io.github.manasmods.tensura.race.RaceUtils;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.registry.skill.ResistanceSkills;
import io.github.manasmods.tensura.registry.sound.TensuraSoundEvents;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;
import io.github.manasmods.tensura.util.EnergyHelper;
import io.github.manasmods.tensura.util.ObjectSelectionHelper;
import io.github.manasmods.tensura.util.SubordinateHelper;

import java.util.Objects;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.Holder;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.player.Player;

import org.jetbrains.annotations.Nullable;

/**
 * The goetic seal — works on any spiritual living being.
 *
 * <p>Sealing reduces the target's maximum magicule and aura by a configured
 * fraction and makes the caster its temporary owner. In return the caster
 * pays a toll: the sealed energy is taken from the caster's own maximum
 * magicule and aura, split in proportion to the caster's pools. A seal
 * fails if the toll would meet or exceed the caster's whole pool, or if the
 * target has spiritual attack nullification.
 */
public final class GoeticSeal {
    /** Multiplier modifier on the sealed target's pool attributes. */
    private static final ResourceLocation SEALED =
            ResourceLocation.fromNamespaceAndPath("trnightmare", "goetic_seal");
    /** Additive drain modifier on the caster's own pool attributes. */
    private static final ResourceLocation TOLL =
            ResourceLocation.fromNamespaceAndPath("trnightmare", "goetic_seal_toll");
    /**
     * Key of the compound holding Target, Name, Fraction, Magicule and Aura; this compound is the
     * only record of the seal, and every other method reads it back through seal().
     */
    private static final String TAG_SEAL = "GoeticSeal";

    private GoeticSeal() {}

    /** Targets a spiritual entity and seals it. Shift = release your seal. */
    public static void cast(ManasSkillInstance instance, LivingEntity caster, int mode) {
        // Does nothing on a client level, so tags and modifiers are only changed server-side.
        if (!(caster.level() instanceof ServerLevel)) return;
        // Sneaking turns the cast into a release of the current seal instead of placing a new one.
        if (caster.isShiftKeyDown()) {
            if (hasSeal(instance)) {
                // The name is read before release because release removes the compound, after
                // which sealedName would return an empty string.
                String name = sealedName(instance);
                release(instance, caster);
                message(caster, Component.translatable("trnightmare.solomon.seal.released", name)
                        .withStyle(ChatFormatting.GRAY));
            } else {
                message(caster, Component.translatable("trnightmare.solomon.seal.none")
                        .withStyle(ChatFormatting.GRAY));
            }
            return;
        }
        NightmareUltSkillConfig.Solomon cfg = SolomonSkill.cfg();
        LivingEntity target = ObjectSelectionHelper.getTargetingEntity(
                LivingEntity.class, caster, cfg.sealRange, 0.5, true, true);
        if (target == null || target == caster) {
            message(caster, Component.translatable("tensura.targeting.not_targeted")
                    .withStyle(ChatFormatting.RED));
            return;
        }
        if (!RaceUtils.isSpiritual(target)) {
            message(caster, Component.translatable("trnightmare.solomon.seal.not_spiritual",
                    target.getName()).withStyle(ChatFormatting.RED));
            return;
        }
        // Sealing the entity already sealed is refused; a different target is allowed and replaces
        // the old seal further down.
        if (target.getUUID().equals(sealedTarget(instance))) {
            message(caster, Component.translatable("trnightmare.solomon.seal.already",
                    target.getName()).withStyle(ChatFormatting.RED));
            return;
        }
        // Nullification fails with the fail sound before any energy check, so the attempt costs
        // nothing.
        if (SkillUtils.hasSkill(target, ResistanceSkills.SPIRITUAL_ATTACK_NULLIFICATION.get())) {
            fail(caster);
            message(caster, Component.translatable("trnightmare.solomon.seal.nullified",
                    target.getName()).withStyle(ChatFormatting.RED));
            return;
        }
        // The toll must stay below the caster's pool (counting any current toll as refunded).
        double fraction = Math.max(0.0, Math.min(1.0, cfg.sealEpFraction));
        double sealedMagicule = EnergyHelper.getMaxMagicule(target) * fraction;
        double sealedAura = EnergyHelper.getMaxAura(target) * fraction;
        double toll = sealedMagicule + sealedAura;
        CompoundTag previous = seal(instance);
        // The previous seal's stored toll is added back because the caster's TOLL modifiers still
        // lower the current maxima; this yields the pool the caster will have once the old seal is
        // released. Negative results are clamped to zero.
        double ownMagicule = Math.max(0.0, EnergyHelper.getMaxMagicule(caster)
                + (previous == null ? 0.0 : previous.getDouble("Magicule")));
        double ownAura = Math.max(0.0, EnergyHelper.getMaxAura(caster)
                + (previous == null ? 0.0 : previous.getDouble("Aura")));
        // The comparison is >=, so a toll equal to the whole pool fails: own pools 200 + 100
        // against a toll of 300 fail, while a toll of 299 passes. It also guarantees ownMagicule +
        // ownAura is positive for the division below.
        if (toll >= ownMagicule + ownAura) {
            fail(caster);
            message(caster, Component.translatable("trnightmare.solomon.seal.too_great",
                    target.getName()).withStyle(ChatFormatting.RED));
            return;
        }
        // The energy check comes after every validation; when it returns true the cast ends and
        // any old seal stays in place.
        if (EnergyHelper.isOutOfEnergy(caster, instance, mode)) return;
        // Drop any existing seal before placing the new one.
        release(instance, caster);
        // The toll is split in proportion to the caster's pools: own 300 magicule and 100 aura
        // with a toll of 200 give 150 drained from magicule and 50 from aura.
        double tollMagicule = toll * (ownMagicule / (ownMagicule + ownAura));
        CompoundTag seal = new CompoundTag();
        seal.putUUID("Target", target.getUUID());
        seal.putString("Name", target.getName().getString());
        seal.putDouble("Fraction", fraction);
        seal.putDouble("Magicule", tollMagicule);
        seal.putDouble("Aura", toll - tollMagicule);
        // The compound is stored before the effects are applied, so tick and release see the new
        // seal from now on.
        instance.getOrCreateTag().put(TAG_SEAL, seal);
        instance.markDirty();
        applyToll(caster, seal);
        applySeal(caster, target, seal);
        SubordinateHelper.removeTarget(target);
        // A cooldown is set only when the configured value is positive.
        if (cfg.sealCooldown > 0) instance.setCoolDown(cfg.sealCooldown, mode);
        instance.addMasteryPoint(caster);
        caster.level().playSound(null, target.getX(), target.getY(), target.getZ(),
                TensuraSoundEvents.GENERIC_CAST.get(), SoundSource.PLAYERS, 1.0F, 0.6F);
        message(caster, Component.translatable("trnightmare.solomon.seal.placed", target.getName())
                .withStyle(ChatFormatting.DARK_PURPLE));
    }

    /**
     * Keeps the toll applied and the seal reconciled against the sealed
     * entity's life.
     */
    public static void tick(ManasSkillInstance instance, LivingEntity caster) {
        // Without a stored seal there is nothing to keep up. The toll is applied before the target
        // lookup, so it stays on the caster even while the target is unloaded.
        CompoundTag seal = seal(instance);
        if (seal == null) return;
        applyToll(caster, seal);
        LivingEntity target = KeyOfDemons.findLoaded(caster, seal.getUUID("Target"));
        if (target == null) return; // unloaded: both effects persist
        // A dead target ends the seal through release, which also removes the caster's toll and
        // the compound.
        if (!target.isAlive()) {
            release(instance, caster);
            return;
        }
        applySeal(caster, target, seal); // idempotent
    }

    /** Drops the seal and removes the caster's toll. */
    public static void release(ManasSkillInstance instance, LivingEntity caster) {
        CompoundTag seal = seal(instance);
        if (seal == null) return;
        // The toll is removed whether or not the target is loaded, so the caster always gets the
        // pools back at once.
        removeModifier(caster, TensuraAttributes.MAX_MAGICULE, TOLL);
        removeModifier(caster, TensuraAttributes.MAX_AURA, TOLL);
        UUID targetId = seal.getUUID("Target");
        LivingEntity target = KeyOfDemons.findLoaded(caster, targetId);
        if (target != null) {
            unseal(caster.getUUID(), target);
        } else {
            // Unloaded sealed being: queue its release for later.
            KeyOfDemons.addPending(instance, targetId, null, true);
        }
        // The compound is removed last; after this, hasSeal returns false and sealedTarget returns
        // null.
        instance.getOrCreateTag().remove(TAG_SEAL);
        instance.markDirty();
    }

    /** Strips the seal effects from an entity — shared by release paths. */
    public static void unseal(UUID lord, LivingEntity target) {
        removeModifier(target, TensuraAttributes.MAX_MAGICULE, SEALED);
        removeModifier(target, TensuraAttributes.MAX_AURA, SEALED);
        IExistence existence = TensuraStorages.getExistenceFrom(target);
        // Ownership is cleared only while it still names this lord, so an owner set by anything
        // else is left untouched.
        if (existence != null && Objects.equals(existence.getTemporaryOwner(), lord)) {
            existence.setTemporaryOwner(null);
        }
    }

    /**
     * A compound without a Target UUID counts as no seal, because seal() returns null for it.
     */
    public static boolean hasSeal(ManasSkillInstance instance) {
        return seal(instance) != null;
    }

    public static String sealedName(ManasSkillInstance instance) {
        CompoundTag seal = seal(instance);
        // Returns an empty string when there is no seal.
        return seal == null ? "" : seal.getString("Name");
    }

    @Nullable
    static UUID sealedTarget(ManasSkillInstance instance) {
        CompoundTag seal = seal(instance);
        return seal == null ? null : seal.getUUID("Target");
    }

    @Nullable
    private static CompoundTag seal(ManasSkillInstance instance) {
        CompoundTag tag = instance.getOrCreateTag();
        if (!tag.contains(TAG_SEAL)) return null;
        CompoundTag seal = tag.getCompound(TAG_SEAL);
        // The Target UUID is the test for a valid seal; a compound lacking it is treated as
        // absent.
        return seal.hasUUID("Target") ? seal : null;
    }

    private static void applyToll(LivingEntity caster, CompoundTag seal) {
        // The toll is a negated flat amount: a stored Magicule of 150 becomes a -150 ADD_VALUE
        // modifier on max magicule.
        setModifier(caster, TensuraAttributes.MAX_MAGICULE, TOLL, -seal.getDouble("Magicule"),
                AttributeModifier.Operation.ADD_VALUE);
        setModifier(caster, TensuraAttributes.MAX_AURA, TOLL, -seal.getDouble("Aura"),
                AttributeModifier.Operation.ADD_VALUE);
    }

    private static void applySeal(LivingEntity caster, LivingEntity target, CompoundTag seal) {
        double fraction = seal.getDouble("Fraction");
        // ADD_MULTIPLIED_TOTAL with -fraction scales the final value by 1 - fraction; for example
        // 0.2 leaves 80% of the target's maximum.
        setModifier(target, TensuraAttributes.MAX_MAGICULE, SEALED, -fraction,
                AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
        setModifier(target, TensuraAttributes.MAX_AURA, SEALED, -fraction,
                AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
        IExistence existence = TensuraStorages.getExistenceFrom(target);
        // The owner is written only when it differs, so repeated calls from tick make no change.
        if (existence != null && !Objects.equals(existence.getTemporaryOwner(), caster.getUUID())) {
            existence.setTemporaryOwner(caster.getUUID());
        }
    }

    private static void setModifier(LivingEntity entity, Holder<Attribute> attribute,
                                    ResourceLocation id, double amount, AttributeModifier.Operation operation) {
        AttributeInstance attr = entity.getAttribute(attribute);
        // Entities lacking the attribute are skipped without effect.
        if (attr == null) return;
        AttributeModifier current = attr.getModifier(id);
        // An identical modifier already present is left alone, which makes the per-tick calls from
        // tick cheap and idempotent; the exact double comparison holds because both values come
        // from the same stored compound.
        if (current != null && current.amount() == amount && current.operation() == operation) return;
        attr.addOrUpdateTransientModifier(new AttributeModifier(id, amount, operation));
    }

    private static void removeModifier(LivingEntity entity,
                                       Holder<Attribute> attribute,
                                       ResourceLocation id) {
        AttributeInstance attr = entity.getAttribute(attribute);
        if (attr != null) attr.removeModifier(id);
    }

    private static void fail(LivingEntity caster) {
        caster.level().playSound(null, caster.getX(), caster.getY(), caster.getZ(),
                TensuraSoundEvents.GENERIC_CAST_FAIL.get(), SoundSource.PLAYERS, 1.0F, 1.0F);
    }

    private static void message(LivingEntity caster, Component component) {
        // Feedback goes to the action bar, and only for players; other casters get no message.
        if (caster instanceof Player player) player.displayClientMessage(component, true);
    }
}
