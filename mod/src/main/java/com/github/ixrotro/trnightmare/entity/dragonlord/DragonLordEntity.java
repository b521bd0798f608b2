/*
 * Runs a one-per-element dragon boss: at spawn it picks an element whose Lord is not alive in
 * DragonLordData, claims that element on its first server tick, and re-checks ownership every 100
 * ticks, discarding itself if the claim is lost. Hostility is a UUID-to-expiry map that only
 * provoke fills (and the save restores), and it gates targeting, the boss bar, the Arcane time
 * stop and kinship. The tick runs once-a-second upkeep and an EP rescan every 40 ticks, while the
 * shared engine calls chooseAction, idleDragon, idleFly and tickAction to run the tail sweep (6),
 * roar (7) and perch (8). When health falls to the configured floor, a ceremony roar plays, and
 * its end flips the phase to two and heals via BossPhaseHeal. Death records the kill, drops the
 * tome or lacrima plus configured loot, and broadcasts it.
 */
package com.github.ixrotro.trnightmare.entity.dragonlord;

import com.github.ixrotro.trnightmare.compat.tensura.LegacySkillHelper;
import com.github.ixrotro.trnightmare.config.mechanic.DragonSlayerConfig;
import com.github.ixrotro.trnightmare.entity.BossPhaseHeal;
import com.github.ixrotro.trnightmare.entity.sentientboss.AbstractTrWingedDragonBossEntity;
import com.github.ixrotro.trnightmare.entity.sentientboss.SentientBossDefinition;
import com.github.ixrotro.trnightmare.event.TimestopHandler;
import com.github.ixrotro.trnightmare.feature.combat.DamagePhaseGate;
import com.github.ixrotro.trnightmare.feature.dragonslayer.ArcaneDragon;
import com.github.ixrotro.trnightmare.feature.dragonslayer.DragonElement;
import com.github.ixrotro.trnightmare.feature.dragonslayer.DragonSlayerOrigin;
import com.github.ixrotro.trnightmare.feature.dragonslayer.lord.DragonLordData;
import com.github.ixrotro.trnightmare.registry.DragonSlayerRegistry;
import com.github.ixrotro.trnightmare.registry.NightmareMobEffects;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.impl.SkillStorage;
import io.github.manasmods.tensura.damage.TensuraDamageTypes;
import io.github.manasmods.tensura.entity.template.PlayerLikeEntity;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.util.SubordinateHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.Util;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.TextColor;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.BossEvent;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * The elemental Dragon Lord: a unique world boss built on the shared
 * winged-dragon engine ({@link AbstractTrWingedDragonBossEntity}), styled and
 * equipped by its {@link DragonElement}. Balance numbers are read from
 * {@link DragonSlayerConfig.DragonLord} on each use.
 */
public class DragonLordEntity extends AbstractTrWingedDragonBossEntity implements DamagePhaseGate {

    /** Persistent-data flag passed to the uniqueness claim; removed once read. */
    public static final String FORCED_TAG = "trnightmare_dragon_lord_forced";

    /** What the current roar is for. */
    private static final int ROAR_ATTACK = 0;
    private static final int ROAR_CEREMONY = 1;
    private static final int ROAR_TEACH = 2;

    /** Chosen at spawn and synced to clients. */
    private static final EntityDataAccessor<Integer> ELEMENT =
            SynchedEntityData.defineId(DragonLordEntity.class, EntityDataSerializers.INT);

    /** Base definition; health, armor and scale are overridden from the config. */
    public static final SentientBossDefinition DEF = new SentientBossDefinition(
            "Dragon Lord", "neutral",
            20000.0, 20000.0, 40.0, 1.5e6, 3.0e6,
            List.of("tensura:spiritual_attack_resistance", "tensura:spiritual_attack_nullification"),
            List.of(),
            false, null, 60.0, 0.30, 96.0,
            6);

    /**
     * Set by setElement. finalizeSpawn rolls a random element only while this is false, so an
     * element set before spawning, or read from a save, is kept.
     */
    private boolean elementChosen;
    /** Uniqueness claim checked against {@link DragonLordData}. */
    private boolean verified;
    /** 1 = lord, 2 = enraged second half. */
    private int phase = 1;
    /**
     * True from the moment the phase-two roar starts. It stops tick from restarting the ceremony
     * on every tick while health stays under the floor. On load it is kept only if phase two was
     * already reached, so an interrupted ceremony plays again.
     */
    private boolean ceremony;
    /**
     * Which ROAR_ constant the current roar (action 7) plays. roarBlast and tickRoar read it, and
     * tickRoar resets it to ROAR_ATTACK when any roar ends.
     */
    private int roarKind = ROAR_ATTACK;

    /** Cadences for the showpiece moves. */
    private int roarCooldown = 200;
    /**
     * These cooldowns count ticks and are decremented in tick only while action() is 0, so they
     * stand still during any move. Only perchCooldown is saved; after a load the tail and roar
     * cooldowns start again from these initial values.
     */
    private int tailCooldown = 80;
    private int perchCooldown = 600;
    /**
     * +1 or -1, chosen at random for each tail sweep in chooseAction. It sets the sign of the yaw
     * turn in tickTail and of the sideways knockback in tailHit.
     */
    private float spinDir = 1f;
    /**
     * UUIDs already hit by the current tail sweep. chooseAction clears it when a sweep begins, so
     * each entity takes tail damage at most once per sweep.
     */
    private final Set<UUID> struck = new HashSet<>();
    /** Who is hunting the Lord right now, and until when (game time). */
    private final Map<UUID, Long> hostile = new HashMap<>();
    /** The point the Lord patrols around; its spawn point unless set. */
    @Nullable
    private BlockPos home;
    /** Idle flight circles one drifting point; it is re-rolled every minute
     *  so the Lord keeps roaming. */
    @Nullable
    private Vec3 wander;
    /** Angle of the idle orbit around the wander point. */
    private double idleOrbit;

    /**
     * Game time at which the last lightning chain started; chain compares against it to allow at
     * most one chain per 10 ticks. It starts at 0 and is not saved.
     */
    private long lastChain;
    /**
     * Set on the first pass through die that gets past the guards, so a second call drops nothing
     * more.
     */
    private boolean lootDropped;
    /** The element the boss bar currently wears; re-dressed on change. */
    @Nullable
    private DragonElement barElement;
    /** The definition's skills are verified once per life. */
    private boolean skillsChecked;

    /**
     * Persistence is required, and removeWhenFarAway returns false, so the world keeps the Lord
     * loaded into saves instead of despawning it.
     */
    public DragonLordEntity(EntityType<? extends PlayerLikeEntity> type, Level level) {
        super(type, level);
        setPersistenceRequired();
    }

    /**
     * Registration-time attributes come from DEF. afterSkillBootstrap later replaces the base max
     * health, armor and scale with the config values.
     */
    public static AttributeSupplier.Builder createAttributes() {
        return baseAttributes(DEF.maxHealth(), DEF.armor(), DEF.attackDamage(), DEF.movementSpeed(), DEF.followRange());
    }

    private static DragonSlayerConfig.DragonLord cfg() {
        return DragonSlayerConfig.get().DragonLord;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        // Until setElement runs, the synced element is ordinal 0, which is what element() returns
        // on both sides.
        builder.define(ELEMENT, 0);
    }

    public DragonElement element() {
        DragonElement[] values = DragonElement.values();
        // The clamp maps any out-of-range synced integer onto the enum: below 0 gives the first
        // constant, and past the end gives the last.
        return values[Mth.clamp(this.entityData.get(ELEMENT), 0, values.length - 1)];
    }

    public void setElement(DragonElement element) {
        // Only the ordinal goes over the network. Saves store element().id(), so reordering
        // DragonElement changes the live sync value but not the saved element.
        this.entityData.set(ELEMENT, element.ordinal());
        this.elementChosen = true;
    }

    public void setHome(BlockPos pos) {
        // immutable() stores a fixed copy in case the caller passes a MutableBlockPos that it goes
        // on moving.
        this.home = pos.immutable();
    }

    public int phase() {
        return this.phase;
    }

    /** The element's display name, coloured with its element colour. */
    public static MutableComponent lordName(DragonElement element) {
        // The translation key is built from element.id(), and the colour is element.color() read
        // as an RGB integer. For example, the fire element uses key trnightmare.dragon_lord.name.
        // followed by its id.
        return Component.translatable("trnightmare.dragon_lord.name." + element.id())
                .withStyle(s -> s.withColor(TextColor.fromRgb(element.color())));
    }

    // -- the shared engine's overrides -------------------------------------

    @Override
    protected boolean bornDragon() {
        return true;
    }

    @Override
    public int lookOffset() {
        // GRAVITY, WOOD and ARCANE return the fixed values 9, 10 and 11. Every other element
        // returns its own ordinal.
        return switch (element()) {
            case GRAVITY -> 9;
            case WOOD -> 10;
            case ARCANE -> 11;
            default -> element().ordinal();
        };
    }

    @Override
    protected SentientBossDefinition definition() {
        return DEF;
    }

