/*
 * Runs the special behaviour of the legend staff items on the server: beam, barrage and
 * elemental-bolt casts, a damage-absorbing shield, stealth with an ambush bonus, a chanted
 * once-per-day explosion, and a timed elemental summon. The primary and secondary entry points
 * pick a cast by the item's legend. Most casts follow the same order: check the per-player
 * cooldown in READY, pay magicules, apply damage and effects, then store the new cooldown. Shield
 * state in SHIELDS and ambush windows in AMBUSH are static maps shared with the server-tick,
 * incoming-damage and logout event handlers. The Megumin explosion is driven instead by the caller
 * through chantTick each held tick and release at the end, with canChant as its daily gate.
 */
package com.github.ixrotro.trnightmare.feature.legendstaff;

import com.github.ixrotro.trnightmare.ability.battlewill.ArtSupport;
import com.github.ixrotro.trnightmare.ability.magic.fire.explosion.ExplosionBlasts;
import com.github.ixrotro.trnightmare.ability.magic.grimoire.Grimoire;
import com.github.ixrotro.trnightmare.ability.magic.grimoire.GrimoireSeekers;
import com.github.ixrotro.trnightmare.ability.magic.misc.MiscSpellTargets;
import com.github.ixrotro.trnightmare.ability.magic.slayer.SlayerArts;
import com.github.ixrotro.trnightmare.config.gear.LegendStaffConfig;
import com.github.ixrotro.trnightmare.feature.spellanim.SpellCastAnimations;
import com.github.ixrotro.trnightmare.feature.spellcraft.SpellElement;
import com.github.ixrotro.trnightmare.feature.spellcraft.SpellVisual;
import com.github.ixrotro.trnightmare.feature.spellcraft.SpellcraftTasks;
import com.github.ixrotro.trnightmare.gear.LegendStaffItem;
import com.github.ixrotro.trnightmare.gear.LegendWeaponItem;
import com.github.ixrotro.trnightmare.network.play2client.ExplosionMagicFxPacket;
import com.github.ixrotro.trnightmare.network.play2client.SpellcraftFxPayload;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.damage.TensuraDamageSource;
import io.github.manasmods.tensura.damage.TensuraDamageTypes;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;
import io.github.manasmods.tensura.util.EnergyHelper;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.EntityTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.jetbrains.annotations.Nullable;

/**
 * Runtime behaviour of the legend staffs: their casts, cooldowns, shield and related events.
 */
@EventBusSubscriber(modid = "trnightmare")
public final class LegendStaffs {
    /**
     * Holds only static members and event handlers, so it is never instantiated.
     */
    private LegendStaffs() {
    }

    /**
     * Fetches the config through LegendStaffConfig.get on every call instead of caching it in a
     * field, so each method reads whatever values that call returns at that moment.
     */
    private static LegendStaffConfig cfg() {
        return LegendStaffConfig.get();
    }

    // Per-player staff cooldowns: the game time each ability is ready again, keyed by UUID + ability key.
    private static final Map<String, Long> READY =
            new HashMap<>();

    /**
     * Reads the stored ready time under the player's UUID string followed directly by the ability
     * key. A missing entry, or a time at or before now, means ready. Otherwise the remaining ticks
     * are rounded up to whole seconds for the action-bar message: ready at 1000, now 975 gives 25
     * / 20 = 1.25, shown as 2. It never writes a cooldown; callers do that after a successful
     * cast.
     */
    private static boolean ready(ServerPlayer player, String key) {
        Long at = READY.get(player.getUUID() + key);
        if (at != null && at > player.serverLevel().getGameTime()) {
            int secs = (int) Math.ceil((at - player.serverLevel().getGameTime()) / 20.0);
            player.displayClientMessage(Component.translatable(
                            "item.trnightmare.legend_staff.cooldown", secs)
                    .withStyle(ChatFormatting.GRAY), true);
            return false;
        }
        return true;
    }

    /**
     * Stores an absolute game time, now plus at least one tick, so a zero or negative configured
     * cooldown still blocks the rest of the current tick. Calling it again overwrites the earlier
     * entry for the same key.
     */
    private static void cooldown(ServerPlayer player, String key, int ticks) {
        READY.put(player.getUUID() + key, player.serverLevel().getGameTime() + Math.max(1, ticks));
    }

    /**
     * Creative players and non-positive costs skip the check entirely. A positive result from
     * EnergyHelper.isOutOfMagiculeConsuming is taken as a shortfall, and the cast is refused with
     * a message. Callers run ready first in a short-circuit ||, so a press during cooldown never
     * reaches this payment.
     */
    private static boolean pay(ServerPlayer player, double cost) {
        if (cost <= 0.0 || player.getAbilities().instabuild) return true;
        if (EnergyHelper.isOutOfMagiculeConsuming(player, cost) > 0.0) {
            player.displayClientMessage(Component.translatable("item.trnightmare.legend_staff.no_magicules")
                    .withStyle(ChatFormatting.RED), true);
            return false;
        }
        return true;
    }

