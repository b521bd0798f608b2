/*
 * Keeps one darkened-weapon record per caster in a static map keyed by UUID; cast fills it, and
 * the damage and attack event handlers read it. When a cloaked attacker lands a direct melee hit
 * with an item in the main hand, the incoming-damage handler raises that hit's barrier bypass and
 * queues a fraction of its damage as a separate bonus hit instead of dealing it inside the event.
 * tickAll is called from DarknessMagic.tickAll, so the queue drains on the next tick. It first
 * drains the queue, then removes blades whose time ran out or whose holder died or was removed. It
 * sets the cooldown only at that point, and while a blade lasts it resends the remaining ticks to
 * clients every 10 ticks.
 */
package com.github.ixrotro.trnightmare.ability.magic.dark;

import com.github.ixrotro.trnightmare.config.ability.magic.NightmareDarknessMagicConfig;
import com.github.ixrotro.trnightmare.network.play2client.DarknessMagicFxPacket;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.damage.TensuraDamageSource;
import io.github.manasmods.tensura.entity.magic.shield.ShieldEntity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;

import org.jetbrains.annotations.Nullable;

/**
 * Cloaks the main-hand weapon in darkness for a configured time: every melee hit queues bonus
 * damage on the target, and hits on hostile magic shields cut them apart.
 */
public class DarkCloakedBladeMagic extends AbstractDarknessMagic {
    /**
     * until is an absolute game time in the holder's level, and lookups also compare the stored
     * entity object, so a different entity under the same UUID never counts as cloaked.
     */
    private record Blade(LivingEntity entity, ManasSkillInstance instance, int mode, long until, DamageSource source) {}
    /**
     * A hit waiting for the next tickAll; source is the blade's dark source built at cast time,
     * not the melee source that triggered it.
     */
    private record Bonus(LivingEntity target, DamageSource source, float amount) {}

    /**
     * One entry per caster UUID, shared by every level. A second cast would overwrite the entry,
     * but refusal blocks casting while the caster is still cloaked.
     */
    private static final Map<UUID, Blade> BLADES = new HashMap<>();
    private static final List<Bonus> BONUSES = new ArrayList<>();

    public DarkCloakedBladeMagic() { super("dark_cloaked_blade"); }

    private static NightmareDarknessMagicConfig.DarkCloakedBlade cfg() { return config().DarkCloakedBlade; }

    public int getDefaultCastTime() { return cfg().castTicks; }
    @Override public double getMagiculeCost(LivingEntity caster, ManasSkillInstance instance, int mode) { return cfg().magiculeCost; }
    @Override protected float circleSize() { return 1.6f; }

    @Override protected @Nullable String refusal(ManasSkillInstance instance, LivingEntity caster, int mode) {
        if (cloaked(caster)) return ""; // already cloaked: refuse without a message
        // With an item in the main hand this returns null; an empty hand yields the no_weapon
        // message key.
        return caster.getMainHandItem().isEmpty() ? "trnightmare.magic.dark_cloaked_blade.no_weapon" : null;
    }

    @Override protected void cast(ServerLevel level, ManasSkillInstance instance, LivingEntity caster, int mode) {
        NightmareDarknessMagicConfig.DarkCloakedBlade c = cfg();
        // Duration is clamped to at least one second and converted at 20 ticks per second, so 0 or
        // a negative value gives 20 ticks and 15 gives 300.
        int ticks = Math.max(1, c.durationSeconds) * 20;
        // Cast at game time 1000 with 300 ticks gives until 1300; the blade is active while the
        // level time is below 1300.
        BLADES.put(caster.getUUID(), new Blade(caster, instance, mode, level.getGameTime() + ticks,
                darkSource(instance, caster, mode, c.barrierBypass, false)));
        // Sends the caster's FX packet with the full tick count; tickAll resends the count every
        // 10 ticks and sends 0 when the blade ends.
        sync(level, caster, ticks);
        level.playSound(null, caster.getX(), caster.getY(), caster.getZ(),
                SoundEvents.SCULK_CATALYST_BLOOM, SoundSource.PLAYERS, 1.4f, 0.6f);
        level.playSound(null, caster.getX(), caster.getY(), caster.getZ(),
                SoundEvents.ARMOR_EQUIP_NETHERITE.value(), SoundSource.PLAYERS, 1.0f, 0.5f);
    }

    public static boolean cloaked(LivingEntity entity) {
        if (BLADES.isEmpty()) return false;
        Blade b = BLADES.get(entity.getUUID());
        // Judged against the entity's own level time, so an expired blade reads as not cloaked
        // even before tickAll removes it.
        return b != null && b.entity() == entity && b.until() > entity.level().getGameTime();
    }

    private static void sync(ServerLevel level, LivingEntity entity, int remaining) {
        Vec3 pos = entity.position();
        DarknessMagic.fx(level, pos, new DarknessMagicFxPacket(
                0, entity.getId(), -1, pos, pos, Math.max(0, remaining), 0f, 0L));
    }

    private static boolean melee(DamageSource source) {
        Entity e = source.getEntity();
        // The attacker must have dealt the hit directly, with no projectile in between, and the
        // hit must be a player or mob attack. Arrows or spells from a cloaked caster therefore get
        // no bonus.
        return e instanceof LivingEntity && source.getDirectEntity() == e
                && (source.is(DamageTypes.PLAYER_ATTACK) || source.is(DamageTypes.MOB_ATTACK));
    }

