package com.github.ixrotro.trnightmare.ability.skill.unique.accelerator;

import com.github.ixrotro.trnightmare.ability.skill.intrinsic.humansoul.SoulAllies;
import com.github.ixrotro.trnightmare.ability.skill.unique.LevelFiveProgress;
import com.github.ixrotro.trnightmare.ability.skill.unique.electromaster.ElectromasterWorld;
import com.github.ixrotro.trnightmare.config.ability.skill.AcceleratorConfig;
import com.github.ixrotro.trnightmare.feature.spellcraft.SpellcraftProjectile;
import com.github.ixrotro.trnightmare.network.play2client.AcceleratorFxPacket;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.magic.Magic;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.damage.TensuraDamageSource;
import io.github.manasmods.tensura.damage.TensuraDamageTypes;
import io.github.manasmods.tensura.entity.TensuraProjectile;
import io.github.manasmods.tensura.entity.magic.beam.BeamProjectile;
import io.github.manasmods.tensura.entity.magic.shield.ShieldEntity;
import io.github.manasmods.tensura.util.EnergyHelper;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.entity.projectile.FishingHook;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.ProjectileImpactEvent;
import net.neoforged.neoforge.event.entity.living.LivingChangeTargetEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingFallEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingKnockBackEvent;
import net.neoforged.neoforge.event.level.ExplosionEvent;

/**
 * The reflection layer: redirects incoming projectiles, stops or returns incoming damage, and feeds
 * unknown attacks to the analysis kept on {@link AcceleratorState}. Reflecting a projectile costs
 * {@link AcceleratorConfig#reflectMagiculeCost}; answering a hit costs
 * {@link AcceleratorConfig#reflectHitMagiculeCost}.
 */
@EventBusSubscriber(modid = "trnightmare")
public final class AcceleratorReflection {

    /** UUID of the holder that reflected a projectile: blocks a second reflection by them and credits kills. */
    public static final String TAG_REFLECTED = "trnightmare_accelerator_reflected";
    /** Persisted: marks a mob as pacified toward a specific player. */
    public static final String TAG_PACIFIED = "trnightmare_accelerator_pacified";
    /** Persisted: game time the pacification ends. */
    public static final String TAG_PACIFIED_UNTIL = "trnightmare_accelerator_pacified_until";
    /** Damage multiplier stamped on a reflected bolt (Redirection) so its hit scales. */
    private static final String TAG_REFLECT_MULT = "trnightmare_accelerator_reflect_mult";

    private static final TagKey<DamageType> MENTAL =
            TagKey.create(Registries.DAMAGE_TYPE, ResourceLocation.fromNamespaceAndPath("tensura", "is_mental"));
    private static final List<ResourceKey<DamageType>> INTERNAL = List.of(
            DamageTypes.DROWN, DamageTypes.IN_WALL, DamageTypes.STARVE, DamageTypes.FELL_OUT_OF_WORLD,
            DamageTypes.GENERIC_KILL, DamageTypes.WITHER, DamageTypes.MAGIC, DamageTypes.INDIRECT_MAGIC,
            DamageTypes.CRAMMING, DamageTypes.OUTSIDE_BORDER,
            TensuraDamageTypes.FATAL_POISON, TensuraDamageTypes.MAGICULE_POISON, TensuraDamageTypes.INFECTION,
            TensuraDamageTypes.SUFFOCATE, TensuraDamageTypes.CURSE, TensuraDamageTypes.SOUL_SCATTER,
            TensuraDamageTypes.SOUL_CONSUMED);

    /** How far around the holder's box the scan looks for incoming projectiles. */
    private static final double SCAN_RADIUS = 3.0;
    /** Re-entrancy guard: reflected damage must not itself be re-absorbed. */
    private static boolean returning;

    private AcceleratorReflection() {
    }

    /* ================= classification / keys ================= */

