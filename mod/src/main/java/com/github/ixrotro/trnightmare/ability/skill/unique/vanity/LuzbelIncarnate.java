package com.github.ixrotro.trnightmare.ability.skill.unique.vanity;

import com.github.ixrotro.trnightmare.config.ability.skill.VanityConfig;
import com.github.ixrotro.trnightmare.entity.vanity.EgoIncarnateEntity;
import com.github.ixrotro.trnightmare.feature.ego.personalities.sins.VanityEgo;
import com.github.ixrotro.trnightmare.registry.entity.NightmareEntityTypes;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.TensuraSkill;
import io.github.manasmods.tensura.damage.TensuraDamageTypes;
import io.github.manasmods.tensura.registry.sound.TensuraSoundEvents;
import io.github.manasmods.tensura.util.EnergyHelper;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Luzbel mode 5, the Ego Incarnate: the Vanity ego steps out as a doppelganger of its host
 * ({@link EgoIncarnateEntity}) for {@code incarnateDurationSeconds}. It follows the host and
 * every {@code incarnateCastTicks} fires a volley of light at a target in
 * {@code incarnateRange}, at {@code incarnatePowerScale} of the host's power. One incarnate per
 * host; pressing again dismisses it.
 */
public final class LuzbelIncarnate {
    private LuzbelIncarnate() {}

    private static final int MODE = 5;
    /** Base damage of one volley before the power scale and the host's EP bonus. */
    private static final float BASE_VOLLEY = 40.0F;
    private static final Map<UUID, UUID> ACTIVE = new ConcurrentHashMap<>();

    private static VanityConfig.LuzbelSettings cfg() {
        return VanityConfig.get().luzbel;
    }

    /** Whether {@code owner} currently has a living incarnate. */
    public static boolean holds(LivingEntity owner) {
        return owner != null && ACTIVE.containsKey(owner.getUUID());
    }

    public static void press(AbstractVanitySkill skill, ManasSkillInstance instance, LivingEntity user) {
        if (!(user.level() instanceof ServerLevel level)) return;
        UUID current = ACTIVE.remove(user.getUUID());
        if (current != null) {
            // Pressing again dismisses the incarnate.
            if (level.getEntity(current) instanceof EgoIncarnateEntity incarnate) incarnate.discard();
            return;
        }
        if (instance.onCoolDown(MODE) && !instance.canIgnoreCoolDown(user, MODE)) {
            user.sendSystemMessage(Component.translatable("trnightmare.vanity.luzbel.incarnate.cooldown",
                    instance.getCoolDown(MODE)).withStyle(ChatFormatting.RED));
            return;
        }
        if (EnergyHelper.isOutOfEnergy(user, 0.0, VanityLuzbel.modeCost(MODE))) return;

        VanityConfig.LuzbelSettings cfg = cfg();
        EgoIncarnateEntity incarnate = NightmareEntityTypes.EGO_INCARNATE.get().create(level);
        if (incarnate == null) return;
        Vec3 at = user.position().add(user.getLookAngle().multiply(1, 0, 1).normalize().scale(-1.5));
        incarnate.moveTo(at.x, user.getY(), at.z, user.getYRot(), 0.0F);
        incarnate.bind(user, Math.max(1, cfg.incarnateDurationSeconds) * 20);
        level.addFreshEntity(incarnate);
        ACTIVE.put(user.getUUID(), incarnate.getUUID());

        instance.setCoolDown(Math.max(0, cfg.incarnateCooldownSeconds), MODE);
        instance.markDirty();
        level.sendParticles(ParticleTypes.END_ROD, at.x, user.getY() + 1, at.z, 40, 0.4, 0.9, 0.4, 0.05);
        level.playSound(null, user.getX(), user.getY(), user.getZ(), TensuraSoundEvents.GENERIC_CAST.get(), TensuraSkill.ABILITY_SOUND, 1.2F, 1.3F);
        VanityEgo.say(user, "incarnate");
    }

    /** The incarnate's cast: a bolt of light from it to {@code target}. */
    public static void volley(EgoIncarnateEntity incarnate, LivingEntity owner, LivingEntity target) {
        if (!(incarnate.level() instanceof ServerLevel level)) return;
        if (target == owner || target.isAlliedTo(owner)) return;
        double scale = Math.max(0.0, cfg().incarnatePowerScale);
        // The host's strength carries over: +1 damage per 10,000 max EP.
        float power = (float) ((BASE_VOLLEY + EnergyHelper.getMaxEP(owner) / 10_000.0) * scale);
        DamageSource source = level.damageSources().indirectMagic(incarnate, owner);
        target.invulnerableTime = 0;
        target.hurt(source, power);
        Vec3 from = incarnate.getEyePosition();
        Vec3 to = target.getEyePosition();
        Vec3 step = to.subtract(from).scale(1.0 / 16);
        Vec3 p = from;
        for (int i = 0; i <= 16; i++, p = p.add(step)) {
            level.sendParticles(ParticleTypes.END_ROD, p.x, p.y, p.z, 1, 0.02, 0.02, 0.02, 0.0);
        }
    }

    /** Unregisters an incarnate that left the world. */
    public static void forget(EgoIncarnateEntity incarnate) {
        ACTIVE.values().removeIf(incarnate.getUUID()::equals);
    }
}