    // --- hit mark: queue bonus damage for the next server tick ---
    public static void onIncomingDamage(LivingIncomingDamageEvent event) {
        if (BLADES.isEmpty()) return;
        LivingEntity victim = event.getEntity();
        if (!(victim.level() instanceof ServerLevel level)) return;
        DamageSource source = event.getSource();
        if (!melee(source) || !(source.getEntity() instanceof LivingEntity attacker)) return;
        // Self-damage is ignored, and the weapon must still be held at the moment of the hit, not
        // just at cast time.
        if (attacker == victim || attacker.getMainHandItem().isEmpty()) return;
        Blade blade = BLADES.get(attacker.getUUID());
        if (blade == null || blade.entity() != attacker || blade.until() <= level.getGameTime()) return;

        NightmareDarknessMagicConfig.DarkCloakedBlade c = cfg();
        if (source instanceof TensuraDamageSource tds && c.barrierBypass > 0f) { // the weapon hit itself pierces barriers too
            // Only raises the level and never lowers a higher bypass already set on the source.
            tds.tensura$setBarrierBypassLevel(Math.max(tds.tensura$getBarrierBypassLevel(), c.barrierBypass));
        }
        // A negative fraction is clamped to 0. An 8-damage hit with fraction 0.5 queues 4, which
        // is dealt on the next tickAll rather than inside this event.
        float bonus = (float) (event.getAmount() * Math.max(0d, c.bonusDamageFraction));
        if (bonus > 0f) BONUSES.add(new Bonus(victim, blade.source(), bonus));
        Vec3 center = victim.getBoundingBox().getCenter();
        // The burst size is 80% of the victim's height but at least 1. The seed is id times 13
        // plus game time, so id 5 at tick 200 gives 265.
        DarknessMagic.cut(level, center, Math.max(1f, victim.getBbHeight() * 0.8f),
                victim.getId() * 13L + level.getGameTime());
        level.playSound(null, center.x, center.y, center.z,
                SoundEvents.PLAYER_ATTACK_SWEEP, SoundSource.PLAYERS, 0.8f, 0.6f);
    }

    // --- shield rule: cut hostile shields and cancel the normal attack ---
    public static void onAttack(AttackEntityEvent event) {
        if (BLADES.isEmpty() || !cfg().cutsShields) return;
        Player player = event.getEntity();
        if (!(player.level() instanceof ServerLevel level)) return;
        if (!(event.getTarget() instanceof ShieldEntity shield)) return;
        // Expiry is judged by cloaked(), so a blade past its end time cuts nothing even if tickAll
        // has not yet removed it.
        if (player.getMainHandItem().isEmpty() || !cloaked(player)) return;
        if (DarknessMagic.friendlyOwner(player, shield)) return; // own friendly shields: ordinary behaviour
        DarknessMagic.cutShield(level, shield);
        // Cancelling stops the ordinary attack handling for this target after the shield has been
        // discarded.
        event.setCanceled(true);
    }

    /** Applies queued bonus damage and expires blades, starting their cooldown. */
    public static void tickAll(MinecraftServer server) {
        if (!BONUSES.isEmpty()) {
            // Bonuses queued for a target on another server are dropped by the clear without being
            // dealt.
            List<Bonus> due = new ArrayList<>(BONUSES); // copy first: hurt() may queue new bonuses
            BONUSES.clear();
            for (Bonus bonus : due) {
                if (bonus.target().level().getServer() == server) DarknessMagic.hurt(bonus.target(), bonus.source(), bonus.amount());
            }
        }
        if (BLADES.isEmpty()) return;
        Iterator<Blade> iterator = BLADES.values().iterator();
        while (iterator.hasNext()) {
            Blade blade = iterator.next();
            LivingEntity entity = blade.entity();
            if (entity.level().getServer() != server) {
                // Blades left behind by a server that has stopped are dropped.
                if (!entity.level().getServer().isRunning()) iterator.remove();
                continue;
            }
            // An entity whose level is not a ServerLevel is skipped but kept in the map.
            if (!(entity.level() instanceof ServerLevel level)) continue;
            long time = level.getGameTime();
            // Time equal to until ends the blade, matching the strict greater-than test in
            // cloaked(): with until 1300, tick 1300 ends it.
            if (entity.isRemoved() || !entity.isAlive() || time >= blade.until()) {
                iterator.remove();
                // the blade ends: start the cooldown
                blade.instance().setCoolDown(cfg().cooldown, blade.mode());
                blade.instance().markDirty();
                sync(level, entity, 0);
                level.playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                        SoundEvents.SCULK_CLICKING_STOP, SoundSource.PLAYERS, 1.0f, 0.6f);
            } else if (time % 10L == 0L) {
                sync(level, entity, (int) (blade.until() - time));
                if (time % 30L == 0L) { // a faint blade-hum while it lasts
                    level.playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                            SoundEvents.SCULK_CLICKING, SoundSource.PLAYERS, 0.35f, 0.5f);
                }
            }
        }
    }
}