    /** Ultimate-tier = a Tensura {@link TensuraProjectile} whose ability is an {@link Skill.SkillType#ULTIMATE}. */
    private static boolean ultimateTier(Projectile projectile) {
        // A Tensura projectile without a skill is never Ultimate-tier.
        return projectile instanceof TensuraProjectile tp && tp.getSkill() != null
                && tp.getSkill().getSkill() instanceof Skill s && s.getType() == Skill.SkillType.ULTIMATE;
    }

    /** Ultimate-tier = a {@link TensuraDamageSource} carrying an {@link Skill.SkillType#ULTIMATE} ability. */
    private static boolean ultimateTier(DamageSource source) {
        return source instanceof TensuraDamageSource tds
                && tds.tensura$getSkillType() == Skill.SkillType.ULTIMATE;
    }

    /** Magic = SpellCraft, or a projectile owned by a {@link Magic} skill. */
    private static boolean magic(Projectile projectile) {
        if (projectile instanceof SpellcraftProjectile) return true;
        return projectile instanceof TensuraProjectile tp && tp.getSkill() != null
                && tp.getSkill().getSkill() instanceof Magic;
    }

    /** Magic = the source carries a magic type or is owned by a Magic skill. */
    private static boolean magic(DamageSource source) {
        if (source instanceof TensuraDamageSource tds) {
            var instance = tds.tensura$getAbilityInstance();
            return tds.tensura$getMagicType() != null || (instance != null && instance.getSkill() instanceof Magic);
        }
        return false;
    }

    /** Damage the shell never reflects: invulnerability-bypassing, mental, and internal types. */
    private static boolean internal(DamageSource source) {
        if (source.is(DamageTypeTags.BYPASSES_INVULNERABILITY) || source.is(MENTAL)) return true;
        for (ResourceKey<DamageType> key : INTERNAL) if (source.is(key)) return true;
        return false;
    }

    /** Sound attacks (sound blast/sonic boom): unknown ones scramble the shell. */
    private static boolean sound(DamageSource source) {
        return source.is(TensuraDamageTypes.SOUND_BLAST) || source.is(DamageTypes.SONIC_BOOM);
    }

    /** Fire, heat and lightning — dispersed, never reflected. */
    private static boolean heat(DamageSource source) {
        return source.is(DamageTypeTags.IS_FIRE) || source.is(DamageTypes.HOT_FLOOR)
                || source.is(DamageTypes.LAVA) || source.is(DamageTypes.IN_FIRE) || source.is(DamageTypes.ON_FIRE)
                || source.is(TensuraDamageTypes.HEAT_WAVE)
                || source.is(DamageTypeTags.IS_LIGHTNING) || source.is(TensuraDamageTypes.LIGHTNING)
                || source.is(TensuraDamageTypes.LIGHTNING_ELEMENTAL) || source.is(TensuraDamageTypes.BLACK_LIGHTNING)
                || source.is(TensuraDamageTypes.THUNDER_BREATH);
    }

    /** Stable skill-or-type key, for analysis. Tensura skills/spells → {@code skill:}, anything else → {@code type:}. */
    public static String key(DamageSource source) {
        if (source instanceof TensuraDamageSource tds && tds.tensura$getAbilityInstance() != null) {
            var id = SkillAPI.getSkillRegistry().getId(tds.tensura$getAbilityInstance().getSkill());
            if (id != null) return "skill:" + id;
        }
        // Damage types with no registry key all share the key "type:unknown".
        return "type:" + source.typeHolder().unwrapKey()
                .map(k -> k.location().toString()).orElse("unknown");
    }

    private static String key(Projectile projectile) {
        if (projectile instanceof TensuraProjectile tp && tp.getSkill() != null) {
            var id = SkillAPI.getSkillRegistry().getId(tp.getSkill().getSkill());
            if (id != null) return "skill:" + id;
        }
        return "entity:" + BuiltInRegistries.ENTITY_TYPE.getKey(projectile.getType());
    }

