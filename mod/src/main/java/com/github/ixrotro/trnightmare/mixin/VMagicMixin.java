/*
 * Extends Magic with three hooks that share the Processor skill's tag. isCastingBlocked counts the
 * caster's casting modifiers against a thread limit and removes the excess. getCastingTime returns
 * 1 for the Merlin case or for the spell named under the tag's Memorized key, and onRelease
 * toggles that key. Memorization applies only when the tag's Allocated value is above 1, and that
 * same condition cuts the thread limit to 1. The Processor config is cached in a static field
 * after its first read, while the ultimate config is fetched on every call.
 */
package com.github.ixrotro.trnightmare.mixin;

import com.github.ixrotro.trnightmare.ability.skill.ultimate.MerlinSkill;
import com.github.ixrotro.trnightmare.config.ability.skill.NightmareUltSkillConfig;
import com.github.ixrotro.trnightmare.config.ability.skill.NightmareUniqueSkillConfig;
import com.github.ixrotro.trnightmare.registry.UltimateSkills;
import com.github.ixrotro.trnightmare.registry.UniqueSkills;
import com.llamalad7.mixinextras.injector.ModifyReturnValue;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.SkillUtils;
import io.github.manasmods.tensura.ability.TensuraSkill;
import io.github.manasmods.tensura.ability.magic.Magic;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Extends TensuraSkill so that the onRelease override and the shadowed getCastingTime compile
 * against Magic's superclass.
 */
@Mixin(value = Magic.class, priority = 917, remap = false)
public abstract class VMagicMixin extends TensuraSkill {
    /**
     * Modifications to {@link Magic}:
     *
     * <ol>
     *   <li><b>Casting block</b>: counts {@code tensura:*_casting} movement speed modifiers on the
     *       caster and gates them against the Processor thread count, or against the Grimoire and
     *       Necronomicon multi-casting values.</li>
     *   <li><b>Instant cast</b>: Merlin bypass, and the spell memorized by Processor.</li>
     *   <li><b>Release</b>: Processor memorizes the released spell.</li>
     * </ol>
     */

    private static NightmareUltSkillConfig ultConfig() {
        return ConfigRegistry.getConfig(NightmareUltSkillConfig.class);
    }

    // Processor settings, read lazily from NightmareUniqueSkillConfig.
    private static NightmareUniqueSkillConfig.Processor cfg;
    /**
     * Reads the config only while cfg is null; after the first read, the same Processor section is
     * returned for the life of the class.
     */
    private static NightmareUniqueSkillConfig.Processor getCfg() {
        if (cfg == null) {
            var full = ConfigRegistry.getConfig(NightmareUniqueSkillConfig.class);
            cfg = full.Processor;
        }
        return cfg;
    }

