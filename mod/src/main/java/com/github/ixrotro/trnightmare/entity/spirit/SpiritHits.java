package com.github.ixrotro.trnightmare.entity.spirit;

import io.github.manasmods.tensura.ability.magic.Element;
import io.github.manasmods.tensura.damage.TensuraDamageSource;
import io.github.manasmods.tensura.damage.TensuraDamageTypes;

import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Shared helpers for the light/dark spirits: essence item checks, Light/Darkness elemental hits on a target,
 * enemy selection around a point, and a deterministic impact scatter pattern.
 */
public final class SpiritHits {
    /**
     * Holy essence is looked up in this mod's namespace; daemon essence is looked up in Tensura's.
     */
    private static final ResourceLocation HOLY_ESSENCE = ResourceLocation.fromNamespaceAndPath("trnightmare", "holy_essence");
    private static final ResourceLocation DAEMON_ESSENCE = ResourceLocation.fromNamespaceAndPath("tensura", "daemon_essence");

    private SpiritHits() {
    }

    public static Item essence(boolean dark) {
        return BuiltInRegistries.ITEM.get(dark ? DAEMON_ESSENCE : HOLY_ESSENCE);
    }

    public static boolean isEssence(ItemStack stack, boolean dark) {
        return stack.is(essence(dark));
    }

    /** Deals a Light (or Darkness) elemental hit, resetting the target's invulnerability so simultaneous targets all register. */
    public static boolean hit(LivingEntity caster, LivingEntity target, boolean dark, float damage) {
        DamageSource source = TensuraDamageTypes.getEntityDamageSource(caster.level(),
                dark ? TensuraDamageTypes.DARKNESS_ELEMENTAL : TensuraDamageTypes.LIGHT_ELEMENTAL, caster);
        // The element is set only when Tensura's source type is returned.
        if (source instanceof TensuraDamageSource tensuraSource)
            tensuraSource.tensura$setElement(dark ? Element.DARKNESS : Element.LIGHT);
        // Must come before hurt, or targets struck again within their hurt cooldown ignore the
        // hit.
        target.invulnerableTime = 0;
        return target.hurt(source, damage);
    }

    /**
     * Whether {@code entity} is a valid victim: never the caster, its owner or an ally; always the current target;
     * otherwise monsters for tame spirits and players for wild ones.
     */
    public static boolean isEnemy(TamableAnimal caster, LivingEntity entity, @Nullable LivingEntity target) {
        // Exclusions come first, so an allied entity or the owner is spared even while it is the
        // current target.
        if (entity == caster || !entity.isAlive() || entity == caster.getOwner()
                || entity.isAlliedTo(caster) || caster.isAlliedTo(entity))
            return false;
        if (entity == target) return true;
        return caster.isTame() ? entity instanceof Enemy : entity instanceof Player;
    }

    public static List<LivingEntity> around(TamableAnimal caster, Vec3 point, double radius, @Nullable LivingEntity target) {
        // The box is a cube of side 2 × radius. The filter then measures to each entity's centre
        // with half its width added; e.g. radius 3, width 0.6 reaches 3.3.
        return caster.level().getEntitiesOfClass(LivingEntity.class, new AABB(point, point).inflate(radius),
                entity -> isEnemy(caster, entity, target)
                        && entity.getBoundingBox().getCenter().distanceTo(point) <= radius + entity.getBbWidth() * 0.5);
    }

    /** Deterministic horizontal offset for a rain shaft: shaft 0 lands at the centre, the others 1.5 to 6 blocks out. */
    public static Vec3 rainOffset(long wave, int shaft) {
        // Seeded only by wave and shaft, so every caller gets the same offset for the same pair.
        RandomSource random = RandomSource.create(wave * 341873128712L + shaft * 132897987541L + 7L);
        double angle = random.nextDouble() * Math.PI * 2.0;
        // Non-centre shafts land 1.5 to 6.0 blocks from the centre, at a random angle.
        double distance = shaft == 0 ? 0.0 : 1.5 + random.nextDouble() * 4.5;
        return new Vec3(Math.cos(angle) * distance, 0.0, Math.sin(angle) * distance);
    }
}