    /** A live, foreign, reflectable projectile. */
    private static boolean reflectable(LivingEntity holder, Projectile projectile) {
        if (!projectile.isAlive() || projectile instanceof ShieldEntity || projectile instanceof FishingHook) return false;
        // Beams are excluded from reflection.
        if (projectile instanceof BeamProjectile) return false; // continuous beams are not reflected
        if (projectile.isPassenger() || projectile.isVehicle()) return false;
        Entity owner = projectile.getOwner();
        if (owner == holder) return false;
        // allies' projectiles pass through
        if (owner instanceof LivingEntity lo && SoulAllies.isAlly(holder, lo)) return false;
        // A projectile reflected by this holder is never reflected by them again. One reflected by
        // someone else can still be reflected.
        return !projectile.getPersistentData().hasUUID(TAG_REFLECTED)
                || !holder.getUUID().equals(projectile.getPersistentData().getUUID(TAG_REFLECTED));
    }

    /* ================= reflect core ================= */

    /**
     * Magicule spent to reflect: Ultimate-tier incidents cost
     * {@link AcceleratorConfig#ultimateTierCostMultiplier}× more, and {@link AcceleratorUpgrade#LEVEL_FIVE}
     * halves the bill.
     */
    private static double cost(LivingEntity holder, ManasSkillInstance instance, double base, boolean ultTier) {
        AcceleratorConfig cfg = AcceleratorConfig.get();
        // The multiplier is floored at 1, so the config can never make an Ultimate-tier reflect
        // cheaper than a normal one.
        double result = base * (ultTier ? Math.max(1.0, cfg.ultimateTierCostMultiplier) : 1.0);
        if (AcceleratorState.has(holder, instance, AcceleratorUpgrade.LEVEL_FIVE)) {
            result *= 0.5;
        }
        // Guards against a negative base cost from the config.
        return Math.max(0.0, result);
    }

