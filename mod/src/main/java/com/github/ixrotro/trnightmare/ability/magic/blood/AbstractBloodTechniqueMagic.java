/*
 * Gives blood technique spells a common base: an icon path, a dark red name, a blood-ray damage
 * source and failure feedback, with settings read from NightmareBloodTechniqueConfig. Unlike the
 * blood rite base, it defines no hold or release flow and leaves onHeld and onRelease to Magic or
 * to subclasses.
 */
package com.github.ixrotro.trnightmare.ability.magic.blood;

import com.github.ixrotro.trnightmare.config.ability.magic.NightmareBloodTechniqueConfig;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.TensuraSkill;
import io.github.manasmods.tensura.ability.magic.Magic;
import io.github.manasmods.tensura.damage.TensuraDamageTypes;
import io.github.manasmods.tensura.registry.sound.TensuraSoundEvents;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

import org.jetbrains.annotations.Nullable;

public abstract class AbstractBloodTechniqueMagic extends Magic {
    private final String id;

    protected AbstractBloodTechniqueMagic(String id) {
        super(MagicType.MISC);
        this.id = id;
    }

    protected static NightmareBloodTechniqueConfig config() {
        return NightmareBloodTechniqueConfig.get();
    }

    @Nullable
    @Override
    public MutableComponent getColoredName() {
        // Returns null when the base name is null; otherwise returns the name styled dark red.
        MutableComponent name = super.getName();
        return name == null ? null : name.withStyle(ChatFormatting.DARK_RED);
    }

    @Nullable
    @Override
    public ResourceLocation getSkillIcon() {
        // Built from id, giving trnightmare:textures/ability/magic/blood/<id>.png.
        return ResourceLocation.fromNamespaceAndPath("trnightmare", "textures/ability/magic/blood/" + id + ".png");
    }

    public DamageSource bloodSource(ManasSkillInstance instance, LivingEntity caster, int mode) {
        // Uses the BLOOD_RAY damage type through createSource.
        return createSource(instance, caster, TensuraDamageTypes.BLOOD_RAY, mode);
    }

    /**
     * The message needs both a player caster and a non-null translation key; the fail sound plays
     * for every caster.
     */
    protected static void fail(LivingEntity caster, @Nullable String reason) {
        if (reason != null && caster instanceof Player player) {
            player.displayClientMessage(Component.translatable(reason).withStyle(ChatFormatting.DARK_RED), true);
        }
        caster.level().playSound(null, caster.getX(), caster.getY(), caster.getZ(), TensuraSoundEvents.GENERIC_CAST_FAIL.get(), TensuraSkill.ABILITY_SOUND, 1.0F, 1.0F);
    }
}