    @ModifyReturnValue(
            method = "isCastingBlocked(Lio/github/manasmods/manascore/skill/api/ManasSkillInstance;Lnet/minecraft/world/entity/LivingEntity;)Z",
            at = @At("RETURN")
    )
    private static boolean virtuoso$isCastingBlocked(boolean original, ManasSkillInstance instance, LivingEntity entity) {
        // Merlin: bypass casting block entirely.
        if (MerlinSkill.shouldBypassCastingBlock(entity)) return false;

        AttributeInstance attributeInstance = entity.getAttribute(Attributes.MOVEMENT_SPEED);
        int casts = 0;
        if (attributeInstance == null) return original; // no movement speed attribute: keep the original result

        if (SkillUtils.hasSkill(entity, UniqueSkills.PROCESSOR.get())) {
            int threads = SkillUtils.isSkillMastered(entity, UniqueSkills.PROCESSOR.get())
                    ? getCfg().masteryThreads
                    : getCfg().defaultThreads;
            CompoundTag tag = SkillAPI.getSkillsFrom(entity).getSkill(UniqueSkills.PROCESSOR.get()).get().getOrCreateTag();
            // An Allocated value above 1 puts Processor in memorization mode, which allows only
            // one casting modifier at a time.
            boolean allocated = tag.getInt("Allocated") > 1;
            if (allocated) threads = 1;
            // Counting continues past removed modifiers, so the return value still reports the
            // overflow. Example with 2 threads and four casting modifiers: the third and fourth
            // are removed, each sends the message, casts ends at 4 and the method returns true.
            for (AttributeModifier att : attributeInstance.getModifiers()) {
                ResourceLocation loc = att.id();
                boolean casting = loc.getNamespace().equals("tensura") && loc.getPath().endsWith("_casting");
                if (casting) casts++;
                if (casting && casts > threads) {
                    if (entity instanceof Player player) {
                        player.displayClientMessage(Component.translatable("trnightmare.processor.too_many"), false);
                    }
                    attributeInstance.removeModifier(loc);
                }
            }
            return casts > threads;
        } else if (UltimateSkills.GRIMOIRE.get().isInSlot(entity) || UltimateSkills.NECRONOMICON.get().isInSlot(entity)) {
            // Grimoire and Necronomicon each add their multi-casting slots.
            int threads = 0;
            // The two limits add up: with both in a slot and values of 2 and 3, up to 5 casting
            // modifiers pass.
            if (UltimateSkills.GRIMOIRE.get().isInSlot(entity)) threads = threads + ultConfig().Grimoire.grimoireMultiCasting;
            if (UltimateSkills.NECRONOMICON.get().isInSlot(entity)) threads = threads + ultConfig().Necronomicon.necroMultiCasting;
            for (AttributeModifier att : attributeInstance.getModifiers()) {
                ResourceLocation loc = att.id();
                boolean casting = loc.getNamespace().equals("tensura") && loc.getPath().endsWith("_casting");
                if (casting) casts++;
                if (casting && casts > threads) {
                    if (entity instanceof Player player) {
                        player.displayClientMessage(Component.translatable("trnightmare.processor.too_many"), false);
                    }
                    attributeInstance.removeModifier(loc);
                }
            }
            return casts > threads;
        }
        // An entity with none of Processor, Grimoire or Necronomicon keeps Magic's own result.
        return original;
    }

    @ModifyReturnValue(
            method = "getCastingTime(Lio/github/manasmods/manascore/skill/api/ManasSkillInstance;Lnet/minecraft/world/entity/LivingEntity;IZ)I",
            at = @At("RETURN")
    )
    private static int vInstantCast(int original, ManasSkillInstance instance, LivingEntity entity, int time, boolean chantAnnulment) {
        // 1 is the shortest casting time this hook gives; it never returns 0.
        if (MerlinSkill.shouldInstantCastMagic(entity)) return 1;
        if (SkillUtils.hasSkill(entity, UniqueSkills.PROCESSOR.get())) {
            CompoundTag tag = SkillAPI.getSkillsFrom(entity).getSkill(UniqueSkills.PROCESSOR.get())
                    .get().getOrCreateTag();
            // A ResourceLocation's string always contains a colon, so the value none written by a
            // second release never matches a spell and turns instant casting off.
            if (tag.getInt("Allocated") > 1
                    && tag.getString("Memorized").equals(instance.getSkill().getRegistryName().toString())) {
                return 1;
            }
        }
        return original;
    }

    @Shadow
    public abstract int getCastingTime(ManasSkillInstance instance, LivingEntity sender);

    @Override
    public void onRelease(ManasSkillInstance instance, LivingEntity owner, int ticksInUse, int keyNumber, int mode) {
        // A release counts as a finished cast only after the full two-argument casting time; an
        // earlier release leaves the Processor tag unchanged.
        if (ticksInUse >= getCastingTime(instance, owner)) {
            // The tag update runs on the calling thread.
            runnableRAM(instance, owner);
        }
    }
    /**
     * Toggles memorization: releasing a spell that isn't memorized stores its registry name, and
     * releasing the memorized spell again resets the key to none. Both writes are followed by
     * markDirty on the Processor instance, and nothing changes while Allocated is 1 or less.
     */
    private void runnableRAM(ManasSkillInstance instance, LivingEntity owner) {
        if (SkillUtils.hasSkill(owner, UniqueSkills.PROCESSOR.get())) {
            CompoundTag tag = SkillAPI.getSkillsFrom(owner).getSkill(UniqueSkills.PROCESSOR.get())
                    .get().getOrCreateTag();
            if (tag.getInt("Allocated") > 1) {
                if (!tag.getString("Memorized").equals(instance.getSkill().getRegistryName().toString())) {
                    tag.putString("Memorized", instance.getSkill().getRegistryName().toString());
                } else {
                    tag.putString("Memorized", "none");
                }
                SkillAPI.getSkillsFrom(owner).getSkill(UniqueSkills.PROCESSOR.get())
                        .get().markDirty();
            }
        }
    }
}