    /**
     * Reflects a foreign projectile back toward its shooter. Magic the holder has not adapted to is
     * dispersed and analysed instead. Returns whether the projectile was handled.
     */
    public static boolean tryReflect(LivingEntity holder, ManasSkillInstance instance, Projectile projectile) {
        if (!AcceleratorState.reflecting(holder, instance) || !reflectable(holder, projectile)) return false;
        boolean ultTier = ultimateTier(projectile);
        // Ultimate-tier projectiles are unreflectable without the ultimate form.
        if (ultTier && !AcceleratorState.isUlt(instance)) return false;
        AcceleratorConfig cfg = AcceleratorConfig.get();
        String key = key(projectile);
        boolean adapted = AcceleratorState.adapted(holder, instance, key);
        // Not enough magicule: the projectile passes.
        if (EnergyHelper.isOutOfEnergy(holder, 0.0, cost(holder, instance, cfg.reflectMagiculeCost, ultTier))) {
            return false;
        }
        // The position is captured before the projectile is discarded or moved, so the effects
        // play where it met the shell.
        Vec3 hitPoint = projectile.position();

        // Unadapted magic is dispersed even when the Redirection upgrade is present, and it gives
        // no mastery.
        if (magic(projectile) && !adapted) {
            // Unadapted magic is dispersed and analysed so the next contact is understood.
            projectile.discard();
            AcceleratorState.analyse(holder, instance, key);
            AcceleratorState.spend(holder, instance, cfg.reflectLimitSeconds);
            AcceleratorFxPacket.send(holder, 18, hitPoint, hitPoint, 1.0f, 0, 0);
            holder.level().playSound(null, hitPoint.x, hitPoint.y, hitPoint.z,
                    SoundEvents.AMETHYST_CLUSTER_BREAK, SoundSource.PLAYERS, 1.0f, 1.4f);
            return true;
        }

        Vec3 center = holder.getBoundingBox().getCenter();
        Entity owner = projectile.getOwner();
        LivingEntity shooter = (owner instanceof LivingEntity lo && lo.isAlive() && lo.level() == holder.level()
                && lo.distanceToSqr(holder) < 128.0 * 128.0) ? lo : null;
        Vec3 dir;
        if (shooter != null) {
            dir = shooter.getBoundingBox().getCenter().subtract(center).normalize();
        } else {
            Vec3 v = projectile.getDeltaMovement();
            // With no usable shooter, the projectile is sent back along its own path. If it is
            // almost still (speed under 0.001), it goes where the holder is looking.
            dir = v.lengthSqr() > 1.0E-6 ? v.normalize().scale(-1.0) : holder.getViewVector(1.0f);
        }
        // Redirection: bolts come back hotter.
        float mult = AcceleratorState.has(holder, instance, AcceleratorUpgrade.REDIRECTION)
                ? (float) Math.max(1.0, cfg.redirectionDamageMultiplier) : 1.0f;

        if (projectile instanceof SpellcraftProjectile sc) {
            // Spellcraft projectiles reflect themselves; a refusal lets them through.
            if (!sc.reflect(holder, mult, shooter, dir)) return false;
        } else {
            // Turn the projectile around toward the shooter.
            double speed = Math.max(1.2, projectile.getDeltaMovement().length())
                    * Math.max(0.1, cfg.reflectSpeedMultiplier);
            // Taking ownership makes the holder the source of the hit. It also makes reflectable
            // reject the projectile for this holder (owner == holder).
            projectile.setOwner(holder);
            // Spawns the projectile just outside the holder's box so it does not hit them at once.
            // For example, a 0.6 wide holder and a 0.5 wide arrow put it 0.3 + 0.5 + 0.5 = 1.3
            // blocks from centre.
            projectile.setPos(center.add(dir.scale(holder.getBbWidth() * 0.5 + projectile.getBbWidth() + 0.5)));
            projectile.setDeltaMovement(dir.scale(speed));
            // Flags the new velocity so it is sent to clients.
            projectile.hasImpulse = true;
            if (projectile instanceof TensuraProjectile tp) {
                tp.setDamage(tp.getDamage() * mult);
            } else if (projectile instanceof AbstractArrow arrow) {
                // reflected arrows can't be picked up
                arrow.setBaseDamage(arrow.getBaseDamage() * mult);
                arrow.pickup = AbstractArrow.Pickup.DISALLOWED;
            } else if (mult > 1.0f) {
                // Other projectiles have no damage field to scale. The multiplier is read back
                // from persistent data in onIncomingDamage when the hit lands.
                projectile.getPersistentData().putFloat(TAG_REFLECT_MULT, mult); // scaled on its actual hit
            }
        }
        // The stamp is written on every reflect path, Spellcraft included. onDeath uses it to
        // credit kills.
        projectile.getPersistentData().putUUID(TAG_REFLECTED, holder.getUUID());

        LevelFiveProgress.add(holder, "trnightmare_accelerator_reflects", 1);
        AcceleratorState.spend(holder, instance, cfg.reflectLimitSeconds);
        instance.addMasteryPoint(holder);

        AcceleratorFxPacket.send(holder, 0, hitPoint, dir, 1.0f, 0, 0);
        holder.level().playSound(null, hitPoint.x, hitPoint.y, hitPoint.z,
                SoundEvents.AMETHYST_BLOCK_RESONATE, SoundSource.PLAYERS, 1.0f, 1.6f);
        holder.level().playSound(null, hitPoint.x, hitPoint.y, hitPoint.z,
                SoundEvents.SHIELD_BLOCK, SoundSource.PLAYERS, 0.6f, 1.8f);
        return true;
    }