    /** Spell-FX look tagged with a material and a shape style. */
    private static CompoundTag look(SpellElement element, int style, int primary, int glow,
                                    String material, int shape) {
        // Starts from the element's default visual, overrides style and both colours, then adds
        // the extra material and shape_style keys to the saved tag.
        CompoundTag tag = SpellVisual.defaults(element).withStyle(style).withPrimary(primary)
                .withSecondary(glow).save();
        tag.putString("material", material);
        tag.putInt("shape_style", shape);
        return tag;
    }

    /**
     * Plain variant: element defaults, with the element's own id as the material and no
     * shape_style key.
     */
    private static CompoundTag look(SpellElement element) {
        CompoundTag tag = SpellVisual.defaults(element).save();
        tag.putString("material", element.id());
        return tag;
    }

    /** Send one staff effect around the start point: start/end are absolute world points. */
    private static void fx(ServerLevel level, LivingEntity caster, int kind, Vec3 start, Vec3 end,
                           float scale, int ttl, CompoundTag look) {
        // Sends the payload out from the start point, with a fresh random long drawn from the
        // level for each effect.
        SpellcraftFxPayload.send(level, start, new SpellcraftFxPayload(kind, caster.getId(), start, end,
                scale, ttl, look, level.getRandom().nextLong()));
    }

    /** The staff tip in world space: ahead of the eyes, a little to the right and below. */
    private static Vec3 tip(LivingEntity caster) {
        // The cross product of the look vector with world up gives a horizontal sideways axis. It
        // shrinks to near zero when looking straight up or down, so the +X axis stands in then,
        // avoiding normalizing a zero vector. The result is 0.9 along the look, 0.30 sideways and
        // 0.10 down from the eyes.
        Vec3 look = caster.getLookAngle();
        Vec3 side = look.cross(new Vec3(0, 1, 0));
        side = side.lengthSqr() < 1.0e-4 ? new Vec3(1, 0, 0) : side.normalize();
        return caster.getEyePosition().add(look.scale(0.9)).add(side.scale(0.30)).add(0, -0.10, 0);
    }

    /**
     * Either hand counts, so an off-hand staff satisfies the check as well.
     */
    private static boolean holding(LivingEntity caster, LegendWeaponItem.Legend legend) {
        for (ItemStack stack : new ItemStack[]{caster.getMainHandItem(), caster.getOffhandItem()}) {
            if (stack.getItem() instanceof LegendWeaponItem leg && leg.legend() == legend) return true;
        }
        return false;
    }

    // ---- Frieren spells --------------------------------------------------------------------------

    private static final Set<String> FRIEREN_SPELLS = Set.of(
            "zoltraak", "field_of_flowers", "vollzanbel", "judradjim");

    /**
     * A null instance or null skill id counts as not a Frieren spell. Otherwise the namespace must
     * be trnightmare and the path one of the four names in FRIEREN_SPELLS.
     */
    private static boolean frierenSpell(@Nullable ManasSkillInstance instance) {
        if (instance == null) return false;
        var id = instance.getSkillId();
        return id != null && "trnightmare".equals(id.getNamespace())
                && FRIEREN_SPELLS.contains(id.getPath());
    }

    /**
     * Magicule cost multiplier for the Frieren spell set while holding the Frieren staff.
     */
    public static float spellCostMultiplier(LivingEntity caster, @Nullable ManasSkillInstance instance) {
        // The configured factor is clamped to 0..1, so the staff can only lower the cost: 0.6
        // charges 60%, while 1.5 is cut back to 1.0, full price.
        if (frierenSpell(instance) && holding(caster, LegendWeaponItem.Legend.FRIEREN_STAFF)) {
            return (float) Mth.clamp(cfg().frierenSpellCost, 0.0, 1.0);
        }
        return 1.0F;
    }

    // ---- Staff of Ainz Ooal Gown: eight-gem wheel ---------------------------------------------

    private static final int GEMS = 8;
    /** Gem that summons a primal elemental instead of firing a bolt. */
    private static final int SUMMON_GEM = 7;

    /**
     * Indexed by gem 0 to 6. Gem 7 never reaches these arrays because gemCast sends it to the
     * summon, so both arrays hold SUMMON_GEM entries. GEM_DAMAGE below must keep the same order as
     * this array.
     */
    private static final SpellElement[] GEM_ELEMENTS = {
            SpellElement.FLAME, SpellElement.ICE, SpellElement.LIGHTNING, SpellElement.EARTH,
            SpellElement.HOLY, SpellElement.DARKNESS, SpellElement.VOID
    };
    /**
     * Java cannot create a generic array directly, so a wildcard array is built and cast to the
     * typed array.
     */
    @SuppressWarnings("unchecked")
    private static final ResourceKey<DamageType>[] GEM_DAMAGE = (ResourceKey<DamageType>[]) new ResourceKey<?>[]{
            TensuraDamageTypes.FIRE_ELEMENTAL, TensuraDamageTypes.ICE_ELEMENTAL,
            TensuraDamageTypes.LIGHTNING_ELEMENTAL, TensuraDamageTypes.EARTH_ELEMENTAL,
            TensuraDamageTypes.HOLY_DAMAGE, TensuraDamageTypes.DARKNESS_ELEMENTAL,
            TensuraDamageTypes.SPACE_ELEMENTAL
    };

