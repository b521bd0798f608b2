/*
 * Keeps an in-memory set of holder UUIDs whose Pacifism domain is open, and reacts to every
 * server-side death at the lowest priority. Each death first runs pursuit for the victim's owner.
 * Then, if any domain is open, it walks the set for a loaded, still-toggled holder in the same
 * level whose box contains the victim, and applies steal to the killer. openDomain and closeDomain
 * are the only writers of the set. Because onDeath rechecks the toggle itself, an entry left in
 * the set for a holder whose skill is off has no effect.
 */
package com.github.ixrotro.trnightmare.ability.skill.unique;

import com.github.ixrotro.trnightmare.config.ability.skill.PacifismConfig;
import com.github.ixrotro.trnightmare.registry.NightmareMobEffects;
import com.github.ixrotro.trnightmare.registry.UniqueSkills;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;
import io.github.manasmods.tensura.util.SubordinateHelper;

import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.core.Holder;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;

import org.jetbrains.annotations.Nullable;

/**
 * Domain Pacifism runtime.
 *
 * While a holder has Pacifism toggled, a kill of a living thing inside the holder's
 * domain adds one Stolen Time stack ({@code trnightmare:stolen_time}) to the killer.
 * <ul>
 *   <li>Below {@code maxStacks}: stolen_time is applied one stack higher, warning the attacker.</li>
 *   <li>At {@code maxStacks}: the attacker is killed.</li>
 *   <li>A subordinate dying with a living owner who has Pacifism in slot 0 = pursuit:
 *       the owner is healed by a share of the subordinate's max health and refilled by a
 *       share of its max magicule and aura (+mastery).</li>
 * </ul>
 * Open domains are tracked in memory only; nothing is persisted.
 */
@EventBusSubscriber(modid = "trnightmare")
public final class PacifismHelper {
    /**
     * A concurrent key set, whose iteration tolerates adds and removes made during onDeath's loop;
     * adding the same id twice keeps one entry.
     */
    private static final Set<UUID> DOMAINS = ConcurrentHashMap.newKeySet();

    private PacifismHelper() {}

    /** Marks {@code holder}'s domain open. */
    public static void openDomain(LivingEntity holder) {
        // Only server-side holders are added. closeDomain removes on either side, which does
        // nothing when the id is absent.
        if (!holder.level().isClientSide()) DOMAINS.add(holder.getUUID());
    }