    /** Sweeps for projectiles about to reach the holder and reflects them. */
    public static void scan(LivingEntity holder, ManasSkillInstance instance) {
        if (!AcceleratorState.reflecting(holder, instance) || !(holder.level() instanceof ServerLevel level)) return;
        Vec3 center = holder.getBoundingBox().getCenter();
        // Reach is the holder's half-width plus 1.2 blocks. For a 0.6 wide holder that is 1.5.
        double reach = holder.getBbWidth() * 0.5 + 1.2;
        for (Projectile projectile : level.getEntitiesOfClass(Projectile.class,
                holder.getBoundingBox().inflate(SCAN_RADIUS), p -> reflectable(holder, p))) {
            // inbound = moving toward the shell (dot > 0) and will close within reach
            Vec3 v = projectile.getDeltaMovement();
            // Skips nearly still projectiles, those with speed under 0.01.
            if (v.lengthSqr() < 1.0E-4) continue;
            Vec3 to = center.subtract(projectile.position());
            // A dot product of zero or less means the projectile is moving sideways or away from
            // the holder's centre.
            if (v.dot(to) <= 0.0) continue;
            Vec3 next = projectile.position().add(v);
            // Tests the path up to next tick's position, so a fast projectile is caught before it
            // passes through the reach.
            if (segmentDistance(projectile.position(), next, center) <= reach
                    || projectile.position().distanceTo(center) <= reach) {
                tryReflect(holder, instance, projectile);
            }
        }
    }

    private static double segmentDistance(Vec3 a, Vec3 b, Vec3 p) {
        Vec3 ab = b.subtract(a);
        double len = ab.lengthSqr();
        // A zero-length segment degenerates to a point distance and avoids dividing by zero.
        if (len < 1.0E-8) return a.distanceTo(p);
        // t is the projection of p onto the segment, clamped to 0..1 so the nearest point stays
        // between a and b.
        double t = Math.max(0.0, Math.min(1.0, p.subtract(a).dot(ab) / len));
        return a.add(ab.scale(t)).distanceTo(p);
    }

    /** Reflects a projectile as it hits a holder; a reflected projectile's impact is cancelled. */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onProjectileImpact(ProjectileImpactEvent event) {
        Projectile projectile = event.getProjectile();
        // Reflection only runs on the server, since it changes ownership and velocity.
        if (projectile.level().isClientSide()) return;
        if (!(event.getRayTraceResult() instanceof EntityHitResult hit) || !(hit.getEntity() instanceof LivingEntity holder)) return;
        ManasSkillInstance instance = AcceleratorState.instance(holder);
        // Cancelling the impact makes a reflected projectile deal no damage to the holder.
        if (instance != null && tryReflect(holder, instance, projectile)) {
            event.setCanceled(true);
        }
    }

    /* ================= incoming damage: melee reflect + non-directional handling ================= */

    /** Reflect light FX (server → viewers) and sound. */
    private static void fx(LivingEntity holder, Vec3 at, Vec3 dir, float size) {
        AcceleratorFxPacket.send(holder, 0, at, dir, size, 0, 0);
        holder.level().playSound(null, at.x, at.y, at.z, SoundEvents.AMETHYST_BLOCK_RESONATE, SoundSource.PLAYERS, 0.8f, 1.3f);
    }

