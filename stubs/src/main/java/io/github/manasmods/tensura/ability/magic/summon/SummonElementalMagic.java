// Stand-in for Tensura's SummonElementalMagic: summons an elemental spirit of one level.
package io.github.manasmods.tensura.ability.magic.summon;

import io.github.manasmods.tensura.ability.magic.Magic;
import io.github.manasmods.tensura.ability.magic.spiritual.SpiritualMagic;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;
import io.github.manasmods.tensura.util.EnergyHelper;
import com.mojang.datafixers.util.Pair;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.TamableAnimal;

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

    /** A mastered spell casts in its mastery cast time. */
    @Override public int getCastingTime(ManasSkillInstance instance, LivingEntity entity) { return instance.isMastered(entity) ? getMasteryCastTime() : getDefaultCastTime(); }

    /** Released after its cast time, unless summoning is disabled or the caster lacks the cost: the spirit appears at the caster,
     *  tamed to it, summoned by it for the spirit's duration in seconds, and the spell cools down. */
    @Override public void onRelease(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int keyNumber, int mode) {
        if (heldTicks < getCastingTime(instance, entity) || !(entity.level() instanceof ServerLevel level)) return;
        if (isSummoningDisabled(instance, entity, mode) || isOutOfEnergy(entity, instance, mode, 1.0)) return;
        TamableAnimal spirit = getSummonedType(instance, entity, mode).create(level);
        if (spirit == null) return;
        spirit.moveTo(entity.getX(), entity.getY(), entity.getZ(), entity.getYRot(), 0);
        spirit.setTame(true, true);
        spirit.setOwnerUUID(entity.getUUID());
        IExistence existence = TensuraStorages.getExistenceFrom(spirit);
        existence.setSummonedSecond(getSpiritDuration());
        existence.setSummoner(entity.getUUID());
        existence.setSummonedAbility(this, mode);
        existence.markDirty();
        level.addFreshEntity(spirit);
        instance.setCoolDown(getSuccessCooldown(instance, entity), mode);
    }

    /** Once a second a spirit this magic summoned counts down its time and its summoner pays the upkeep; it leaves when its time
     *  runs out, or its summoner is gone or can't pay. */
    public static void tickSummoned(Entity entity) {
        if (!(entity instanceof LivingEntity living) || living.level().isClientSide() || living.tickCount % 20 != 0) return;
        IExistence existence = TensuraStorages.getExistenceFrom(living);
        if (existence.getSummonedSecond() <= 0 || existence.getSummonedAbility() == null
                || !(existence.getSummonedAbility().getSkill() instanceof SummonElementalMagic magic)) return;
        Pair<Double, Double> cost = magic.getSummonedCostPerSecond();
        existence.setSummonedSecond(existence.getSummonedSecond() - 1);
        existence.markDirty();
        Entity summoner = existence.getSummoner() == null ? null : living.level().getEntity(existence.getSummoner());
        if (existence.getSummonedSecond() <= 0 || !(summoner instanceof LivingEntity owner) || !owner.isAlive()
                || EnergyHelper.isOutOfEnergy(owner, cost.getFirst(), cost.getSecond())) living.discard();
    }
}