    /** Marks {@code holder}'s domain closed. */
    public static void closeDomain(LivingEntity holder) {
        DOMAINS.remove(holder.getUUID());
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onDeath(LivingDeathEvent event) {
        // Skips deaths cancelled by earlier listeners; the LOWEST priority lets every other
        // listener cancel first.
        if (event.isCanceled() || !(event.getEntity().level() instanceof ServerLevel level)) return;
        LivingEntity victim = event.getEntity();
        // Pursuit runs before the domain checks, so it happens even with no open domain and no
        // living killer.
        pursuit(victim);

        if (DOMAINS.isEmpty()) return;
        // The killer is the damage source's causing entity, so the shooter of a projectile counts.
        if (!(event.getSource().getEntity() instanceof LivingEntity killer)) return;
        if (killer == victim || !killer.isAlive()) return;
        PacifismConfig cfg = PacifismConfig.get();
        // Spectators are always spared; creative players are spared only when sparesCreative is
        // set.
        if (killer instanceof Player killerPlayer
                && (killerPlayer.isSpectator()
                || (killerPlayer.getAbilities().instabuild && cfg.sparesCreative))) {
            return;
        }
        for (UUID id : DOMAINS) {
            LivingEntity holder = findLiving(level.getServer(), id);
            if (holder == null || holder.level() != level) continue;
            if (!domainActive(holder)) continue;
            // The victim's position decides, not the killer's, so a killer standing outside the
            // box still gets a stack.
            if (!domainBox(holder, cfg).contains(victim.position())) continue;
            if (killer == holder && !cfg.affectsUser) continue;
            steal(level, holder, killer, cfg);
            // One stack per kill: the first matching domain wins even when several overlap.
            return;
        }
    }

    /** Adds one Stolen Time stack to {@code killer}, or kills them at the cap. */
    private static void steal(ServerLevel level, LivingEntity holder, LivingEntity killer,
                              PacifismConfig cfg) {
        Holder<MobEffect> stolen = NightmareMobEffects.STOLEN_TIME;
        MobEffectInstance current = killer.getEffect(stolen);
        // Amplifier 0 means one stack, so an existing effect with amplifier a gives a+2 as the new
        // count, and no effect gives 1. Example with maxStacks 3: the first kill adds amplifier 0,
        // the second amplifier 1, and the third reaches 3 and kills. A cap below 1 is treated as
        // 1, which makes the first kill lethal.
        int stacks = current == null ? 1 : current.getAmplifier() + 2;
        int max = Math.max(1, cfg.maxStacks);
        level.playSound(null, killer.getX(), killer.getY(), killer.getZ(),
                SoundEvents.BELL_RESONATE, SoundSource.PLAYERS, 1.5F, 0.5F);
        if (stacks >= max) {
            killer.removeEffect(stolen);
            killer.hurt(level.damageSources().genericKill(), Float.MAX_VALUE);
            if (killer instanceof Player player) {
                player.displayClientMessage(Component.translatable("trnightmare.pacifism.doom",
                        holder.getDisplayName()).withStyle(ChatFormatting.DARK_PURPLE), false);
            }
            return;
        }
        // The duration is at least 20 ticks, and the holder is passed as the source of the effect.
        killer.addEffect(new MobEffectInstance(stolen, Math.max(20, cfg.stackTicks),
                stacks - 1, false, true, true), holder);
        if (killer instanceof Player player) {
            player.displayClientMessage(Component.translatable("trnightmare.pacifism.stolen",
                    holder.getDisplayName(), stacks, max).withStyle(ChatFormatting.LIGHT_PURPLE), true);
        }
    }

    /** A dying subordinate refills its still-living owner. */
    private static void pursuit(LivingEntity victim) {
        LivingEntity owner = SubordinateHelper.getSubordinateOwner(victim);
        // Ends unless the victim has a living owner other than itself.
        if (owner == null || owner == victim || !owner.isAlive()) return;
        Optional<ManasSkillInstance> found = SkillAPI.getSkillsFrom(owner)
                .getSkill(UniqueSkills.PACIFISM.get());
        // Requires the owner to hold Pacifism with a mastery of zero or more, set in slot 0.
        if (found.isEmpty() || found.get().getMastery() < 0) return;
        if (!(found.get().getSkill() instanceof PacifismSkill skill)
                || !skill.isInSlot(owner, found.get(), 0)) return;
        PacifismConfig cfg = PacifismConfig.get();
        owner.heal((float) (victim.getMaxHealth() * cfg.pursuitHealth));
        IExistence mine = TensuraStorages.getExistenceFrom(owner);
        double mp = maxOf(victim, TensuraAttributes.MAX_MAGICULE) * cfg.pursuitEnergy;
        double ap = maxOf(victim, TensuraAttributes.MAX_AURA) * cfg.pursuitEnergy;
        // Magicule and aura each rise by pursuitEnergy times the victim's maximum, capped at the
        // owner's own maximum. Example: a pursuitEnergy of 0.1 and a victim maximum of 5000 add
        // 500.
        mine.setMagicule(Math.min(maxOf(owner, TensuraAttributes.MAX_MAGICULE), mine.getMagicule() + mp));
        mine.setAura(Math.min(maxOf(owner, TensuraAttributes.MAX_AURA), mine.getAura() + ap));
        mine.markDirty();
        found.get().addMasteryPoint(owner);
        found.get().markDirty();
        owner.level().playSound(null, owner.getX(), owner.getY(), owner.getZ(),
                SoundEvents.SOUL_ESCAPE.value(), SoundSource.PLAYERS, 1.2F, 0.8F);
        if (owner instanceof Player player) {
            player.displayClientMessage(Component.translatable("trnightmare.pacifism.pursuit",
                    victim.getDisplayName()).withStyle(ChatFormatting.LIGHT_PURPLE), true);
        }
    }

    private static double maxOf(LivingEntity entity, net.minecraft.core.Holder<Attribute> attribute) {
        // Returns 0 when the entity lacks the attribute; for the owner in pursuit, that makes the
        // cap 0.
        return entity.getAttribute(attribute) == null ? 0.0 : entity.getAttributeValue(attribute);
    }

    private static boolean domainActive(LivingEntity holder) {
        // Reads the live toggle state, because entries in DOMAINS are not removed automatically.
        return SkillAPI.getSkillsFrom(holder).getSkill(UniqueSkills.PACIFISM.get())
                .map(ManasSkillInstance::isToggled).orElse(false);
    }

    private static AABB domainBox(LivingEntity holder, PacifismConfig cfg) {
        // The box is centred on the holder, with domainSize spanning x and z and domainHeight
        // spanning y. Example: size 32 and height 16 give ±16 horizontally and ±8 vertically.
        double half = cfg.domainSize * 0.5;
        double halfHeight = cfg.domainHeight * 0.5;
        return new AABB(holder.getX() - half, holder.getY() - halfHeight, holder.getZ() - half,
                holder.getX() + half, holder.getY() + halfHeight, holder.getZ() + half);
    }

    private static @Nullable LivingEntity findLiving(net.minecraft.server.MinecraftServer server, UUID id) {
        // Searches every level. Returns null when the id is not loaded or is not a living entity,
        // and onDeath then skips that domain.
        for (ServerLevel level : server.getAllLevels()) {
            var entity = level.getEntity(id);
            if (entity instanceof LivingEntity living) return living;
        }
        return null;
    }
}