    /** Deals reflected damage back to the attacker, bypassing i-frames. */
    private static void sendBack(LivingEntity holder, ManasSkillInstance instance, LivingEntity attacker, float amount) {
        // Zero or negative amounts and targets rejected by ElectromasterWorld.valid get nothing.
        if (amount <= 0.0f || !ElectromasterWorld.valid(holder, attacker)) return;
        // The flag is cleared in finally, so a throwing hurt call cannot leave every later hit
        // ignored.
        returning = true;
        try {
            // Resetting invulnerability frames lets the returned damage land even if the attacker
            // was just hit.
            attacker.invulnerableTime = 0;
            attacker.hurt(AcceleratorState.skill(instance).createSource(instance, holder, TensuraDamageTypes.REFLECTED, 0), amount);
        } finally {
            returning = false;
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onIncomingDamage(LivingIncomingDamageEvent event) {
        LivingEntity holder = event.getEntity();

        // Redirection bolt.
        DamageSource src = event.getSource();
        Entity direct = src.getDirectEntity();
        if (direct != null && direct.getPersistentData().contains(TAG_REFLECT_MULT)) {
            // The Redirection multiplier is applied before the client-side and re-entrancy checks,
            // and to any entity hit, not only holders. Every later reduction on a holder then
            // works on the scaled amount. For example, a bolt stamped 1.5 that hits for 8 counts
            // as 12.
            event.setAmount(event.getAmount() * direct.getPersistentData().getFloat(TAG_REFLECT_MULT));
        }

        // While sendBack is hurting an attacker, this event fires again for that attacker. The
        // returning flag stops that reflected hit from being absorbed or returned a second time.
        if (holder.level().isClientSide() || returning) return;

        // Wing Sweep check for the attacker.
        Entity attackerEntity = src.getEntity();
        // Wing Sweep is checked for every attacker, whether or not the victim holds the skill.
        if (attackerEntity instanceof LivingEntity la && la != holder) {
            AcceleratorPowers.wingSweep(la, holder, src);
        }

        ManasSkillInstance instance = AcceleratorState.instance(holder);
        if (instance == null || !AcceleratorState.on(instance)) return;

        AcceleratorConfig cfg = AcceleratorConfig.get();
        String key = key(src);
        boolean adapted = AcceleratorState.adapted(holder, instance, key);

        // An unknown sound scrambles the shell and is analysed.
        if (sound(src) && !adapted) {
            // This runs before the reflecting check, so an unknown sound scrambles any holder
            // whose skill is on, even one not reflecting.
            AcceleratorState.scramble(holder, instance);
            AcceleratorState.analyse(holder, instance, key);
            return;
        }
        // Internal, mental and invulnerability-bypassing damage always lands in full. No cost is
        // checked and nothing is analysed.
        if (!AcceleratorState.reflecting(holder, instance) || internal(src)) return;

        // Ultimate-tier hits reflect only with the ultimate form; otherwise they pass untouched.
        boolean ultTier = ultimateTier(src);
        // An Ultimate-tier hit without the ultimate form is neither analysed nor charged.
        if (ultTier && !AcceleratorState.isUlt(instance)) return;

        // Non-explosive projectile damage is left alone here because onProjectileImpact and scan
        // already had their chance to reflect it. An explosive projectile's blast still falls
        // through to the explosion handling below.
        if (direct instanceof Projectile && !src.is(DamageTypeTags.IS_EXPLOSION)) return; // projectiles go through tryReflect

        LivingEntity attacker = (attackerEntity instanceof LivingEntity la && la != holder
                && !SoulAllies.isAlly(holder, la)) ? la : null;
        Vec3 center = holder.getBoundingBox().getCenter();
        // With no attacker, effects point straight up.
        Vec3 away = attacker != null ? attacker.getBoundingBox().getCenter().subtract(center).normalize() : new Vec3(0, 1, 0);

        // Not enough magicule: the hit lands in full.
        if (EnergyHelper.isOutOfEnergy(holder, 0.0, cost(holder, instance, cfg.reflectHitMagiculeCost, ultTier))) {
            return;
        }

        // Ambiguous: unknown attacks are only thinned, and analysed.
        if (LevelFiveProgress.isAmbiguous(holder) && !adapted) {
            // For example, 10 damage with ambiguousShare 0.4 lands as 4. The attack is analysed
            // but costs no reflect time.
            event.setAmount((float) (event.getAmount() * Math.max(0.0, cfg.ambiguousShare)));
            AcceleratorState.analyse(holder, instance, key);
            return;
        }

        // Adapted attacks are cancelled; non-magic ones are sent back in full.
        if (adapted) {
            float amount = event.getAmount();
            // The amount is read before cancelling so the full hit can still be returned.
            event.setCanceled(true);
            AcceleratorState.spend(holder, instance, cfg.reflectLimitSeconds);
            fx(holder, center.add(away.scale(0.6)), away, 1.3f);
            // Adapted magic is only cancelled and never sent back. Only non-magic hits are
            // returned.
            if (attacker != null && !magic(src)) sendBack(holder, instance, attacker, amount);
            return;
        }

        // Unknown magic: partly dispersed and analysed, so it becomes known and then reflectable.
        if (magic(src)) {
            // The share is clamped to 0..1, so dispersal never heals or makes a hit bigger. For
            // example, 10 damage with share 0.3 cuts 3 and lets 7 land.
            float cut = (float) (event.getAmount() * Math.max(0.0, Math.min(1.0, cfg.magicDispersalShare)));
            event.setAmount(event.getAmount() - cut);
            AcceleratorState.analyse(holder, instance, key);
            AcceleratorState.spend(holder, instance, cfg.reflectLimitSeconds);
            Vec3 at = center.add(away.scale(0.6));
            AcceleratorFxPacket.send(holder, 18, at, at, 1.2f, 0, 0); // arcane disperse
            return;
        }

        // Explosions: cancelled once mastered or with Blast Redirect, otherwise analysed.
        if (src.is(DamageTypeTags.IS_EXPLOSION)) {
            // Without mastery or Blast Redirect, the explosion lands in full and is only analysed.
            if (instance.isMastered(holder) || AcceleratorState.has(holder, instance, AcceleratorUpgrade.BLAST_REDIRECT)) {
                event.setCanceled(true);
                AcceleratorState.spend(holder, instance, cfg.reflectLimitSeconds);
                fx(holder, center, new Vec3(0, 1, 0), 2.2f);
            } else {
                AcceleratorState.analyse(holder, instance, key);
            }
            return;
        }

        // Heat/lightning: dispersed, with an occasional glow.
        if (heat(src)) {
            event.setCanceled(true);
            holder.clearFire();
            // Heat and lightning use a quarter of the usual reflect time, since they arrive as
            // frequent small ticks.
            AcceleratorState.spend(holder, instance, cfg.reflectLimitSeconds * 0.25); // a quarter of the usual spend
            // Effects play on at most one tick in ten of the holder's life, so fire ticks do not
            // flood viewers with packets.
            if (holder.tickCount % 10 == 0) fx(holder, center, away, 0.9f);
            return;
        }

        // Hits with no living, non-allied attacker that reach this point are left untouched.
        if (attacker == null) return; // no attacker to answer

        // Direct and aimed blows: part is stopped, and a share of that goes back to the attacker.
        boolean melee = direct == attacker;
        boolean full = AcceleratorState.has(holder, instance, AcceleratorUpgrade.FULL_REFLECTION);
        // For example, a melee reduction of 0.6 on 10 damage absorbs 6 and lets 4 land. A
        // reduction of 1 or more cancels the hit.
        double reduction = melee ? (full ? cfg.fullMeleeReduction : cfg.meleeReduction) : cfg.aimedReduction;
        double share = melee ? (full ? cfg.fullMeleeReturnShare : cfg.meleeReturnShare) : cfg.aimedReturnShare;

        // The reduction is clamped to 0..1, so the absorbed part never exceeds the hit.
        float absorbed = (float) (event.getAmount() * Math.max(0.0, Math.min(1.0, reduction)));
        if (absorbed >= event.getAmount()) event.setCanceled(true); else event.setAmount(event.getAmount() - absorbed);
        AcceleratorState.spend(holder, instance, cfg.reflectLimitSeconds);
        fx(holder, center.add(away.scale(0.6)), away, 1.2f);
        // Only the absorbed part is returned. For example, 6 absorbed with a share of 0.5 sends 3
        // back.
        sendBack(holder, instance, attacker, (float) (absorbed * Math.max(0.0, share)));
        instance.addMasteryPoint(holder);
    }

    /** Large explosions nearby scramble active holders who have not adapted to them, and are analysed. */
    @SubscribeEvent
    public static void onDetonate(ExplosionEvent.Detonate event) {
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        AcceleratorConfig cfg = AcceleratorConfig.get();
        // Small explosions never scramble.
        if (event.getExplosion().radius() < cfg.scrambleExplosionRadius) return;
        Vec3 at = event.getExplosion().center();
        // The range is floored at 1 block.
        double range = Math.max(1.0, cfg.scrambleExplosionRange);
        for (ServerPlayer player : level.players()) {
            if (player.distanceToSqr(at) > range * range) continue;
            ManasSkillInstance instance = AcceleratorState.instance(player);
            if (instance == null || !AcceleratorState.on(instance)) continue;
            // Explosions have their own analysis key, separate from damage-source keys, so
            // adapting to one does not cover the other.
            if (AcceleratorState.adapted(player, instance, "sound:explosion")) continue;
            AcceleratorState.scramble(player, instance);
            AcceleratorState.analyse(player, instance, "sound:explosion");
        }
    }

    /* ================= knockback / fall / aggro / pacification ================= */

    /** No knockback while reflecting. */
    @SubscribeEvent
    public static void onKnockBack(LivingKnockBackEvent event) {
        LivingEntity holder = event.getEntity();
        if (holder.level().isClientSide()) return;
        ManasSkillInstance instance = AcceleratorState.instance(holder);
        if (instance != null && AcceleratorState.reflecting(holder, instance)) event.setCanceled(true);
    }

    /** No fall damage while the skill is on. */
    @SubscribeEvent
    public static void onFall(LivingFallEvent event) {
        LivingEntity holder = event.getEntity();
        ManasSkillInstance instance = AcceleratorState.instance(holder);
        if (instance != null && AcceleratorState.on(instance)) {
            // Zero distance together with a zero multiplier removes fall damage completely.
            event.setDistance(0.0f);
            event.setDamageMultiplier(0.0f);
        }
    }

    /** Pacified mobs can't re-target the player who pacified them. */
    @SubscribeEvent
    public static void onChangeTarget(LivingChangeTargetEvent event) {
        if (!(event.getEntity() instanceof Mob mob)
                || !(event.getNewAboutToBeSetTarget() instanceof Player target)) return;
        if (pacified(mob, target)) {
            // Clearing the new target stops the mob from locking onto the player who pacified it.
            // Other targets are untouched.
            event.setNewAboutToBeSetTarget(null);
        }
    }

    /** Is this mob currently pacified toward {@code target}? */
    public static boolean pacified(Mob mob, LivingEntity target) {
        CompoundTag data = mob.getPersistentData();
        // Pacification ends by game time. With no stored end time, the value reads as 0, so the
        // check is false.
        return data.hasUUID(TAG_PACIFIED)
                && data.getUUID(TAG_PACIFIED).equals(target.getUUID())
                && mob.level().getGameTime() < data.getLong(TAG_PACIFIED_UNTIL);
    }

    /* ================= Level Five progress hooks ================= */

    /** Clears crash state on death and credits kills by reflected projectiles or reflected damage. */
    @SubscribeEvent
    public static void onDeath(LivingDeathEvent event) {
        LivingEntity dead = event.getEntity();
        if (dead.level().isClientSide()) return;
        // Crash state is cleared on every server-side death, before the kill credit is checked.
        AcceleratorState.clearCrash(dead);
        DamageSource src = event.getSource();
        Entity direct = src.getDirectEntity();
        UUID reflector = null;
        // A stamped projectile credits the holder who last reflected it. Otherwise, REFLECTED
        // damage credits a source that still has the skill.
        if (direct != null && direct.getPersistentData().hasUUID(AcceleratorReflection.TAG_REFLECTED)) {
            reflector = direct.getPersistentData().getUUID(AcceleratorReflection.TAG_REFLECTED);
        } else if (src.is(TensuraDamageTypes.REFLECTED)
                && src.getEntity() instanceof LivingEntity holder
                && AcceleratorState.instance(holder) != null) {
            reflector = holder.getUUID();
        }
        if (reflector == null || !(dead.level() instanceof ServerLevel level)) return;
        // Only an entity loaded in this level and holding the UUID can be found, and only players
        // are credited.
        Entity e = level.getEntity(reflector);
        if (!(e instanceof Player player)) return;
        LevelFiveProgress.add(player, "trnightmare_accelerator_reflect_kills", 1);
    }
}