    /**
     * Entity ids under the tensura namespace, resolved in the registry only at summon time.
     */
    private static final List<String> PRIMALS = List.of("salamander", "sylphide", "undine", "war_gnome");

    /**
     * With no custom data the gem is 0, and an absent key also reads as 0 via CompoundTag.getInt.
     * The clamp to 0..7 keeps any stored value from indexing the element and damage arrays out of
     * range.
     */
    public static int gem(ItemStack stack) {
        CustomData data = stack.get(DataComponents.CUSTOM_DATA);
        return data == null ? 0 : Mth.clamp(data.copyTag().getInt(TAG_GEM), 0, GEMS - 1);
    }

    /**
     * TAG_GEM lives in the staff stack's custom data. TAG_EXPLOSION_DAY lives in the player's
     * persistent data and holds the day index of the last paid explosion.
     */
    private static final String TAG_GEM = "trnightmare_gem";
    private static final String TAG_EXPLOSION_DAY = "trnightmare_explosion_day";

    // ---- Per-item dispatch --------------------------------------------------------------------

    /** Primary dispatch; returns true if the press was consumed as a cast. */
    public static boolean primary(ServerPlayer player, LegendStaffItem item, ItemStack stack) {
        // Any legend not listed returns false, so the press is not consumed as a cast.
        return switch (item.legend()) {
            case FRIEREN_STAFF -> zoltraak(player);
            case FERN_STAFF -> barrage(player);
            case STAFF_OF_AINZ_OOAL_GOWN -> gemCast(player, stack);
            default -> false;
        };
    }

    /** Secondary dispatch for the non-chant staffs. */
    public static boolean secondary(ServerPlayer player, LegendStaffItem item, ItemStack stack) {
        // Mirrors primary: unlisted legends return false. The Ainz branch only changes the
        // selected gem and always reports a cast.
        return switch (item.legend()) {
            case FRIEREN_STAFF -> defensiveMagic(player);
            case FERN_STAFF -> goDark(player);
            case STAFF_OF_AINZ_OOAL_GOWN -> cycleGem(player, stack);
            default -> false;
        };
    }

