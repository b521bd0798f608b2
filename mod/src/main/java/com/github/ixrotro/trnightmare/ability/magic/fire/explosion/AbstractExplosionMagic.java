/*
 * Base for fire-aspect explosion spells. It fixes the aspect to FIRE and derives each spell's icon
 * path from the id the subclass passes in. It also gives subclasses shared helpers to read the
 * explosion config, build a blast damage source in piercing or plain form, and report a failed
 * cast to the caster.
 */
package com.github.ixrotro.trnightmare.ability.magic.fire.explosion;

import com.github.ixrotro.trnightmare.config.ability.magic.NightmareExplosionMagicConfig;
import com.github.ixrotro.trnightmare.util.damage.NightmareDamageTypes;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.TensuraSkill;
import io.github.manasmods.tensura.ability.magic.aspectual.AspectualMagic;
import io.github.manasmods.tensura.registry.sound.TensuraSoundEvents;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

import org.jetbrains.annotations.Nullable;

public abstract class AbstractExplosionMagic extends AspectualMagic {
    /**
     * Used as the icon file name: an id of "annihilation_bloom" resolves to
     * trnightmare:textures/ability/magic/explosion/annihilation_bloom.png.
     */
    private final String id;

    protected AbstractExplosionMagic(String id) {
        super(AspectualMagic.AspectualType.FIRE);
        this.id = id;
    }

    protected static NightmareExplosionMagicConfig config() {
        return NightmareExplosionMagicConfig.get();
    }

    @Override
    @Nullable
    public ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("trnightmare", "textures/ability/magic/explosion/" + this.id + ".png");
    }

    /**
     * Picks between the two custom blast damage types and hands that type to createSource with the
     * instance, caster and mode. The bloom spell uses the piercing form for its detonation and the
     * plain form for its ground burn.
     */
    public DamageSource blastSource(ManasSkillInstance instance, LivingEntity caster, int mode, boolean piercing) {
        return this.createSource(instance, caster,
                piercing ? NightmareDamageTypes.PIERCING_BLAST : NightmareDamageTypes.BLAST, mode);
    }

    /**
     * The red action-bar text goes only to players and only when a key is given. The cast-fail
     * sound plays at the entity's position in every case.
     */
    protected static void fail(LivingEntity entity, @Nullable String key) {
        if (key != null && entity instanceof Player player) {
            player.displayClientMessage(Component.translatable(key).withStyle(ChatFormatting.RED), true);
        }

        entity.level().playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                TensuraSoundEvents.GENERIC_CAST_FAIL.get(), TensuraSkill.ABILITY_SOUND, 1.0F, 1.0F);
    }
}