    @Override
    protected String texturePathUnderHumanoids() {
        return "textures/humanoids/velzard.png";
    }

    @Override
    protected String dragonKey() {
        return "trnightmare_dragon_lord_dragon";
    }

    @Override
    protected String dragonMessage() {
        return "trnightmare.dragon_lord.phase." + element().id();
    }

    @Override
    protected double dragonHealthShare() {
        return 0.0;
    }

    @Override
    public double spineLift() {
        return 0.8;
    }

    @Override
    protected boolean includeDemonLordHakiSkill() {
        return false;
    }

    @Override
    protected boolean useSentientSkillFallbackAutocast() {
        return false;
    }

    @Override
    protected boolean isBossBarVisible() {
        return true;
    }

    @Override
    protected boolean showsBossBarTo(ServerPlayer player) {
        // Uses the same rule that refreshBossBar applies when it adds and removes players.
        return hostileTo(player);
    }

    public boolean requiresCustomPersistence() {
        return true;
    }

    @Override
    public boolean removeWhenFarAway(double distance) {
        return false;
    }

    protected boolean shouldDespawnInPeaceful() {
        return false;
    }

    @Override
    public boolean fireImmune() {
        // The FIRE Lord is fire immune whatever the base class decides; every other element falls
        // back to the base class.
        return element() == DragonElement.FIRE || super.fireImmune();
    }

    private float damageScale() {
        // Phase-two multiplier times the EP factor. For example, phaseTwoDamage 1.5 with epFactor
        // 1.2 gives 1.8 in phase two and 1.2 in phase one. Every configured attack damage in this
        // class is multiplied by it.
        return (this.phase >= 2 ? (float) cfg().phaseTwoDamage : 1f) * epFactor;
    }

    // -- EP-aware scaling ---------------------------------------------------

    /** Stat multiplier from the strongest nearby player's EP, re-read by
     *  {@link #updateEpScaling}. 1.0 until someone is around. */
    private float epFactor = 1f;
    /** Whether the EP modifiers have been applied since spawn or load. */
    private boolean epApplied;

    public float epFactor() {
        return this.epFactor;
    }

    // -- regen, time-stop, health-share damage ------------------------------

    /** Attribute modifier ids for the EP scaling. */
    private static final ResourceLocation EP_HEALTH =
            ResourceLocation.fromNamespaceAndPath("trnightmare", "dragon_lord_ep_health");
    private static final ResourceLocation EP_ARMOR =
            ResourceLocation.fromNamespaceAndPath("trnightmare", "dragon_lord_ep_armor");

    /** How many Lords the world has buried. */
    private static int lordsSlain(MinecraftServer server) {
        // Counts elements, not kills: an element counts once if its record shows any kill, so the
        // result runs from 0 up to the number of DragonElement constants.
        DragonLordData data = DragonLordData.get(server);
        int count = 0;
        for (DragonElement element : DragonElement.values()) {
            if (data.entry(element).kills() > 0) {
                count++;
            }
        }
        return count;
    }

    /** Passive regeneration: a flat amount plus a bonus per slain Lord,
     *  skipped at full health. */
    private void regenerate(ServerLevel level) {
        DragonSlayerConfig.DragonLord c = cfg();
        // Nothing happens at full health or when regenPerSecond is zero or negative. A negative
        // regenPerLordSlain is clamped to 0 below.
        if (this.getHealth() >= this.getMaxHealth() || c.regenPerSecond <= 0) {
            return;
        }
        // tick calls this every 20 ticks, so the amount is per second. For example, regenPerSecond
        // 10, regenPerLordSlain 0.5 and three slain Lords give 10 × (1 + 1.5) = 25 health per
        // second.
        double perSecond = c.regenPerSecond
                * (1 + Math.max(0, c.regenPerLordSlain) * (double) lordsSlain(level.getServer()));
        this.heal((float) perSecond);
    }

    /** Re-reads the strongest nearby player's EP (factor 1 + perMillion ×
     *  EP / 1e6) and re-applies the scaling. */
    private void updateEpScaling(ServerLevel level) {
        DragonSlayerConfig.DragonLord c = cfg();
        // best starts at -1 so that finding no player leaves epFactor unchanged: the Lord keeps
        // its last scaling after players leave. A player with 0 EP resets the factor to 1.0.
        double best = -1D;
        // The radius is at least 8 blocks, and the search box is the bounding box inflated by it,
        // so the area is a cube, not a sphere.
        double radius = Math.max(8.0, c.epScalingRadius);
        for (Player p : level.getEntitiesOfClass(Player.class,
                this.getBoundingBox().inflate(radius),
                player -> player.isAlive() && !player.isSpectator())) {
            best = Math.max(best, TensuraStorages.getExistenceFrom(p).getEP());
        }
        if (best >= 0) {
            // Uses the strongest player's EP, not a sum. For example, statsPerMillionEp 0.5 and a
            // best EP of 2,000,000 give 1 + 0.5 × 2 = 2.0. A negative config value is treated as
            // 0.
            this.epFactor = (float) (1.0 + Math.max(0, c.statsPerMillionEp) * best / 1_000_000D);
        }
        // Runs even when the factor did not change, re-seating health against the current max each
        // time.
        applyEpScaling();
    }

    /** Transient modifiers on max health and armor. Health is re-seated
     *  proportionally so growth never reads as healing. */
    private void applyEpScaling() {
        this.epApplied = true;
        // ADD_MULTIPLIED_BASE adds base × bonus, so the bonus is epFactor minus one. For example,
        // base health 20000 and factor 1.5 give a 0.5 modifier and a max of 30000. A factor below
        // 1 gives no modifier.
        double bonus = Math.max(0, this.epFactor - 1.0);
        // The ratio is taken before the modifiers change max health; a zero max counts as full
        // health.
        float healthRatio = this.getMaxHealth() > 0 ? this.getHealth() / this.getMaxHealth() : 1f;
        AttributeInstance health = this.getAttribute(Attributes.MAX_HEALTH);
        if (health != null) {
            // addOrUpdateTransientModifier replaces the modifier with the same id, so repeated
            // calls never stack. Transient modifiers are not saved, which is why
            // readAdditionalSaveData rebuilds them from LordEpFactor.
            health.addOrUpdateTransientModifier(new AttributeModifier(
                    EP_HEALTH, bonus, AttributeModifier.Operation.ADD_MULTIPLIED_BASE));
        }
        AttributeInstance armor = this.getAttribute(Attributes.ARMOR);
        if (armor != null) {
            armor.addOrUpdateTransientModifier(new AttributeModifier(
                    EP_ARMOR, bonus, AttributeModifier.Operation.ADD_MULTIPLIED_BASE));
        }
        // Keeps the health fraction. For example, 15000 of 20000 (0.75) becomes 22500 of 30000.
        // The floor of 1 means rescaling can never kill the Lord.
        this.setHealth(Math.max(1f, healthRatio * this.getMaxHealth()));
    }

    /** The Arcane Lord's signature: freezes every hostile entity around it
     *  once its target is within range, then waits out a cooldown. */
    private int timeStopCooldown = 400;

    /**
     * The cooldown starts at 400 and only counts down while there is a living target, and only for
     * ARCANE. Once it reaches 0 it stays there until the target comes within range, so the freeze
     * fires as soon as the target steps inside.
     */
    private void tickTimeStop(ServerLevel level) {
        if (element() != DragonElement.ARCANE) {
            return;
        }
        LivingEntity target = this.getTarget();
        if (target == null || !target.isAlive()) {
            return;
        }
        if (timeStopCooldown > 0) {
            timeStopCooldown--;
            return;
        }
        DragonSlayerConfig.DragonLord c = cfg();
        // The radius is at least 4 blocks. It is used squared for the target check and as the box
        // inflation for choosing victims.
        double radius = Math.max(4.0, c.arcaneTimeStopRadius);
        if (target.distanceToSqr(this) > radius * radius) {
            return; // target out of range
        }
        // Config seconds, at least 1, converted to ticks: 3 seconds gives 60 ticks of freeze.
        int ticks = Math.max(1, c.arcaneTimeStopSeconds) * 20;
        // Victims must be alive, not spectators, not creative players, not the Lord itself, and
        // hostileTo must be true. For ARCANE that covers every targetable player, but other mobs
        // only if they are in the hostility map.
        for (LivingEntity victim : level.getEntitiesOfClass(LivingEntity.class,
                this.getBoundingBox().inflate(radius),
                e -> e != this && e.isAlive() && !e.isSpectator() && hostileTo(e)
                        && !(e instanceof Player p && p.isCreative()))) {
            TimestopHandler.addEntityFreeze(victim, this, ticks, 1.0F, true);
            if (victim instanceof ServerPlayer sp) {
                sp.displayClientMessage(Component.translatable(
                        "trnightmare.dragon_lord.arcane.time_stop")
                        .withStyle(ChatFormatting.DARK_AQUA), true);
            }
        }
        this.playSound(SoundEvents.BEACON_DEACTIVATE, 6.0F, 0.5F);
        this.playSound(SoundEvents.BELL_RESONATE, 6.0F, 0.6F);
        // The cooldown is reset only after a freeze actually fired, and is at least 1 second (20
        // ticks).
        timeStopCooldown = Math.max(1, c.arcaneTimeStopCooldownSeconds) * 20;
    }

