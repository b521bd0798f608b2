/*
 * Decides when flame visuals should show as white and swaps fire particles and flame textures to
 * white versions. An entity qualifies if it has one of three white-flame effects or has paradox
 * active; for projectiles the check goes to their owner. The texture table maps each listed source
 * texture path to a white texture under this mod's namespace. It is built once at class load and
 * is read-only afterwards. The particle overloads all reach the double version, which remaps the
 * particle before passing it to the shared particle helper.
 */
package com.github.ixrotro.trnightmare.ability.flame;

import com.github.ixrotro.trnightmare.registry.NightmareMobEffects;
import com.github.ixrotro.trnightmare.registry.main.NightmareParticles;

import io.github.manasmods.tensura.particle.TensuraParticleHelper;
import io.github.manasmods.tensura.registry.particle.TensuraParticleTypes;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;

public final class WhiteFlameVisualHelper {
    private WhiteFlameVisualHelper() {
    }

    /**
     * Null returns false. Otherwise any one of the three effects is enough.
     */
    public static boolean shouldUseWhiteFlameVisuals(LivingEntity entity) {
        if (entity == null) {
            return false;
        } else if (entity.hasEffect(NightmareMobEffects.FREEZING_BURN)) {
            return true;
        } else if (entity.hasEffect(NightmareMobEffects.WHITE_FLAME)) {
            return true;
        } else {
            return entity.hasEffect(NightmareMobEffects.WHITE_FLAME_CASTER);
        }
    }

    public static boolean isWhiteFlameCaster(Entity entity) {
        // A projectile is judged by its owner; an owner that is null or not living fails the
        // check.
        Entity caster = entity instanceof Projectile projectile ? projectile.getOwner() : entity;
        return caster instanceof LivingEntity living && (shouldUseWhiteFlameVisuals(living) || ParadoxFlameHelper.isParadoxActive(living));
    }

    public static boolean isTensuraFireParticle(ParticleOptions particle) {
        return particle == TensuraParticleTypes.BLACK_FIRE.get() || particle == TensuraParticleTypes.RED_FIRE.get() || particle == TensuraParticleTypes.PLASMA_FIRE.get();
    }

    /**
     * Covers the three Tensura fires plus the vanilla flame, small flame and soul fire flame.
     */
    public static boolean isFireParticle(ParticleOptions particle) {
        return isTensuraFireParticle(particle) || particle == ParticleTypes.FLAME || particle == ParticleTypes.SMALL_FLAME || particle == ParticleTypes.SOUL_FIRE_FLAME;
    }

    private static Map<ResourceLocation, ResourceLocation> buildWhiteTextures() {
        Map<ResourceLocation, ResourceLocation> map = new HashMap();
        // Each path keeps its structure under a textures/white_flame/ prefix in this mod's
        // namespace.
        List<String> flameTextures = List.of("entity/projectiles/magic_ball/fire.png", "entity/projectiles/magic_ball/black_fire.png", "entity/projectiles/magic_ball/plasma_fire.png", "entity/projectiles/magic_sphere/flame_sphere.png", "entity/projectiles/magic_sphere/black_flame_sphere.png", "entity/projectiles/lance/fire_lance.png", "entity/misc/flare_circle.png", "entity/misc/fire_jail.png", "entity/misc/magic_circle/flame.png");

        for(String path : flameTextures) {
            map.put(ResourceLocation.fromNamespaceAndPath("tensura", "textures/" + path), ResourceLocation.fromNamespaceAndPath("trnightmare", "textures/white_flame/" + path));
        }

        // Hell flare textures instead keep their folder and gain a white_ prefix on the file name.
        for(String name : List.of("hellfire", "hell_flare", "hell_flare_limited")) {
            map.put(ResourceLocation.fromNamespaceAndPath("tensura", "textures/entity/field/hell_flare/" + name + ".png"), ResourceLocation.fromNamespaceAndPath("trnightmare", "textures/entity/field/hell_flare/white_" + name + ".png"));
        }

        // The immutable copy keeps the shared table from being changed after class load.
        return Map.copyOf(map);
    }

    /**
     * Declared after its builder method; the static initializer runs it once when the class loads.
     */
    private static final Map<ResourceLocation, ResourceLocation> WHITE_TEXTURES = buildWhiteTextures();

    /**
     * The original is returned both for textures not in the table and for entities that do not
     * qualify.
     */
    public static ResourceLocation remapFlameTexture(Entity entity, ResourceLocation original) {
        ResourceLocation white = WHITE_TEXTURES.get(original);
        return white != null && isWhiteFlameCaster(entity) ? white : original;
    }

    /**
     * Every fire particle in isFireParticle is remapped, not only black fire. The context needs a
     * white-flame effect or active paradox; a null context keeps the original.
     */
    public static ParticleOptions remapBlackFireParticle(LivingEntity context, ParticleOptions original) {
        if (!isFireParticle(original)) {
            return original;
        } else if (context != null && shouldUseWhiteFlameVisuals(context)) {
            return (ParticleOptions)NightmareParticles.WHITE_FIRE.get();
        } else {
            return context != null && ParadoxFlameHelper.isParadoxActive(context) ? (ParticleOptions)NightmareParticles.WHITE_FIRE.get() : original;
        }
    }

    public static void addServerParticlesAroundSelf(Entity entity, ParticleOptions particle) {
        // The literal 1.0 is a double, so this calls the double overload directly.
        addServerParticlesAroundSelf(entity, particle, 1.0);
    }

    public static void addServerParticlesAroundSelf(Entity entity, ParticleOptions particle, float randomScale) {
        addServerParticlesAroundSelf(entity, particle, (double)randomScale);
    }

    public static void addServerParticlesAroundSelf(Entity entity, ParticleOptions particle, double randomScale) {
        // Non-living entities skip remapping and emit the particle unchanged.
        if (entity instanceof LivingEntity living) {
            particle = remapBlackFireParticle(living, particle);
        }

        TensuraParticleHelper.addServerParticlesAroundSelf(entity, particle, randomScale);
    }
}
