// Stand-in for Tensura's MagicCircle: the circle shown while casting; one per skill instance, found again through the instance tag.
package io.github.manasmods.tensura.entity.magic;

import com.mojang.datafixers.util.Pair;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.entity.TensuraProjectile;
import io.github.manasmods.tensura.entity.variant.MagicCircleVariant;
import io.github.manasmods.tensura.registry.entity.MiscEntityTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import org.jetbrains.annotations.Nullable;

public class MagicCircle extends TensuraProjectile {
    private MagicCircleVariant variant = MagicCircleVariant.MISC;
    private float rotationSpeed;
    private Vec3 offset = Vec3.ZERO;

    public MagicCircle(EntityType<? extends MagicCircle> type, Level level) { super(type, level); }

    public MagicCircleVariant getVariant() { return variant; }

    /** Keeps (or makes) the caster's circle alive for {@code life} more ticks; its id is kept in {@code tag}. */
    public static @Nullable MagicCircle castMagicCircle(float size, int life, MagicCircleVariant variant, LivingEntity caster, CompoundTag tag, float speed, float distance,
                                                        Vec3 offset, ManasSkillInstance instance, int mode, Pair<Double, Double> cost) {
        if (!(caster.level() instanceof ServerLevel level)) return null;
        Entity existing = tag.hasUUID("MagicCircle") ? level.getEntity(tag.getUUID("MagicCircle")) : null;
        MagicCircle circle = existing instanceof MagicCircle c && c.isAlive() ? c : null;
        if (circle == null) {
            circle = MiscEntityTypes.MAGIC_CIRCLE.get().create(level);
            if (circle == null) return null;
            circle.setOwner(caster);
            level.addFreshEntity(circle);
            tag.putUUID("MagicCircle", circle.getUUID());
        }
        circle.variant = variant;
        circle.rotationSpeed = speed;
        circle.offset = offset;
        circle.setSize(size);
        circle.setRange(distance);
        circle.setSkill(instance);
        circle.setMode(mode);
        circle.setApCost(cost.getFirst());
        circle.setMpCost(cost.getSecond());
        circle.setLife(circle.tickCount + life);
        Vec3 pos = caster.getEyePosition().add(caster.getLookAngle().scale(distance)).add(offset);
        circle.setPos(pos.x, pos.y, pos.z);
        return circle;
    }

    public static @Nullable MagicCircle castMagicCircle(float size, int life, MagicCircleVariant variant, LivingEntity caster, CompoundTag tag, float speed, Vec3 offset,
                                                        ManasSkillInstance instance, int mode, Pair<Double, Double> cost) {
        return castMagicCircle(size, life, variant, caster, tag, speed, 0.0F, offset, instance, mode, cost);
    }

    public static @Nullable MagicCircle castMagicCircle(float size, int life, Vec3 offset, MagicCircleVariant variant, LivingEntity caster, CompoundTag tag,
                                                        ManasSkillInstance instance, int mode, Pair<Double, Double> cost) {
        return castMagicCircle(size, life, variant, caster, tag, 1.0F, 0.0F, offset, instance, mode, cost);
    }
}
