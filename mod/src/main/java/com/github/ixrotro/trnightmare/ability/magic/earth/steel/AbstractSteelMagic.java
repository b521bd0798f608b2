/*
 * Base class for the steel spells, all of them earth-aspected. Each spell passes an id, which only
 * picks the icon file, and reads its numbers through config(). steelSource is the damage source
 * every cast uses. The chanting path calls chantCircle on each held tick to summon the earth
 * circle, which carries the spell's own magicule cost. fail gives a red action-bar message to
 * players when given a key, and a fail sound to anyone.
 */
package com.github.ixrotro.trnightmare.ability.magic.earth.steel;

import com.github.ixrotro.trnightmare.config.ability.magic.NightmareSteelMagicConfig;
import com.mojang.datafixers.util.Pair;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.TensuraSkill;
import io.github.manasmods.tensura.ability.magic.aspectual.AspectualMagic;
import io.github.manasmods.tensura.damage.TensuraDamageTypes;
import io.github.manasmods.tensura.entity.magic.MagicCircle;
import io.github.manasmods.tensura.entity.variant.MagicCircleVariant;
import io.github.manasmods.tensura.registry.sound.TensuraSoundEvents;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Shared scaffolding for the Steel Magic line: the earth aspectual base plus the steel damage source,
 * circle summoning and a fail path. Each spell takes the icon named after its id.
 */
public abstract class AbstractSteelMagic extends AspectualMagic {
    /**
     * Kept only to build the icon path, so it must match the texture file name exactly.
     */
    private final String id;

    protected AbstractSteelMagic(String id) {
        // Fixing EARTH here means no subclass can choose another aspect.
        super(AspectualType.EARTH);
        this.id = id;
    }

    protected static NightmareSteelMagicConfig config() {
        return NightmareSteelMagicConfig.get();
    }

    // Skill-menu icon.
    @Nullable
    @Override
    public ResourceLocation getSkillIcon() {
        // For example, id "blade_rain" resolves to
        // trnightmare:textures/ability/magic/steel/blade_rain.png.
        return ResourceLocation.fromNamespaceAndPath("trnightmare", "textures/ability/magic/steel/" + id + ".png");
    }

    /** Caster-attributed earth-elemental damage. */
    public DamageSource steelSource(ManasSkillInstance skill, LivingEntity caster, int mode) {
        // The mode is passed through unchanged, so the source is built for the same mode that was
        // cast.
        return this.createSource(skill, caster, TensuraDamageTypes.EARTH_ELEMENTAL, mode);
    }

    /** Shared earth summoning circle, carrying the spell's magicule cost. */
    protected void chantCircle(ManasSkillInstance skill, LivingEntity caster, int mode, float size) {
        // The circle's offset is three quarters of the body height minus the eye height. For a
        // caster 1.8 tall with eyes at 1.62, that is 1.35 - 1.62 = -0.27.
        Vec3 origin = new Vec3(0.0, caster.getBbHeight() * 3.0F / 4.0F - caster.getEyeHeight(), 0.0);
        // The cost comes from the subclass's getMagiculeCost, so each spell's config value reaches
        // the circle without overriding this method.
        MagicCircle.castMagicCircle(size, 25, MagicCircleVariant.EARTH, caster, skill.getOrCreateTag(), 0.5F, origin, skill, mode,
                Pair.of(0.0, this.getMagiculeCost(caster, skill, mode)));
    }

    /** Fail feedback: optional red message plus the cast-fail sound. */
    protected static void fail(LivingEntity caster, @Nullable String translationKey) {
        // Only players get the text, and only when a key is given. The sound below plays for every
        // caster, including non-players.
        if (translationKey != null && caster instanceof Player player) {
            player.displayClientMessage(Component.translatable(translationKey).withStyle(ChatFormatting.RED), true);
        }
        // A null player argument sends the sound to every nearby client, including the caster's.
        caster.level().playSound(null, caster.getX(), caster.getY(), caster.getZ(), TensuraSoundEvents.GENERIC_CAST_FAIL.get(),
                TensuraSkill.ABILITY_SOUND, 1.0F, 1.0F);
    }
}