    /**
     * Picks a configured share of the victim's max health by the current action id and scales it
     * by damageScale. For example, a 40-health victim, claw share 0.05 and scale 1.2 give 40 ×
     * 0.05 × 1.2 = 2.4. Other actions, or a share at or below 0, give 0.
     */
    public float healthBonus(LivingEntity victim) {
        DragonSlayerConfig.DragonLord c = cfg();
        double share = switch (this.action()) {
            case 2 -> c.breathHealthShare; // breath
            case 3 -> c.gustHealthShare;   // gust
            case 4 -> c.diveHealthShare;   // dive
            case 5 -> c.clawHealthShare;   // claw
            case 6 -> c.tailHealthShare;   // tail sweep
            case 7 -> c.roarHealthShare;   // roar
            default -> 0.0;
        };
        return share <= 0.0 ? 0f : (float) (victim.getMaxHealth() * share) * damageScale();
    }

    /** Phase two speeds up the action cadence. */
    @Override
    protected float actionPace() {
        // The phase-two pace is clamped to 0.1–4.0; phase one returns 1. Besides the engine's use,
        // this class multiplies the tail and roar cooldowns by it.
        return this.phase >= 2 ? (float) Mth.clamp(cfg().phaseTwoPace, 0.1, 4.0) : 1f;
    }

    /**
     * The breath, gust, dive and claw damages all follow one rule: the config value times
     * damageScale, so they grow with the phase and the EP factor.
     */
    @Override
    protected float breathDamage() {
        return (float) cfg().breathDamage * damageScale();
    }

    @Override
    protected float gustDamage() {
        return (float) cfg().gustDamage * damageScale();
    }

    @Override
    protected float pounceDamage() {
        return (float) cfg().diveDamage * damageScale();
    }

    /** The forepaw swipe: the melee beat of the kit. */
    @Override
    protected boolean punches() {
        return true;
    }

    @Override
    protected float punchDamage() {
        return (float) cfg().clawDamage * damageScale();
    }

    private ResourceKey<DamageType> damageType() {
        // This switch expression has no default, so it must name every DragonElement constant; a
        // new constant must be mapped here before the code compiles. WOOD and IRON share the earth
        // type.
        return switch (element()) {
            case FIRE -> TensuraDamageTypes.FIRE_ELEMENTAL;
            case LIGHTNING -> TensuraDamageTypes.LIGHTNING_ELEMENTAL;
            case SKY -> TensuraDamageTypes.WIND_ELEMENTAL;
            case IRON -> TensuraDamageTypes.EARTH_ELEMENTAL;
            case POISON -> TensuraDamageTypes.POISONOUS_BREATH;
            case ARCANE -> TensuraDamageTypes.MAGIC_GENERIC;
            case SHADOW -> TensuraDamageTypes.DARKNESS_ELEMENTAL;
            case WHITE -> TensuraDamageTypes.LIGHT_ELEMENTAL;
            case GRAVITY -> TensuraDamageTypes.GRAVITY_ELEMENTAL;
            case WOOD -> TensuraDamageTypes.EARTH_ELEMENTAL;
        };
    }

    private DamageSource elementSource() {
        // Every Lord hit uses this source: the element's damage type with the Lord as attacker,
        // passed through the engine's bossBypassDamage.
        return bossBypassDamage(damageSources().source(damageType(), this));
    }

    @Override
    protected DamageSource physicalHit() {
        return elementSource();
    }

    @Override
    protected DamageSource elementBlast() {
        // POISON has the poisonous-breath type; the rest reuse their elemental.
        return elementSource();
    }

    /**
     * The engine's strike hook only does something for LIGHTNING, which adds a visual bolt at the
     * ground point; every other element leaves it empty.
     */
    @Override
    protected void strike(ServerLevel level, Vec3 ground) {
        // Only the lightning element calls down a bolt.
        if (element() == DragonElement.LIGHTNING) {
            bolt(level, ground);
        }
    }

    /** Visual-only lightning bolt. */
    private static void bolt(ServerLevel level, Vec3 at) {
        // create can return null, which skips the bolt. Being visual only, the bolt shows and
        // sounds like lightning but does no damage and sets no fires.
        LightningBolt bolt = EntityType.LIGHTNING_BOLT.create(level);
        if (bolt == null) {
            return;
        }
        bolt.moveTo(at.x, at.y, at.z);
        bolt.setVisualOnly(true);
        level.addFreshEntity(bolt);
    }

