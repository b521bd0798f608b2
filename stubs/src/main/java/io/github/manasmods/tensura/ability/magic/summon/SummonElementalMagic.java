// Stand-in for Tensura's SummonElementalMagic: summons an elemental spirit of one level.
package io.github.manasmods.tensura.ability.magic.summon;

import io.github.manasmods.tensura.ability.magic.Magic;
import io.github.manasmods.tensura.ability.magic.spiritual.SpiritualMagic;

public class SummonElementalMagic extends Magic {
    public SummonElementalMagic(SpiritualMagic.SpiritLevel summonLevel) { super(MagicType.SUMMONING); }
    public SummonElementalMagic() { this(SpiritualMagic.SpiritLevel.LESSER); }


    public boolean isSummoningDisabled(io.github.manasmods.manascore.skill.api.ManasSkillInstance instance, net.minecraft.world.entity.LivingEntity entity, int mode) { return false; }
    public net.minecraft.world.entity.EntityType<? extends net.minecraft.world.entity.TamableAnimal> getSummonedType(io.github.manasmods.manascore.skill.api.ManasSkillInstance instance, net.minecraft.world.entity.LivingEntity entity, int mode) { return null; }
    public int getMasteryCastTime() { return getDefaultCastTime() / 2; }
    /** The (aura, magicule) paid each second a spirit stays summoned. */
    public com.mojang.datafixers.util.Pair<Double, Double> getSummonedCostPerSecond() { return com.mojang.datafixers.util.Pair.of(0.0, 0.0); }
    public int getSuccessCooldown(io.github.manasmods.manascore.skill.api.ManasSkillInstance instance, net.minecraft.world.entity.LivingEntity entity) { return 20; }
    protected int getSpiritDuration() { return 1200; }
    protected io.github.manasmods.tensura.entity.variant.MagicCircleVariant getSummoningCircle(io.github.manasmods.manascore.skill.api.ManasSkillInstance instance, int mode) { return io.github.manasmods.tensura.entity.variant.MagicCircleVariant.MISC; }
    public net.minecraft.core.particles.ParticleOptions getSummoningParticle(io.github.manasmods.manascore.skill.api.ManasSkillInstance instance, int mode) { return net.minecraft.core.particles.ParticleTypes.ENCHANT; }
    public net.minecraft.sounds.SoundEvent getSummoningSound(io.github.manasmods.manascore.skill.api.ManasSkillInstance instance, int mode) { return io.github.manasmods.tensura.registry.sound.TensuraSoundEvents.GENERIC_CAST.get(); }
}