    /** Held-tick hook: Frieren concealment and Ainz Ooal Gown undead buffs. */
    public static void held(ServerPlayer player, LegendStaffItem item) {
        // Both buffs use a 40-tick duration, so they persist only while calls to this method keep
        // renewing them. A negative frierenConcealment disables the Frieren buff; otherwise it is
        // used directly as the amplifier. The Ainz buff reaches only live undead Mobs that
        // implement OwnableEntity with this player's UUID as owner, inside a box inflated by the
        // configured radius.
        LegendStaffConfig c = cfg();
        if (item.legend() == LegendWeaponItem.Legend.FRIEREN_STAFF && c.frierenConcealment >= 0) {
            player.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(
                    TensuraMobEffects.PRESENCE_CONCEALMENT), 40, c.frierenConcealment, false, false, true));
        } else if (item.legend() == LegendWeaponItem.Legend.STAFF_OF_AINZ_OOAL_GOWN
                && c.ainzUndeadRadius > 0) {
            for (Mob mob : player.serverLevel().getEntitiesOfClass(Mob.class,
                    player.getBoundingBox().inflate(c.ainzUndeadRadius),
                    m -> m.isAlive() && m.getType().is(EntityTypeTags.UNDEAD)
                            && m instanceof OwnableEntity own
                            && player.getUUID().equals(own.getOwnerUUID()))) {
                mob.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(
                        TensuraMobEffects.STRENGTHEN), 40, 1, false, false, true));
                mob.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(
                        TensuraMobEffects.PROTECTION), 40, 0, false, false, true));
            }
        }
    }

    // ---- Frieren staff ------------------------------------------------------------------------

    private static boolean zoltraak(ServerPlayer player) {
        LegendStaffConfig c = cfg();
        // Cooldown is checked before payment, and both must pass before any effect or cooldown is
        // applied.
        if (!ready(player, "zoltraak") || !pay(player, c.frierenZoltraakCost)) return false;
        ServerLevel level = player.serverLevel();
        Vec3 start = tip(player);
        // An aimed enemy in range supplies both the hit and the beam end; with none, the beam
        // still draws to the point looked at and nothing is damaged.
        LivingEntity target = MiscSpellTargets.aimedEnemy(player, c.frierenZoltraakRange);
        Vec3 end = target != null ? target.getBoundingBox().getCenter()
                : MiscSpellTargets.lookPoint(level, player, c.frierenZoltraakRange);
        // One instant magic hit on the aimed enemy, ignoring its invulnerability frames.
        if (target != null) {
            target.invulnerableTime = 0;
            target.hurt(level.damageSources().source(TensuraDamageTypes.MAGIC_GENERIC, player),
                    (float) c.frierenZoltraakDamage);
        }
        // Kind 15: a beam from the staff tip to the target or the look point.
        Grimoire.fx(level, end, 15, player.getId(), -1, start, end, 0, 0.55f, 0L);
        level.playSound(null, start.x, start.y, start.z, SoundEvents.BEACON_POWER_SELECT,
                SoundSource.PLAYERS, 1.0F, 1.8F);
        ArtSupport.playClip(player, "spell_cast_beam");
        // The cooldown starts only after a completed cast, so a refused press leaves the previous
        // cooldown untouched.
        cooldown(player, "zoltraak", c.frierenZoltraakCooldown);
        return true;
    }

    // ---- Frieren staff: defensive barrier -----------------------------------------------------

    /** A standing ward: absorbs projectiles and attacks on its owner until it breaks or times out. */
    private static final class Shield {
        /**
         * Level, owner and expiry are fixed at creation. health is the only mutable field, lowered
         * by both the tick sweep and the damage handler.
         */
        final ServerLevel level;
        final ServerPlayer owner;
        /**
         * Absolute game time after which the tick sweep drops the shield.
         */
        final long until;
        /**
         * Starting health, kept so the visual can show the remaining fraction.
         */
        final double max;
        double health;

        Shield(ServerLevel level, ServerPlayer owner, long until, double max) {
            this.level = level;
            this.owner = owner;
            this.until = until;
            this.max = max;
            this.health = max;
        }
    }

    /**
     * At most one shield per player UUID. Recasting replaces the old shield with a fresh one at
     * full health.
     */
    private static final Map<UUID, Shield> SHIELDS = new HashMap<>();

    /** Snow-white shield look (primary #A8DCFF, glow #F4FBFF). */
    private static CompoundTag shieldLook() {
        return look(SpellElement.LIGHT, 5, 0xA8DCFF, 0xF4FBFF, "light", 1);
    }

    private static boolean defensiveMagic(ServerPlayer player) {
        LegendStaffConfig c = cfg();
        if (!ready(player, "shield") || !pay(player, c.frierenShieldCost)) return false;
        ServerLevel level = player.serverLevel();
        // Expiry is now plus at least one second of ticks: 8 seconds cast at game time 1000 gives
        // 1160. Health is floored at 1.0, so a fresh shield never starts already broken.
        Shield shield = new Shield(level, player,
                level.getGameTime() + Math.max(1, c.frierenShieldSeconds) * 20L,
                Math.max(1.0, c.frierenShieldHealth));
        SHIELDS.put(player.getUUID(), shield);
        // Shown at once rather than waiting for the next 10-tick refresh in the tick sweep.
        pingShield(shield);
        ArtSupport.playClip(player, "spell_cast_self");
        level.playSound(null, player.getX(), player.getY(), player.getZ(),
                SoundEvents.BEACON_ACTIVATE, SoundSource.PLAYERS, 1.0F, 1.7F);
        cooldown(player, "shield", c.frierenShieldCooldown);
        return true;
    }

    private static void pingShield(Shield shield) {
        // The end vector is not a position here: its x carries the health fraction, so 30 of 50
        // health sends 0.6. The scale is the configured shield radius.
        fx(shield.level, shield.owner, 14, shield.owner.position(),
                new Vec3(shield.health / shield.max, 0, 0), (float) cfg().frierenShieldRadius,
                14, shieldLook());
    }

    private static void breakShield(Shield shield) {
        // Only plays the effect and sound; every caller removes the shield from SHIELDS itself.
        Vec3 at = shield.owner.getBoundingBox().getCenter();
        fx(shield.level, shield.owner, 2, at, at, (float) cfg().frierenShieldRadius,
                14, shieldLook());
        shield.level.playSound(null, at.x, at.y, at.z, SoundEvents.GLASS_BREAK,
                SoundSource.PLAYERS, 1.4F, 1.2F);
    }

    /** Projectile sweep: projectiles not owned by the shield's owner are destroyed inside the bubble and cost it health. */
    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        // Skips all work on ticks when no shield exists.
        if (SHIELDS.isEmpty()) return;
        MinecraftServer server = event.getServer();
        LegendStaffConfig c = cfg();
        for (Iterator<Shield> it = SHIELDS.values().iterator(); it.hasNext(); ) {
            Shield s = it.next();
            if (s.level.getServer() != server) continue; // belongs to another server
            long now = s.level.getGameTime();
            // A shield ends when its time is up, its owner dies, or the owner has left the
            // shield's level. Removal goes through the iterator so the map can shrink during the
            // loop.
            if (now > s.until || !s.owner.isAlive() || s.owner.level() != s.level) {
                it.remove();
                continue;
            }
            Vec3 center = s.owner.getBoundingBox().getCenter();
            // The radius is floored at 0.5 and padded by 0.4: radius 3 gives 3.4. The cube query
            // is narrowed by the distance filter to a sphere. Projectiles owned by the shield's
            // owner are left alone.
            double r = Math.max(0.5, c.frierenShieldRadius) + 0.4;
            for (Projectile projectile : s.level.getEntitiesOfClass(Projectile.class,
                    new AABB(center, center).inflate(r),
                    p -> p.isAlive() && p.getOwner() != s.owner
                            && p.position().distanceTo(center) <= r)) {
                projectile.discard();
                // A negative per-projectile cost is treated as zero. Several projectiles in one
                // tick can push health below zero; it is checked once after the loop.
                s.health -= Math.max(0.0, c.frierenShieldPerProjectile);
                s.level.playSound(null, projectile.getX(), projectile.getY(), projectile.getZ(),
                        SoundEvents.AMETHYST_BLOCK_HIT, SoundSource.PLAYERS, 1.0F, 1.6F);
            }
            if (s.health <= 0.0) {
                breakShield(s);
                it.remove();
            } else if (now % 10L == 0L) {
                pingShield(s);
            }
        }
    }

    /** Clears a player's shield, ambush window and cooldowns on logout. */
    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Cooldown keys start with the UUID string, so a prefix match drops every ability cooldown
        // of this player at once.
        UUID id = event.getEntity().getUUID();
        SHIELDS.remove(id);
        AMBUSH.remove(id);
        READY.keySet().removeIf(key -> key.startsWith(id.toString()));
    }

    /** Absorb damage with the shield first; then boost Frieren spells cast while holding the Frieren staff. */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onIncomingDamage(LivingIncomingDamageEvent event) {
        LivingEntity victim = event.getEntity();
        // Client-side events and non-positive amounts are ignored. The LOW priority runs this
        // after normal-priority listeners, so it sees their adjusted amount.
        if (victim.level().isClientSide() || event.getAmount() <= 0.0F) return;

        // Only damage with a causing entity other than the victim is absorbed, so falls, fire and
        // self-damage pass through. With 20 health and a 30 hit, 20 is absorbed, 10 passes and the
        // shield breaks; with a 12 hit, health drops to 8 and the amount to 0.
        Shield shield = SHIELDS.get(victim.getUUID());
        if (shield != null && event.getSource().getEntity() != null
                && event.getSource().getEntity() != victim) {
            double absorbed = Math.min(shield.health, event.getAmount());
            shield.health -= absorbed;
            event.setAmount((float) (event.getAmount() - absorbed));
            if (shield.health <= 0.0) {
                breakShield(shield);
                SHIELDS.remove(victim.getUUID());
            } else {
                pingShield(shield);
            }
            if (event.getAmount() <= 0.0F) {
                // Fully absorbed hits cancel the event and return before the damage boost below.
                event.setCanceled(true);
                return;
            }
        }

        // Frieren spells deal extra damage while the attacker holds the Frieren staff.
        if (event.getSource() instanceof TensuraDamageSource tensura
                && event.getSource().getEntity() instanceof LivingEntity attacker
                && frierenSpell(tensura.tensura$getAbilityInstance())
                && holding(attacker, LegendWeaponItem.Legend.FRIEREN_STAFF)) {
            // The factor is 1 plus the bonus floored at zero, so 0.25 gives x1.25 and a negative
            // value adds nothing. It applies to whatever remains after any shield absorption. The
            // ability instance comes from tensura$getAbilityInstance, checked with the same rule
            // as the cost multiplier.
            event.setAmount(event.getAmount()
                    * (float) (1.0 + Math.max(0.0, cfg().frierenSpellDamage)));
        }
    }

    // ---- Fern staff ---------------------------------------------------------------------------

    /** Fern's ambush window: her next barrage within it is empowered. */
    private static final Map<UUID, Long> AMBUSH = new HashMap<>();

    /**
     * Each barrage checks its own cooldown and pays before any ambush bonus is read.
     */
    private static boolean barrage(ServerPlayer player) {
        LegendStaffConfig c = cfg();
        if (!ready(player, "barrage") || !pay(player, c.fernBarrageCost)) return false;
        ServerLevel level = player.serverLevel();
        long now = level.getGameTime();
        // The ambush entry is removed whether or not it has expired, so any barrage ends the
        // window.
        Long ambushUntil = AMBUSH.remove(player.getUUID()); // the ambush is spent by firing
        // The bonus applies only if the window ends at or after now, and the multiplier is floored
        // at 1 so it never weakens the bolt: 6 damage with 2.5 gives 15.
        float damage = (float) (c.fernBoltDamage
                * (ambushUntil != null && ambushUntil >= now
                        ? Math.max(1.0, c.fernAmbushMultiplier) : 1.0));

        LivingEntity focus = MiscSpellTargets.aimedEnemy(player, c.fernRange);
        DamageSource source = level.damageSources().source(TensuraDamageTypes.MAGIC_GENERIC, player);
        // spec.speed() also scales each bolt's launch velocity below.
        GrimoireSeekers.Spec spec = new GrimoireSeekers.Spec(
                1.3, 0.28, damage, 0.8, 60, 1, false);
        Vec3 look = player.getLookAngle();
        Vec3 side = look.cross(new Vec3(0, 1, 0));
        side = side.lengthSqr() < 1.0e-4 ? new Vec3(1, 0, 0) : side.normalize();
        // The cross of side and look gives an up axis perpendicular to both, so side and up span
        // the plane across the aim.
        Vec3 up = side.cross(look).normalize();
        // At least one bolt, which also keeps the angle division below from dividing by zero.
        int bolts = Math.max(1, c.fernBolts);
        // Bolts leave the tip in a ring around the look direction.
        for (int i = 0; i < bolts; i++) {
            // Bolts are spaced evenly around a circle: six bolts sit 60 degrees apart. Each starts
            // 0.21 (0.35 x 0.6) off the tip and heads along the look tilted by the full 0.35
            // offset, then normalized to the spec speed; all share the aimed enemy as focus.
            double angle = (Math.PI * 2) * i / bolts;
            Vec3 spread = side.scale(Math.cos(angle) * 0.35).add(up.scale(Math.sin(angle) * 0.35));
            GrimoireSeekers.launch(level, player, source, spec,
                    tip(player).add(spread.scale(0.6)), look.add(spread).normalize().scale(spec.speed()),
                    focus, i * 2);
        }
        level.playSound(null, player.getX(), player.getEyeY(), player.getZ(),
                SoundEvents.AMETHYST_BLOCK_RESONATE, SoundSource.PLAYERS, 1.2F, 1.6F);
        ArtSupport.playClip(player, "spell_cast_project");
        cooldown(player, "barrage", c.fernBarrageCooldown);
        return true;
    }

    /** Fern stealths and arms the ambush bonus on her next barrage. */
    private static boolean goDark(ServerPlayer player) {
        LegendStaffConfig c = cfg();
        // Only the cooldown gates this; there is no magicule cost.
        if (!ready(player, "dark")) return false;
        ServerLevel level = player.serverLevel();
        // The hide duration is at least 20 ticks, and the same duration sets the ambush window
        // below.
        int ticks = Math.max(1, c.fernHideSeconds) * 20;
        player.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(
                TensuraMobEffects.PRESENCE_CONCEALMENT), ticks, Math.max(0, c.fernHideLevel),
                false, false, true));
        // Shake anyone already fixated on her.
        for (Mob mob : level.getEntitiesOfClass(Mob.class,
                player.getBoundingBox().inflate(c.fernHideRadius), m -> m.getTarget() == player)) {
            // Only mobs currently targeting her are affected. Their last-attacker record is also
            // cleared, so it does not keep pointing at her.
            mob.setTarget(null);
            mob.setLastHurtByMob(null);
        }
        // The window ends when the concealment ends, so a barrage fired while hidden gets the
        // bonus.
        AMBUSH.put(player.getUUID(), level.getGameTime() + ticks);

        ArtSupport.playClip(player, "spell_cast_self");
        // A dark burst around the player.
        fx(level, player, 2, player.getBoundingBox().getCenter(), player.position(),
                1.4F, 14, look(SpellElement.DARKNESS, 4, 0x6A3AA8, 0xD8C8FF, "darkness", 0));
        level.playSound(null, player.getX(), player.getY(), player.getZ(),
                SoundEvents.ILLUSIONER_MIRROR_MOVE, SoundSource.PLAYERS, 0.8F, 1.4F);
        player.displayClientMessage(Component.translatable(
                "item.trnightmare.fern_staff.hidden").withStyle(ChatFormatting.DARK_PURPLE), true);
        cooldown(player, "dark", c.fernHideCooldown);
        return true;
    }

    // ---- Megumin staff: chanted explosion -----------------------------------------------------

    /** Once-per-day gate; creative players bypass it. */
    public static boolean canChant(ServerPlayer player) {
        // The day index is day time divided by 24000: day time 50000 is day 2. A stored day equal
        // to or above the current one means today's explosion is spent. Creative players, or a
        // disabled once-per-day option, always pass. A refusal also shows the spent message.
        LegendStaffConfig c = cfg();
        if (!c.meguminOncePerDay || player.getAbilities().instabuild) return true;
        long day = player.serverLevel().getDayTime() / 24000L;
        var tag = player.getPersistentData();
        if (tag.contains(TAG_EXPLOSION_DAY) && tag.getLong(TAG_EXPLOSION_DAY) >= day) {
            player.displayClientMessage(Component.translatable(
                    "item.trnightmare.megumin_staff.spent").withStyle(ChatFormatting.RED), true);
            return false;
        }
        return true;
    }

    private static CompoundTag explosionLook() {
        return look(SpellElement.FLAME, 1, 0xD8232A, 0xFF9A3A, "flame", 0);
    }

    /** Chant tick: starts the chant animation and every 10 ticks previews the blast zone at the aim point. */
    public static void chantTick(ServerPlayer player, int held) {
        // held is supplied by the caller as the chant length so far. The chant animation starts
        // when held is 1 or less, and the preview and sound run only on multiples of 10.
        LegendStaffConfig c = cfg();
        int full = Math.max(1, c.meguminChantTicks);
        if (held <= 1) SpellCastAnimations.chant(player, "spell_chant_spirit");
        if (held % 10 != 0) return;
        ServerLevel level = player.serverLevel();
        Vec3 point = SlayerArts.aimPoint(level, player, c.meguminRange);
        // Progress is capped at 1, and the preview scale runs from 35% to 100% of the radius:
        // radius 12 with a 60-tick chant at held 30 gives 12 x 0.675 = 8.1.
        float progress = Math.min(1.0F, held / (float) full);
        // The zone grows toward its true radius as the chant completes.
        fx(level, player, 5, point, point,
                (float) (c.meguminRadius * (0.35 + 0.65 * progress)), 14, explosionLook());
        level.playSound(null, player.getX(), player.getEyeY(), player.getZ(),
                held >= full ? SoundEvents.BEACON_POWER_SELECT : SoundEvents.FIRECHARGE_USE,
                SoundSource.PLAYERS, 0.6F + 0.6F * progress, 0.6F + 0.8F * progress);
        // The ready message fires only when held equals the chant length exactly on a 10-tick
        // step, so it appears only when that length is a multiple of 10.
        if (held == full) {
            player.displayClientMessage(Component.translatable(
                    "item.trnightmare.megumin_staff.ready").withStyle(ChatFormatting.RED), true);
        }
    }

    /** Release: a fully chanted cast explodes; an unfinished or already-spent cast fizzles instead. */
    public static void release(ServerPlayer player, int held) {
        // The chant clip is stopped on every release, whether the cast succeeds or fizzles.
        LegendStaffConfig c = cfg();
        ServerLevel level = player.serverLevel();
        ArtSupport.stopClip(player, "spell_chant_spirit");
        // A chant that is too short, or a day already spent, produces only the fizzle flash and
        // returns. It costs nothing and records no day.
        if (held < Math.max(1, c.meguminChantTicks) || !canChant(player)) {
            // A fizzle flash at the staff tip.
            Vec3 tip = tip(player);
            ExplosionBlasts.fx(level, tip, new ExplosionMagicFxPacket(8, player.getId(), -1,
                    tip, tip, 0, 0.6f, level.getRandom().nextLong()));
            return;
        }
        ArtSupport.playClip(player, "spell_cast_area");
        Vec3 center = SlayerArts.aimPoint(level, player, c.meguminRange);
        // The radius is floored at 1 and damage at 0. Block damage uses 70% of the radius: radius
        // 10 breaks terrain out to 7.
        double radius = Math.max(1.0, c.meguminRadius);
        float damage = (float) Math.max(0.0, c.meguminDamage);
        DamageSource source = level.damageSources().source(
                TensuraDamageTypes.FIRE_ELEMENTAL, player);
        // The target filter accepts every candidate, so ExplosionBlasts.blast alone decides who is
        // hit.
        ExplosionBlasts.blast(level, player, center, radius, damage, source, 2.5, target -> true);

        // Blast visuals and sound, then optional terrain damage.
        ExplosionBlasts.fx(level, center, new ExplosionMagicFxPacket(6, player.getId(), -1,
                center, center, 0, (float) radius, level.getRandom().nextLong()));
        ExplosionBlasts.blastFx(level, player, center, radius, level.getRandom().nextLong());
        ExplosionBlasts.boom(level, center, 6.0F, 0.5F);
        if (c.meguminBreaksBlocks) {
            ExplosionBlasts.terrain(level, player, center, radius * 0.7, damage);
        }

        // The price: magicules drained to nothing, then collapse debuffs.
        if (!player.getAbilities().instabuild) {
            // Non-creative casters have magicules set to zero and gain three debuffs for the
            // collapse time, at least one second. Only they record today's day index, so creative
            // casts never spend the day.
            IExistence existence = TensuraStorages.getExistenceFrom(player);
            existence.setMagicule(0.0);
            int ticks = Math.max(1, c.meguminCollapseSeconds) * 20;
            player.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(
                    TensuraMobEffects.BURDEN), ticks, 3, false, true, true));
            player.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(
                    TensuraMobEffects.MOVEMENT_INTERFERENCE), ticks, 2, false, true, true));
            player.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(
                    TensuraMobEffects.FRAGILITY), ticks, 0, false, true, true));
            player.getPersistentData().putLong(TAG_EXPLOSION_DAY, level.getDayTime() / 24000L);
        }
        player.displayClientMessage(Component.translatable(
                "item.trnightmare.megumin_staff.cast").withStyle(ChatFormatting.RED), true);
    }

    // ---- Staff of Ainz Ooal Gown: gem casts ---------------------------------------------------

    /** Advances the selected gem; gem 7 summons a primal elemental. */
    private static boolean cycleGem(ServerPlayer player, ItemStack stack) {
        // Wraps from 7 back to 0. The custom data tag is copied, edited and stored as a new
        // component instead of being changed in place. There is no cost or cooldown.
        int next = (gem(stack) + 1) % GEMS;
        CompoundTag tag = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        tag.putInt(TAG_GEM, next);
        stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
        player.displayClientMessage(Component.translatable(
                        "item.trnightmare.staff_of_ainz_ooal_gown.gem." + next)
                .withStyle(ChatFormatting.LIGHT_PURPLE), true);
        // The chime's pitch rises with the gem: 0.8 for gem 0 up to 1.5 for gem 7.
        player.serverLevel().playSound(null, player.getX(), player.getY(), player.getZ(),
                SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.PLAYERS, 1.0F, 0.8F + next * 0.1F);
        return true;
    }

    private static boolean gemCast(ServerPlayer player, ItemStack stack) {
        // Gem 7 summons; gems 0 to 6 fire a bolt in that gem's element.
        int gem = gem(stack);
        if (gem == SUMMON_GEM) return summonPrimal(player);
        return gemBolt(player, gem);
    }

    /** Bolt in the selected gem's element. */
    private static boolean gemBolt(ServerPlayer player, int gem) {
        LegendStaffConfig c = cfg();
        // All bolt gems share the single gem cooldown key, so switching gems does not skip the
        // cooldown.
        if (!ready(player, "gem") || !pay(player, c.ainzBoltCost)) return false;
        ServerLevel level = player.serverLevel();
        // The element and the damage type come from the same index, which keeps each bolt's look
        // and damage in one element.
        SpellElement element = GEM_ELEMENTS[gem];
        CompoundTag look = look(element);
        Vec3 start = tip(player);
        LivingEntity target = MiscSpellTargets.aimedEnemy(player, c.ainzBoltRange);
        Vec3 end = target != null ? target.getBoundingBox().getCenter()
                : MiscSpellTargets.lookPoint(level, player, c.ainzBoltRange);
        if (target != null) {
            target.invulnerableTime = 0;
            target.hurt(level.damageSources().source(GEM_DAMAGE[gem], player),
                    (float) c.ainzBoltDamage);
        }
        // A bolt from the tip plus a burst where it lands.
        fx(level, player, 1, start, end, 0.3f, 10, look);
        // The burst is drawn at the end point even on a miss, where it marks the look point.
        fx(level, player, 2, end, end, 1.4f, 14, look);
        level.playSound(null, start.x, start.y, start.z, SoundEvents.AMETHYST_BLOCK_CHIME,
                SoundSource.PLAYERS, 1.4F, 1.2F);
        ArtSupport.playClip(player, "spell_cast_project");
        cooldown(player, "gem", c.ainzBoltCooldown);
        return true;
    }

    /** Gem 7: summons a random primal elemental, tamed to the player, for a limited time. */
    private static boolean summonPrimal(ServerPlayer player) {
        LegendStaffConfig c = cfg();
        // The cooldown is checked before the random pick; payment waits until the entity type
        // resolves, so an unknown id costs nothing.
        if (!ready(player, "primal")) return false;
        ServerLevel level = player.serverLevel();
        String id = PRIMALS.get(level.getRandom().nextInt(PRIMALS.size()));
        EntityType<?> type = BuiltInRegistries.ENTITY_TYPE.getOptional(
                ResourceLocation.fromNamespaceAndPath("tensura", id)).orElse(null);
        if (type == null || !pay(player, c.ainzElementalCost)) return false;
        Entity entity = type.create(level);
        // A created entity that is not a Mob is discarded at once and the cast fails.
        if (!(entity instanceof Mob mob)) {
            if (entity != null) entity.discard();
            return false;
        }
        // The elemental appears at the look point within 6 blocks, facing the player's yaw. It is
        // finalized before it is added to the level, tamed only if it is a TamableAnimal, and
        // tagged so it can be recognised later.
        Vec3 at = MiscSpellTargets.lookPoint(level, player, 6.0);
        mob.moveTo(at.x, at.y, at.z, player.getYRot(), 0.0F);
        mob.finalizeSpawn(level, level.getCurrentDifficultyAt(mob.blockPosition()),
                MobSpawnType.MOB_SUMMONED, null);
        if (mob instanceof TamableAnimal tame) tame.tame(player);
        mob.addTag("trnightmare_primal_elemental");
        level.addFreshEntity(mob);

        // After the configured time the elemental vanishes in a burst.
        UUID summoned = mob.getUUID();
        // The despawn is scheduled by UUID rather than by entity reference. If the elemental is
        // already dead or gone when the delay ends, nothing happens. The delay is at least 20
        // ticks.
        SpellcraftTasks.later(level, Math.max(1, c.ainzElementalSeconds) * 20, () -> {
            Entity living = level.getEntity(summoned);
            if (living != null && living.isAlive()) {
                fx(level, player, 2, living.position().add(0, living.getBbHeight() * 0.5, 0),
                        living.position(), 1.6f, 14, look(SpellElement.SPACE));
                living.discard();
            }
        });

        fx(level, player, 2, at.add(0, mob.getBbHeight() * 0.5, 0), at,
                2.0f, 18, look(SpellElement.SPACE));
        level.playSound(null, at.x, at.y, at.z, SoundEvents.EVOKER_PREPARE_SUMMON,
                SoundSource.PLAYERS, 1.4F, 0.8F);
        ArtSupport.playClip(player, "spell_cast_summon");
        // The primal cooldown is separate from the bolt cooldown, so summoning and firing bolts do
        // not block each other.
        cooldown(player, "primal", c.ainzElementalCooldown);
        return true;
    }
}