    @Override
    protected void elementHit(LivingEntity victim) {
        // Per-element extra effect applied after a successful hit. Durations are in ticks: POISON
        // is 160 ticks (8 s) at amplifier 2, and FIRE keeps whichever is longer, the current burn
        // or 160 ticks.
        switch (element()) {
            case GRAVITY -> victim.addEffect(new MobEffectInstance(
                    NightmareMobEffects.HEAVY_GRAVITY, 120, 1), this);
            case FIRE -> victim.setRemainingFireTicks(Math.max(victim.getRemainingFireTicks(), 160));
            case POISON -> victim.addEffect(new MobEffectInstance(MobEffects.POISON, 160, 2), this);
            case SHADOW -> {
                victim.addEffect(new MobEffectInstance(MobEffects.BLINDNESS, 100, 0), this);
                victim.addEffect(new MobEffectInstance(MobEffects.DARKNESS, 100, 0), this);
            }
            case WOOD -> victim.addEffect(new MobEffectInstance(NightmareMobEffects.VINE_ROOTED, 40, 0), this);
            case ARCANE -> {
                victim.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.FEAR), 60, 0), this);
                victim.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.MAGIC_INTERFERENCE), 160, 1), this);
            }
            case LIGHTNING -> chain(victim);
            case WHITE -> victim.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.HOLY_DAMAGE), 200, 0), this);
            case SKY -> {
                // SKY knocks the victim straight away from the Lord in the horizontal plane. If
                // the victim is almost directly above or below, flatFacing supplies the direction.
                // It then adds 1.8 horizontally and 0.55 up; hurtMarked makes the server send the
                // new motion to the client.
                Vec3 away = new Vec3(victim.getX() - this.getX(), 0, victim.getZ() - this.getZ());
                away = away.lengthSqr() < 1.0e-4 ? flatFacing() : away.normalize();
                victim.setDeltaMovement(victim.getDeltaMovement().add(away.scale(1.8)).add(0, 0.55, 0));
                victim.hurtMarked = true;
            }
            case IRON -> victim.addEffect(new MobEffectInstance(NightmareMobEffects.BLEEDING, 120, 1), this);
        }
    }

    /** Chains to up to three nearest unhit targets, rate-limited to once
     *  every 10 ticks so overlapping moves cannot stack bolt storms. */
    private void chain(LivingEntity first) {
        // If another chain started less than 10 game ticks ago, this one does nothing at all, not
        // even the first hop.
        if (!(this.level() instanceof ServerLevel level) || level.getGameTime() - lastChain < 10) {
            return;
        }
        lastChain = level.getGameTime();
        // Each hop deals 60% of the configured breath damage, scaled. For example, breathDamage
        // 100 at scale 1.2 gives 72 per hop.
        float chained = (float) cfg().breathDamage * 0.6f * damageScale();
        LivingEntity at = first;
        // The first victim is marked as hit up front, so the chain never jumps back to it. The set
        // is local, so each chain starts fresh.
        Set<UUID> hit = new HashSet<>();
        hit.add(first.getUUID());
        // Up to three hops. Each hop searches 8 blocks around the previous hop's target, not
        // around the Lord, so the chain can walk outward, and it stops early when nothing is left.
        for (int jump = 0; jump < 3; jump++) {
            LivingEntity next = null;
            double best = Double.MAX_VALUE;
            for (LivingEntity other : level.getEntitiesOfClass(LivingEntity.class,
                    at.getBoundingBox().inflate(8.0),
                    o -> dragonCanHit(o))) {
                if (hit.contains(other.getUUID())) {
                    continue;
                }
                double d = other.distanceToSqr(at);
                if (d < best) {
                    best = d;
                    next = other;
                }
            }
            if (next == null) {
                return;
            }
            hit.add(next.getUUID());
            next.invulnerableTime = 0; // chain must be able to arc through iframes
            // Hops call hurt and addEffect directly rather than elementHit, so a hop never starts
            // another chain. Each hop also paralyses for 20 ticks and shows a visual bolt.
            next.hurt(elementSource(), chained);
            next.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.PARALYSIS), 20, 0), this);
            bolt(level, next.position());
            at = next;
        }
    }

    @Override
    protected void elementSound(boolean roar) {
        // Pitch is random in 0.6–0.8 and some elements shift it further. Roar sounds are louder
        // than the ordinary cast sounds.
        float pitch = 0.6f + this.random.nextFloat() * 0.2f;
        switch (element()) {
            case FIRE -> this.playSound(roar ? SoundEvents.BLAZE_SHOOT : SoundEvents.FIRECHARGE_USE, roar ? 4.0f : 2.5f, pitch);
            case POISON -> this.playSound(roar ? SoundEvents.SLIME_SQUISH : SoundEvents.BREWING_STAND_BREW, roar ? 4.0f : 2.5f, pitch * 0.7f);
            case SHADOW -> this.playSound(roar ? SoundEvents.WARDEN_SONIC_BOOM : SoundEvents.SCULK_SHRIEKER_SHRIEK, roar ? 3.5f : 2.0f, pitch);
            case WOOD -> this.playSound(roar ? SoundEvents.WOOD_BREAK : SoundEvents.AZALEA_LEAVES_BREAK, roar ? 4.0f : 3.0f, pitch);
            case ARCANE -> this.playSound(roar ? SoundEvents.ENDER_DRAGON_GROWL : SoundEvents.WARDEN_ROAR, roar ? 5.0f : 3.0f, pitch * 0.8f);
            case LIGHTNING -> this.playSound(roar ? SoundEvents.LIGHTNING_BOLT_THUNDER : SoundEvents.LIGHTNING_BOLT_IMPACT, roar ? 4.0f : 2.5f, pitch);
            case WHITE -> this.playSound(roar ? SoundEvents.BEACON_POWER_SELECT : SoundEvents.AMETHYST_BLOCK_RESONATE, roar ? 4.0f : 2.5f, pitch + 0.3f);
            case GRAVITY -> this.playSound(roar ? SoundEvents.WARDEN_SONIC_BOOM : SoundEvents.RESPAWN_ANCHOR_CHARGE, roar ? 3.0f : 2.5f, pitch);
            case SKY -> this.playSound(roar ? SoundEvents.BREEZE_WIND_CHARGE_BURST.value() : SoundEvents.BREEZE_SHOOT, roar ? 4.0f : 2.5f, pitch);
            case IRON -> this.playSound(roar ? SoundEvents.ANVIL_LAND : SoundEvents.CHAIN_BREAK, roar ? 3.0f : 2.5f, pitch * 0.8f);
        }
    }

    @Override
    public double groundY(double x, double z) {
        // Without a ceiling the engine's probe is used as is.
        if (!this.level().dimensionType().hasCeiling()) {
            return super.groundY(x, z);
        }

        // In ceiling dimensions, probe downward from just above the Lord
        // (up to 64 blocks) and use the first solid or fluid surface.
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos(
                Mth.floor(x), Mth.floor(this.getY() + 6), Mth.floor(z));
        // The probe starts 6 blocks above the Lord rather than at the top of the column, so the
        // ceiling's own blocks are not mistaken for ground. For example, with the Lord at y 70 the
        // probe starts at 76; a first solid block at 60 returns 61.
        int min = this.level().getMinBuildHeight();
        for (int i = 0; i < 64 && p.getY() > min; i++) {
            BlockState state = this.level().getBlockState(p);
            if (!state.getCollisionShape(this.level(), p).isEmpty() || !state.getFluidState().isEmpty()) {
                return p.getY() + 1.0;
            }
            p.move(0, -1, 0);
        }
        // When nothing solid or fluid is found within 64 steps, or the build floor is reached,
        // ground is taken as 64 blocks below the Lord.
        return this.getY() - 64.0;
    }

    @Override
    public float nextPhaseFloor(LivingEntity self) {
        // In phase one this is max health times phaseTwoHealth clamped to 0–1; in phase two it is
        // 0. For example, 30000 max and 0.5 give 15000, which tick compares against to start the
        // ceremony.
        return this.phase < 2 ? (float) (this.getMaxHealth() * Mth.clamp(cfg().phaseTwoHealth, 0.0, 1.0)) : 0f;
    }

    // -- hostility ---------------------------------------------------------

    private long hostileTicks() {
        // Config minutes converted at 1200 ticks per minute, with a floor of 20 ticks. For
        // example, 5 minutes give 6000 ticks.
        return Math.max(20L, (long) (cfg().hostileMinutes * 1200.0));
    }

    /** The Arcane Lord is hostile to every targetable player; the others only
     *  to whoever provoked them, until that hostility runs out. */
    public boolean hostileTo(LivingEntity entity) {
        if (element() == DragonElement.ARCANE && entity instanceof Player player
                && canTargetPlayer(player)) {
            return true;
        }
        // Entries are only written by provoke and by loading a save. An expired entry already
        // reads as not hostile here, before pruneHostility removes it.
        Long until = this.hostile.get(entity.getUUID());
        return until != null && until > this.level().getGameTime();
    }

    /** True when this lord will never hunt the player. */
    public boolean peaceful(Player player) {
        // The Arcane Lord can never be peaceful; for the others, DragonSlayerOrigin decides per
        // player and element.
        return element() != DragonElement.ARCANE
                && DragonSlayerOrigin.isPeacefulTo(player, element());
    }

    /** The player to credit when this attacker gets provoked. */
    @Nullable
    private ServerPlayer responsible(LivingEntity attacker) {
        // A player attacker is credited directly. Otherwise the owner of an OwnableEntity is tried
        // first, then a Tensura subordinate's owner, and that owner is found only if they are
        // online on this server.
        if (attacker instanceof ServerPlayer player) {
            return player;
        }
        MinecraftServer server = this.getServer();
        if (server == null) {
            return null;
        }
        UUID owner = null;
        // An owned pet counts first, then a Tensura subordinate's owner.
        if (attacker instanceof OwnableEntity ownable) {
            owner = ownable.getOwnerUUID();
        }
        if (owner == null) {
            owner = SubordinateHelper.getSubordinateOwnerUUID(attacker);
        }
        return owner == null ? null : server.getPlayerList().getPlayer(owner);
    }

    private void provoke(DamageSource source) {
        // Only damage with a living source entity provokes. Environmental damage and self-damage
        // add no one to the map.
        if (!(source.getEntity() instanceof LivingEntity attacker) || attacker == this) {
            return;
        }
        // Each new hit refreshes the expiry, so hostility lasts hostileTicks from the most recent
        // provocation.
        long until = this.level().getGameTime() + hostileTicks();
        ServerPlayer player = responsible(attacker);
        // A proxy attacker is remembered as well as the player behind it.
        if (attacker != player) {
            // A pet or subordinate is remembered even when its owner is peaceful or offline, so
            // the Lord can still fight the pet without turning on the owner.
            this.hostile.put(attacker.getUUID(), until);
        }
        // A peaceful player is never added and keeps their kinship. Anyone else becomes hostile
        // and has their kinship for this element reset.
        if (player != null && !peaceful(player)) {
            this.hostile.put(player.getUUID(), until);
            // Provoking someone walks back their kinship progress.
            DragonSlayerOrigin.resetKinship(player, element());
        }
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        // Only on the server, while alive, and only for damage the Lord is not immune to. provoke
        // runs before super.hurt, so the attacker is already in the hostility map when any
        // targeting reacts to this hit.
        if (!this.level().isClientSide() && this.isAlive() && !this.isInvulnerableTo(source)) {
            provoke(source);
            // Action 8 is the perch. Any qualifying hit ends it, even one that the base hurt then
            // ignores.
            if (this.action() == 8) {
                this.end(); // pain ends the perch
            }
        }
        return super.hurt(source, amount);
    }

    // -- targeting hooks ---------------------------------------------------

    @Override
    protected boolean shouldTargetPlayer(Player player) {
        // All three must hold. For ARCANE, hostileTo is already true for any targetable player, so
        // only canTargetPlayer and peaceful matter there.
        return canTargetPlayer(player) && !this.peaceful(player) && this.hostileTo(player);
    }

    @Override
    protected boolean shouldTargetMob(Mob mob) {
        // Since only provoke fills the hostility map, a mob becomes a target only after it, or the
        // player it belongs to, has hurt the Lord, and only while it is not allied.
        return mob != null && mob != this && mob.isAlive()
                && this.hostileTo(mob) && !this.isAlliedTo(mob);
    }

    /** Routes any target to the player or mob rule; anything else needs
     *  hostility. */
    @Override
    protected boolean shouldTargetLiving(@Nullable LivingEntity target) {
        // Null, the Lord itself, dead entities and allies are refused before any hostility check.
        if (target == null || target == this || !target.isAlive() || this.isAlliedTo(target)) {
            return false;
        }
        if (target instanceof Player player) {
            return this.shouldTargetPlayer(player);
        }
        if (target instanceof Mob mob) {
            return this.shouldTargetMob(mob);
        }
        return this.hostileTo(target);
    }

    /** A direct programmatic target must obey the same hostility rules as
     *  the goal system. */
    @Override
    public void setTarget(@Nullable LivingEntity target) {
        // Applies on the server only. A refused target becomes null, which clears the Lord's
        // current target instead of keeping the old one.
        if (target != null && !this.level().isClientSide() && !shouldTargetLiving(target)) {
            target = null;
        }
        super.setTarget(target);
    }

    // -- skill / boss-bar plumbing -----------------------------------------

    /** Names the Lord after its element and applies the configured health,
     *  armor and scale, then heals it to full. */
    @Override
    protected void afterSkillBootstrap() {
        // Runs after the base bootstrap so the config values replace the DEF attributes: max
        // health at least 1, armor at least 0, scale clamped to 0.25–4. Health is then filled to
        // the new max, and refreshDimensions resizes the hitbox to the new scale.
        super.afterSkillBootstrap();
        DragonSlayerConfig.DragonLord cfg = cfg();
        this.setCustomName(lordName(element()));
        AttributeInstance maxHealth = this.getAttribute(Attributes.MAX_HEALTH);
        if (maxHealth != null) {
            maxHealth.setBaseValue(Math.max(1.0, cfg.maxHealth));
        }
        AttributeInstance armor = this.getAttribute(Attributes.ARMOR);
        if (armor != null) {
            armor.setBaseValue(Math.max(0.0, cfg.armor));
        }
        AttributeInstance scale = this.getAttribute(Attributes.SCALE);
        if (scale != null) {
            scale.setBaseValue(Mth.clamp(cfg.scale, 0.25, 4.0));
        }
        setHealth(getMaxHealth());
        refreshDimensions();
    }

    @Override
    public SpawnGroupData finalizeSpawn(ServerLevelAccessor level, DifficultyInstance difficulty,
                                        MobSpawnType reason, @Nullable SpawnGroupData data) {
        // An element is rolled only when none was set before spawning. Candidates are elements
        // with a tome whose record is not ALIVE.
        if (!this.elementChosen) {
            DragonLordData lords = DragonLordData.get(level.getLevel().getServer());
            List<DragonElement> free = new ArrayList<>();
            for (DragonElement element : DragonElement.values()) {
                if (element.hasTome()
                        && lords.entry(element).state() != DragonLordData.State.ALIVE) {
                    free.add(element);
                }
            }
            DragonElement[] all = DragonElement.values();
            // With no free candidate, nextInt(all.length - 1) picks any element but the last
            // declared one. Whether that element may spawn is then left to the claim in
            // guardUnique on the first tick.
            setElement(free.isEmpty()
                    ? all[this.random.nextInt(all.length - 1)]
                    : free.get(this.random.nextInt(free.size())));
        }
        // Home falls back to the spawn position; tick repeats this for Lords that never went
        // through finalizeSpawn.
        if (this.home == null) {
            setHome(this.blockPosition());
        }
        return super.finalizeSpawn(level, difficulty, reason, data);
    }

    /** Teaches any definition skill the Lord is missing, leaving the rest of
     *  its skills untouched. */
    private void ensureDefinitionSkills() {
        // Ids that fail to parse, and skills missing from the registry, are skipped. A skill is
        // learned only when the storage lacks it, so running this again changes nothing.
        SkillStorage skills = SkillAPI.getSkillsFrom(this);
        for (String id : DEF.skillIds()) {
            ResourceLocation key = ResourceLocation.tryParse(id);
            ManasSkill skill = key == null ? null : SkillAPI.getSkillRegistry().get(key);
            if (skill != null && skills.getSkill(skill).isEmpty()) {
                LegacySkillHelper.learnSkill(this, skill);
            }
        }
    }

    // -- tick ---------------------------------------------------------------

    @Override
    public void tick() {
        // super.tick runs first on both sides; everything below is server-only and stops for a
        // dead Lord.
        super.tick();
        if (this.level().isClientSide() || !this.isAlive() || !(this.level() instanceof ServerLevel level)) {
            return;
        }
        // A duplicate spawn must vanish before any other mechanic runs.
        if (!guardUnique(level)) {
            return;
        }
        // Runs once per life: the flag is not saved, so after a reload the definition skills are
        // checked again.
        if (!this.skillsChecked) {
            this.skillsChecked = true;
            ensureDefinitionSkills();
        }
        if (this.home == null) {
            setHome(this.blockPosition());
        }
        // Cooldowns tick only when no move is running, so a long perch or roar does not eat into
        // the next one's wait.
        if (this.action() == 0) {
            this.roarCooldown = Math.max(0, this.roarCooldown - 1);
            this.tailCooldown = Math.max(0, this.tailCooldown - 1);
            this.perchCooldown = Math.max(0, this.perchCooldown - 1);
        }
        // The phase turn: phase 1 bleeds down to phaseTwoHealth, then roars.
        if (this.phase < 2 && !this.ceremony
                && this.getHealth() <= nextPhaseFloor(this) + 0.5f) {
            // Health counts as at the floor within 0.5, so 15000.3 against a 15000 floor still
            // starts the ceremony. The phase itself only flips when the roar ends, in tickRoar.
            startCeremony(level);
        }
        // Apply EP scaling once after spawn or load.
        if (!this.epApplied) {
            // epApplied is false after spawn and after each load, so the transient modifiers are
            // rebuilt once before the 40-tick rescan.
            applyEpScaling();
        }
        // The time stop checks every tick, since its cooldown counts ticks.
        tickTimeStop(level);
        // Both cadences use tickCount, the entity's own age, so they are not tied to game time.
        // Boss bar, pruning, kinship and regen run once a second; the EP rescan runs every two
        // seconds.
        if (this.tickCount % 20 == 0) {
            refreshBossBar(level);
            pruneHostility();
            tickKinship(level);
            regenerate(level);
        }
        if (this.tickCount % 40 == 0) {
            updateEpScaling(level);
        }
    }

    /**
     * Named-boss guard over {@link DragonLordData}: the first check claims or
     * rejects this spawn, later checks discard it once another Lord owns the
     * element. Returning false means the entity discarded itself.
     */
    private boolean guardUnique(ServerLevel level) {
        DragonLordData data = DragonLordData.get(level.getServer());
        DragonElement element = element();
        if (!this.verified) {
            // A missing flag reads false, so a normal spawn claims without force.
            boolean forced = this.getPersistentData().getBoolean(FORCED_TAG);
            if (!data.claim(element, this.getUUID(), level.dimension(), this.blockPosition(), forced)) {
                this.discard();
                return false;
            }
            // The flag is removed only after a successful claim, so a later reload claims again
            // without force.
            this.getPersistentData().remove(FORCED_TAG); // one-shot grant
            this.verified = true;
            // markAnnounced is evaluated before the config check, so the element is marked even
            // when announcements are off.
            if (data.markAnnounced(element) && cfg().announceFirstSpawn) {
                announce(level);
            }
            return true;
        }
        // verified is not saved, so each load goes through the claim again. After that, ownership
        // is re-checked every 100 ticks and the tracked dimension and position are refreshed.
        if (this.tickCount % 100 == 0) {
            if (!data.owns(element, this.getUUID())) {
                this.discard();
                return false;
            }
            data.track(element, level.dimension(), this.blockPosition());
        }
        return true;
    }

    private void announce(ServerLevel level) {
        DragonElement element = element();
        // The biome name is the translation of its registry key; a biome without a key falls back
        // to the unknown hint.
        Holder<Biome> biome = level.getBiome(this.blockPosition());
        Component biomeName = biome.unwrapKey()
                .map(key -> Component.translatable(Util.makeDescriptionId("biome", key.location())))
                .orElse(Component.translatable("trnightmare.dragon_lord.hint.unknown"));
        BlockPos spawn = level.getSharedSpawnPos();
        double dx = this.getX() - spawn.getX();
        double dz = this.getZ() - spawn.getZ();
        String[] dirs = {"south", "south_west", "west", "north_west",
                "north", "north_east", "east", "south_east"};
        // Degrees are measured so that due south (+z) is 0 and due west (-x) is 90, then rounded
        // to the nearest 45 and wrapped into 0–7 by floorMod. For example, dx = -100 and dz = 100
        // give atan2(100, 100) = 45°, index 1, south_west; due east gives -90°, -2, wrapped to 6.
        int idx = Math.floorMod(Math.round((float) (Mth.atan2(-dx, dz) * (180F / (float) Math.PI)) / 45F), 8);
        Component direction = Component.translatable("trnightmare.dragon_lord.dir." + dirs[idx]);
        MinecraftServer server = level.getServer();
        // Broadcast to the whole server.
        server.getPlayerList().broadcastSystemMessage(
                Component.translatable("trnightmare.dragon_lord.awaken." + element.id(), lordName(element))
                        .withStyle(ChatFormatting.GOLD), false);
        server.getPlayerList().broadcastSystemMessage(
                Component.translatable("trnightmare.dragon_lord.awaken.hint", biomeName, direction)
                        .withStyle(ChatFormatting.GRAY, ChatFormatting.ITALIC), false);
    }

    private void refreshBossBar(ServerLevel level) {
        DragonElement element = element();
        // barElement starts null, so the first call always sets name and colour. After that they
        // change only if the element changes. The colour switch must name every constant.
        if (this.barElement != element) {
            this.barElement = element;
            bossBar().setName(lordName(element));
            bossBar().setColor(switch (element) {
                case FIRE -> BossEvent.BossBarColor.RED;
                case LIGHTNING -> BossEvent.BossBarColor.YELLOW;
                case GRAVITY, SHADOW -> BossEvent.BossBarColor.PURPLE;
                case ARCANE, SKY -> BossEvent.BossBarColor.BLUE;
                case WOOD, POISON -> BossEvent.BossBarColor.GREEN;
                case WHITE, IRON -> BossEvent.BossBarColor.WHITE;
            });
        }
        // Only living players within 128 blocks that the Lord is hostile to
        // see the bar.
        for (ServerPlayer player : new ArrayList<>(bossBar().getPlayers())) {
            // The loop walks a copy of the bar's players because removePlayer changes the bar's
            // own set. Dead players, players in other levels, players beyond 128 blocks and
            // non-hostile players are dropped.
            if (!player.isAlive() || player.level() != level
                    || player.distanceToSqr(this) > 128.0 * 128.0 || !hostileTo(player)) {
                bossBar().removePlayer(player);
            }
        }
        // Players are added on the same distance and hostility rule, so a player whose hostility
        // expires loses the bar within a second.
        for (ServerPlayer player : level.players()) {
            if (player.distanceToSqr(this) <= 128.0 * 128.0 && hostileTo(player)) {
                bossBar().addPlayer(player);
            }
        }
    }

    private void pruneHostility() {
        long now = this.level().getGameTime();
        // hostileTo already ignores expired entries; pruning only keeps the map from growing with
        // stale UUIDs. The save skips them as well.
        this.hostile.values().removeIf(until -> until <= now);
    }

    /** Calm = no living target, and either idle or perching. */
    private boolean calm() {
        LivingEntity target = this.getTarget();
        // A perching Lord still counts as calm, so kinship keeps accruing while it rests.
        return (target == null || !target.isAlive())
                && (this.action() == 0 || this.action() == 8);
    }

    /** Dragon Kinship: standing near a calm Lord accrues the element's
     *  kinship; reaching the threshold makes the Lord roar to teach. */
    private void tickKinship(ServerLevel level) {
        // The Arcane Lord grants no kinship, and nothing accrues while the Lord has a living
        // target or is in any move other than the perch.
        if (!calm() || element() == DragonElement.ARCANE) {
            return;
        }
        DragonElement element = element();
        // The radius is at least 1 block. The cube search below is trimmed to a sphere by the
        // distance check.
        double radius = Math.max(1.0, cfg().kinshipRadius);
        long threshold = DragonSlayerOrigin.kinshipThreshold();
        boolean taught = false;
        for (ServerPlayer player : level.getEntitiesOfClass(ServerPlayer.class,
                this.getBoundingBox().inflate(radius),
                p -> p.isAlive() && !p.isSpectator())) {
            if (player.distanceToSqr(this) > radius * radius) {
                continue;
            }
            if (hostileTo(player)) {
                continue; // provoked players earn no kinship
            }
            // Kinship is added only when DragonSlayerOrigin accepts this player and element for
            // the KINSHIP source.
            if (DragonSlayerOrigin.check(player, element, DragonSlayerOrigin.Source.KINSHIP).success()) {
                long before = DragonSlayerOrigin.kinshipOf(player, element);
                // This runs every 20 ticks and adds 20, so kinship counts ticks spent nearby. For
                // example, a threshold of 12000 takes 600 seconds, ten minutes.
                long after = DragonSlayerOrigin.addKinship(player, element, 20L);
                // Completion is reported only on the call that crosses the threshold, and the
                // continue skips the start and progress messages for that player.
                if (after >= threshold && before < threshold) {
                    taught = true;
                    player.displayClientMessage(Component.translatable(
                            "trnightmare.dragon_lord.kinship.complete", lordName(element))
                            .withStyle(ChatFormatting.GOLD), true);
                    continue;
                }
                if (before == 0L && after > 0L) {
                    player.displayClientMessage(Component.translatable(
                            "trnightmare.dragon_lord.kinship.start", lordName(element))
                            .withStyle(ChatFormatting.GRAY), true);
                    continue;
                }
                // Progress is reported in quarters. With threshold 12000, before 2990 gives
                // quarter 0 and after 3010 gives quarter 1, so the message shows 25.
                long q0 = before * 4 / threshold;
                long q1 = after * 4 / threshold;
                if (q1 > q0) {
                    player.displayClientMessage(Component.translatable(
                            "trnightmare.dragon_lord.kinship.progress", lordName(element), (int) (q1 * 25))
                            .withStyle(ChatFormatting.AQUA), true);
                }
            }
        }
        // However many players crossed the threshold this second, there is only one teaching roar,
        // and that roar does no blast.
        if (taught) {
            this.roarKind = ROAR_TEACH;
            begin(7); // roar
        }
    }

    /** Starts the phase-two roar and tells nearby players. */
    private void startCeremony(ServerLevel level) {
        // The ceremony flag is set before the roar starts so tick cannot trigger it twice. The
        // phase stays 1 until tickRoar finishes the roar.
        this.ceremony = true;
        this.roarKind = ROAR_CEREMONY;
        begin(7); // roar
        Component line = Component
                .translatable("trnightmare.dragon_lord.phase." + element().id(), lordName(element()))
                .withStyle(ChatFormatting.DARK_RED);
        // The phase line goes only to players in this level within 64 blocks.
        level.getPlayers(p -> p.distanceToSqr(this) <= 64 * 64)
                .forEach(p -> p.sendSystemMessage(line));
    }

    @Override
    protected boolean chooseAction(LivingEntity target, double dist) {
        // Distances scale with the Lord's size. At scale 2, the phase-two roar fires within 18 × 2
        // × 1.1 = 39.6 blocks and the tail sweep within 26, the sweep with an 8% chance per call.
        // Returning false leaves the choice to the engine.
        double s = this.getScale();
        // Phase two adds the attack roar.
        if (this.phase >= 2 && this.roarCooldown <= 0 && dist < 18.0 * s * 1.1) {
            this.roarKind = ROAR_ATTACK;
            begin(7); // roar
            return true;
        }
        if (this.tailCooldown <= 0 && dist < 13.0 * s && this.random.nextFloat() < 0.08f) {
            this.spinDir = this.random.nextBoolean() ? 1f : -1f;
            this.struck.clear();
            begin(6); // tail sweep
            return true;
        }
        return false;
    }

    @Override
    protected void idleDragon() {
        // Once its cooldown is over, the Lord tries to perch with a 1% chance per idle call.
        if (this.perchCooldown <= 0 && this.random.nextFloat() <= 0.01f) {
            // The perch needs ground within 48 blocks below and no fluid in the ground block or
            // the block above it.
            double ground = groundY(this.getX(), this.getZ());
            BlockPos below = BlockPos.containing(this.getX(), ground - 1, this.getZ());
            // Perch only when not too high above the ground and not over fluid.
            if (this.getY() - ground <= 48.0
                    && this.level().getFluidState(below).isEmpty()
                    && this.level().getFluidState(below.above()).isEmpty()) {
                begin(8); // perch
                return;
            }
            // A failed landing check waits only 200 ticks, far shorter than the 1200–2399 set
            // after a real perch.
            this.perchCooldown = 200; // no place to land: try again shortly
        }
    }

    // -- idle flight ---------------------------------------------------------

    /**
     * Idle flight: circles a wander point near home at a height above the
     * ground, with speed capped.
     */
    @Override
    protected void idleFly() {
        // The wander point is re-rolled when missing or whenever tickCount is a multiple of 1200.
        // It lies at a random angle, up to 60% of homeRadius (at least 8) from home.
        BlockPos base = this.home != null ? this.home : this.blockPosition();
        double range = Math.max(8.0, cfg().homeRadius);
        if (this.wander == null || this.tickCount % 1200 == 0) {
            double a = this.random.nextDouble() * Mth.TWO_PI;
            double r = this.random.nextDouble() * range * 0.6;
            this.wander = new Vec3(base.getX() + 0.5 + Math.cos(a) * r, base.getY(), base.getZ() + 0.5 + Math.sin(a) * r);
        }
        // At 0.006 radians per tick, one lap of the orbit takes about 1047 ticks, roughly 52
        // seconds.
        this.idleOrbit += 0.006;
        // The orbit radius swings between 20 and 32 blocks.
        double radius = 26.0 + 6.0 * Math.sin(this.tickCount * 0.004);
        double wx = this.wander.x + Math.cos(this.idleOrbit) * radius;
        double wz = this.wander.z + Math.sin(this.idleOrbit) * radius;
        // The Sky Lord flies higher.
        double lift = element() == DragonElement.SKY ? 34.0 : 22.0;
        // Height is 22 blocks above the ground under the orbit point, 34 for SKY, with ±4 of bob.
        double wy = groundY(wx, wz) + lift + 4.0 * Math.sin(this.idleOrbit * 0.7);
        Vec3 to = new Vec3(wx, wy, wz).subtract(this.position());
        // Steering keeps 92% of the last velocity and adds 0.03 toward the orbit point each tick.
        Vec3 motion = this.getDeltaMovement().scale(0.92);
        if (to.lengthSqr() > 1.0e-4) {
            motion = motion.add(to.normalize().scale(0.03));
        }
        // Running into a wall adds 0.12 upward so the Lord climbs over it.
        if (this.horizontalCollision) {
            motion = motion.add(0, 0.12, 0);
        }
        // Speed is capped at 0.34 blocks per tick by rescaling the whole vector, which keeps its
        // direction.
        double speed = motion.length();
        if (speed > 0.34) {
            motion = motion.scale(0.34 / speed);
        }
        this.setDeltaMovement(motion);
        faceVelocity(motion);
        aimTo(8.0f, 1.5f); // eyes on the horizon, not the floor
    }

    // -- moves ----------------------------------------------------------------

    @Override
    protected boolean tickAction(int action, int t, @Nullable LivingEntity target) {
        // Actions 6, 7 and 8 are handled here and return true; any other id returns false so the
        // engine runs it. t is the action's tick count as passed in, and every timeline below is
        // keyed on it.
        switch (action) {
            case 6 -> tickTail(t, target);
            case 7 -> tickRoar(t, target);
            case 8 -> tickPerch(t, target);
            default -> { return false; }
        }
        return true;
    }

    /**
     * Yaw, body and head are set together so the whole dragon turns as one.
     */
    private void turn(float delta) {
        float yaw = this.getYRot() + delta;
        this.setYRot(yaw);
        this.setYBodyRot(yaw);
        this.setYHeadRot(yaw);
    }

    private void tickTail(int t, @Nullable LivingEntity target) {
        // Slow down during the swipe.
        this.setDeltaMovement(this.getDeltaMovement().scale(0.6));
        // Timeline: ticks 0–11 wind up at -3° per tick (-36° in all), ticks 12–29 sweep at 20° per
        // tick (360°), ticks 30–43 turn back toward the target, and tick 44 ends. Tail hits are
        // checked on every sweep tick.
        if (t < 12) {
            turn(-3f * this.spinDir); // gather: the tail load-up
            if (t == 1) {
                this.playSound(SoundEvents.ENDER_DRAGON_GROWL, 3.0f, 1.0f);
            }
        } else if (t < 30) {
            turn(20f * this.spinDir); // the sweep
            if (t == 12) {
                this.playSound(SoundEvents.ENDER_DRAGON_FLAP, 4.0f, 0.6f);
                this.playSound(SoundEvents.PLAYER_ATTACK_SWEEP, 4.0f, 0.5f);
            }
            if (this.level() instanceof ServerLevel level) {
                tailHit(level);
            }
        } else {
            if (target != null && target.isAlive()) {
                faceTarget(target, 6f);
            }
            if (t >= 44) {
                end();
                // The cooldown is 140–199 ticks times actionPace. For example, pace 0.5 gives
                // 70–100.
                this.tailCooldown = Math.round((140 + this.random.nextInt(60)) * actionPace());
            }
        }
    }

    /** Hits everything near the tail segment of the spine (joint 7 to the
     *  tip) once per sweep, knocking it sideways with the swing. */
    private void tailHit(ServerLevel level) {
        // spine(1f) must return at least eight points, since joint 7 starts the tail segment.
        Vec3[] sp = spine(1f);
        Vec3 a = sp[7];
        Vec3 b = sp[sp.length - 1];
        double reach = 2.6 * this.getScale();
        // The box around the segment is only a broad filter; the exact test below measures each
        // entity's distance to the segment line.
        AABB box = new AABB(a, b).inflate(reach);
        Vec3 ab = b.subtract(a);
        double len2 = Math.max(1.0e-4, ab.lengthSqr());
        float damage = (float) cfg().tailDamage * damageScale();
        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class, box, o -> dragonCanHit(o))) {
            if (this.struck.contains(e.getUUID())) {
                continue;
            }
            Vec3 c = e.position().add(0, e.getBbHeight() * 0.5, 0);
            // k projects the entity's centre onto the segment and is clamped to 0–1, so the
            // nearest point never leaves the tail. At scale 1, a 0.6-wide entity is hit within 2.6
            // + 0.3 = 2.9 blocks.
            double k = Mth.clamp(c.subtract(a).dot(ab) / len2, 0.0, 1.0);
            if (c.distanceTo(a.add(ab.scale(k))) > reach + e.getBbWidth() * 0.5) {
                continue;
            }
            // The entity is marked before hurt, so one that resists the hit is not tried again
            // during this sweep.
            this.struck.add(e.getUUID());
            e.invulnerableTime = 0;
            if (e.hurt(elementSource(), damage)) {
                // The side vector is horizontal and signed by spinDir, so victims fly the way the
                // tail swings. A vertical tail falls back to the unsigned flatFacing.
                Vec3 side = new Vec3(-ab.z, 0, ab.x); // perpendicular to the tail, swung with the sweep
                side = side.lengthSqr() < 1.0e-4 ? flatFacing() : side.normalize().scale(this.spinDir);
                e.setDeltaMovement(e.getDeltaMovement().add(side.scale(1.6)).add(0, 0.6, 0));
                e.hurtMarked = true;
                elementHit(e);
                this.playSound(SoundEvents.PLAYER_ATTACK_KNOCKBACK, 3.0f, 0.5f);
            }
        }
    }

    /**
     * Timeline: ticks 0–15 slow down, rise slightly and face the target; tick 16 is the full
     * blast; ticks 26 and 36 are push-only pulses; the chin stays raised until tick 46; tick 60
     * ends.
     */
    private void tickRoar(int t, @Nullable LivingEntity target) {
        this.setDeltaMovement(this.getDeltaMovement().scale(0.6).add(0, t < 16 ? 0.01 : 0, 0));
        if (target != null && target.isAlive() && t < 16) {
            faceTarget(target, 6f);
        }
        aimTo(t < 46 ? -24f : 6f, 3f); // chin up while roaring, level after
        if (t == 2) {
            this.playSound(SoundEvents.ENDER_DRAGON_GROWL, 4.0f, 0.6f);
        }
        if (t == 16 && this.level() instanceof ServerLevel level) {
            this.playSound(SoundEvents.ENDER_DRAGON_GROWL, 6.0f, 0.45f);
            this.playSound(SoundEvents.WARDEN_ROAR, 4.0f, 0.6f);
            elementSound(true);
            roarBlast(level, 1f);
        }
        if ((t == 26 || t == 36) && this.level() instanceof ServerLevel level) {
            roarBlast(level, 0f);
        }
        if (t >= 60) {
            end();
            // Only the ceremony roar moves the Lord to phase two and restores it. Every roar kind
            // then sets roarCooldown to 260–339 ticks times actionPace.
            if (this.roarKind == ROAR_CEREMONY) {
                this.phase = 2;
                // Phase two starts with a restored body.
                BossPhaseHeal.restore(this);
            }
            this.roarKind = ROAR_ATTACK;
            this.roarCooldown = Math.round((260 + this.random.nextInt(80)) * actionPace());
        }
    }

    /** strength 1 = the full blast: damaging and launching; 0 = a push-only
     *  pulse. The teach roar does nothing. */
    private void roarBlast(ServerLevel level, float strength) {
        // A teaching roar skips the blast and the pulses alike.
        if (this.roarKind == ROAR_TEACH) {
            return;
        }
        double s = this.getScale();
        // The radius is 18 blocks times scale, 1.3 times wider for the ceremony. Damage is the
        // configured roar damage, scaled, halved for the ceremony, and times strength, so a pulse
        // deals none.
        double radius = 18.0 * s * (this.roarKind == ROAR_CEREMONY ? 1.3 : 1.0);
        Vec3 c = torsoCenter(this.position());
        float damage = (float) cfg().roarDamage * damageScale()
                * (this.roarKind == ROAR_CEREMONY ? 0.5f : 1f) * strength;
        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class,
                new AABB(c, c).inflate(radius), o -> dragonCanHit(o))) {
            // Distance runs from the torso centre to the entity's feet, and the box corners beyond
            // the radius are skipped.
            double dist = e.position().distanceTo(c);
            if (dist > radius) {
                continue;
            }
            Vec3 away = new Vec3(e.getX() - c.x, 0, e.getZ() - c.z);
            away = away.lengthSqr() < 1.0e-4 ? flatFacing() : away.normalize();
            // Damage falls from 100% at the centre to 60% at the edge, push from 100% to 50%. For
            // example, roarDamage 200 at scale 1, half-way out, gives 160 damage and a push of 2.0
            // × 0.75 = 1.5.
            double push = (strength > 0f ? 2.0 : 0.8) * (1.0 - 0.5 * dist / radius);
            if (damage > 0f) {
                e.invulnerableTime = 0;
                if (e.hurt(elementSource(), damage * (float) (1.0 - 0.4 * dist / radius))) {
                    elementHit(e);
                }
            }
            e.setDeltaMovement(e.getDeltaMovement().add(away.scale(push)).add(0, strength > 0f ? 0.6 : 0.25, 0));
            e.hurtMarked = true;
        }
    }

    /**
     * Any living target ends the perch at once.
     */
    private void tickPerch(int t, @Nullable LivingEntity target) {
        if (target != null && target.isAlive()) {
            end(); // taunted off the ground
            return;
        }
        double ground = groundY(this.getX(), this.getZ());
        if (t < 550) {
            double dy = ground - this.getY();
            Vec3 motion = this.getDeltaMovement();
            // Descending: horizontal motion is damped and vertical speed is 8% of the gap, clamped
            // to -0.6 to 0.05.
            if (t < 50) { // descend
                this.setDeltaMovement(motion.x * 0.85, Mth.clamp(dy * 0.08, -0.6, 0.05), motion.z * 0.85);
            } else { // settled: look around
                // Settled: horizontal motion is zero and the Lord only sinks, at up to 0.3, while
                // the head sways ±35°.
                this.setDeltaMovement(0, Mth.clamp(dy * 0.2, -0.3, 0.0), 0);
                this.setYHeadRot(this.yBodyRot + 35f * Mth.sin(t * 0.02f));
            }
            aimTo(t < 50 ? 10f : 22f, 1f);
            return;
        }
        // Ticks 550–589 climb at +0.06 per tick with 0.9 damping. The whole perch lasts about 590
        // ticks before a 1200–2399 tick cooldown.
        if (t == 550) { // lift-off
            this.playSound(SoundEvents.ENDER_DRAGON_FLAP, 3.0f, 0.7f);
        }
        setDeltaMovement(getDeltaMovement().scale(0.9).add(0, 0.06, 0));
        aimTo(4f, 2f);
        if (t >= 590) {
            end();
            this.perchCooldown = 1200 + this.random.nextInt(1200);
        }
    }

    // -- death and loot ----------------------------------------------------

    @Override
    public void die(DamageSource source) {
        super.die(source);
        // super.die runs first and sets dead unless it backs out. The rest happens on the server
        // only, and only once.
        if (this.level().isClientSide() || this.lootDropped || !this.dead || !(this.level() instanceof ServerLevel level)) {
            return;
        }
        this.lootDropped = true; // die() can be entered twice; the drops may not
        DragonElement element = element();
        DragonLordData data = DragonLordData.get(level.getServer());
        // The kill is recorded only if this entity still owns the element's record, using
        // overworld game time.
        if (data.owns(element, this.getUUID())) {
            data.slain(element, level.getServer().overworld().getGameTime());
        }
        // ARCANE drops its lacrima, and other elements drop their tome if they have one. The
        // configured drops follow in every case.
        if (element == DragonElement.ARCANE) {
            ArcaneDragon.dropLacrima(this, level);
        } else if (element.hasTome()) {
            spawnAtLocation(new ItemStack(DragonSlayerRegistry.TOMES.get(element).get()), 2.0f);
        }
        for (String entry : drops(element)) {
            dropEntry(entry);
        }
        level.getServer().getPlayerList().broadcastSystemMessage(
                Component.translatable("trnightmare.dragon_lord.death." + element.id(), lordName(element))
                        .withStyle(ChatFormatting.DARK_PURPLE), false);
    }

    private static List<String> drops(DragonElement element) {
        DragonSlayerConfig.DragonLord cfg = cfg();
        List<String> list = switch (element) {
            case FIRE -> cfg.fireDrops;
            case LIGHTNING -> cfg.lightningDrops;
            case ARCANE -> cfg.arcaneDrops;
            case WOOD -> cfg.woodDrops;
            case POISON -> cfg.poisonDrops;
            case SHADOW -> cfg.shadowDrops;
            case WHITE -> cfg.whiteDrops;
            case GRAVITY -> cfg.gravityDrops;
            case SKY -> cfg.skyDrops;
            case IRON -> cfg.ironDrops;
        };
        // A null config list drops nothing.
        return list == null ? List.of() : list;
    }

    /** A drop entry: {@code "namespace:item[,min[,max[,chance]]]"}; unknown
     *  items and malformed numbers drop nothing. */
    private void dropEntry(String entry) {
        // Example: "minecraft:diamond,2,5,0.5" drops 2–5 diamonds half of the time. Surrounding
        // spaces are trimmed.
        String[] parts = entry.split(",");
        ResourceLocation id = ResourceLocation.tryParse(parts[0].trim());
        if (id == null || !BuiltInRegistries.ITEM.containsKey(id)) {
            return;
        }
        Item item = BuiltInRegistries.ITEM.get(id);
        // Resolving to AIR drops nothing.
        if (item == Items.AIR) {
            return;
        }
        try {
            int min = parts.length > 1 ? Integer.parseInt(parts[1].trim()) : 1;
            int max = parts.length > 2 ? Integer.parseInt(parts[2].trim()) : min;
            float chance = parts.length > 3 ? Float.parseFloat(parts[3].trim()) : 1f;
            if (this.random.nextFloat() > chance) {
                return;
            }
            // A max below min gives exactly min, and a count of zero or less drops nothing.
            int count = min + (max > min ? this.random.nextInt(max - min + 1) : 0);
            while (count > 0) {
                // Drops are split into stacks of the item's default max size. For example, 100
                // ender pearls become six stacks of 16 and one of 4.
                int stack = Math.min(count, item.getDefaultMaxStackSize());
                spawnAtLocation(new ItemStack(item, stack), 2.0f);
                count -= stack;
            }
        } catch (NumberFormatException ignored) {
            // numbers were garbage; drop nothing rather than something else
        }
    }

    // -- persistence --------------------------------------------------------

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        // Element goes in as its id string rather than the ordinal. The verified, skillsChecked,
        // roar and tail cooldown, and ceremony-roar progress fields are not saved.
        super.addAdditionalSaveData(tag);
        tag.putString("Element", element().id());
        tag.putInt("LordPhase", this.phase);
        tag.putBoolean("LordCeremony", this.ceremony);
        tag.putInt("LordPerchCooldown", this.perchCooldown);
        tag.putFloat("LordEpFactor", this.epFactor);
        tag.putInt("LordTimeStopCooldown", this.timeStopCooldown);
        if (this.home != null) {
            tag.putLong("LordHome", this.home.asLong());
        }
        // Only hostility that has not yet expired is saved, each entry as an Id and Until pair.
        ListTag list = new ListTag();
        long now = this.level().getGameTime();
        for (Map.Entry<UUID, Long> e : this.hostile.entrySet()) {
            if (e.getValue() <= now) {
                continue;
            }
            CompoundTag one = new CompoundTag();
            one.putUUID("Id", e.getKey());
            one.putLong("Until", e.getValue());
            list.add(one);
        }
        tag.put("LordHostile", list);
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        // An unknown or missing id leaves the element as it was.
        DragonElement element = DragonElement.byId(tag.getString("Element"));
        if (element != null) {
            setElement(element);
        }
        if (tag.contains("LordPhase")) {
            // A saved phase outside 1–2 is pulled back into range.
            this.phase = Mth.clamp(tag.getInt("LordPhase"), 1, 2);
        }
        // The ceremony only counts as done once phase two is reached.
        this.ceremony = tag.getBoolean("LordCeremony") && this.phase >= 2;
        // getInt reads 0 for a missing key, so an older save lets the Lord perch right away.
        this.perchCooldown = tag.getInt("LordPerchCooldown");
        if (tag.contains("LordEpFactor")) {
            // The factor is floored at 1 when read, and the saved Health is set only after the
            // scaled max exists.
            this.epFactor = Math.max(1.0f, tag.getFloat("LordEpFactor"));
            // Restore the scaled max first so the saved health is not capped to the unscaled one.
            applyEpScaling();
            this.setHealth(tag.getFloat("Health"));
        }
        if (tag.contains("LordTimeStopCooldown")) {
            this.timeStopCooldown = tag.getInt("LordTimeStopCooldown");
        }
        // tick then re-applies the modifiers once more, keeping the health fraction against the
        // final attributes.
        this.epApplied = false; // re-apply over the base attributes
        if (tag.contains("LordHome")) {
            this.home = BlockPos.of(tag.getLong("LordHome"));
        }
        this.hostile.clear();
        // 10 is the compound tag type. Entries without an Id are skipped; expired ones load but
        // are pruned within a second.
        for (Tag raw : tag.getList("LordHostile", 10)) {
            CompoundTag one = (CompoundTag) raw;
            if (one.hasUUID("Id")) {
                this.hostile.put(one.getUUID("Id"), one.getLong("Until"));
            }
        }
    }

    /** Finds the loaded Lord of an element across all levels, or null. */
    @Nullable
    public static DragonLordEntity find(MinecraftServer server, DragonElement element) {
        // Returns null when no UUID is recorded, when no loaded level holds that entity, or when
        // the entity found is not a Dragon Lord.
        DragonLordData.Entry entry = DragonLordData.get(server).entry(element);
        if (entry.uuid() == null) {
            return null;
        }
        for (ServerLevel level : server.getAllLevels()) {
            Entity found = level.getEntity(entry.uuid());
            if (found instanceof DragonLordEntity lord) {
                return lord;
            }
        }
        return null;
    }
}
