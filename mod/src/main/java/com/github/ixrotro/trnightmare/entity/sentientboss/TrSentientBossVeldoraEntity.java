/*
 * Server-side boss that takes its stats, skills and texture from one static definition, and adds a
 * dash strike plus lightning-themed hooks for the winged dragon base class. createAttributes turns
 * the definition's numbers into the attribute set, and definition() hands the same object to the
 * base class. Each tick, after the parent's extras, the boss faces its target and may teleport
 * beside it to hit everything close by. A dash cooldown field on the entity spaces these strikes
 * out. The other overrides supply the base class with signature spells, damage values read from
 * config, a lightning visual sent to nearby players and thunder sounds.
 */
package com.github.ixrotro.trnightmare.entity.sentientboss;

import com.github.ixrotro.trnightmare.TRNightmare;
import com.github.ixrotro.trnightmare.config.mechanic.nightmare.NightmareBossConfig;
import com.github.ixrotro.trnightmare.network.play2client.StormFxPacket;

import io.github.manasmods.tensura.entity.template.PlayerLikeEntity;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

public class TrSentientBossVeldoraEntity extends AbstractTrWingedDragonBossEntity {
    /**
     * Must stay declared above DEF, because DEF's initializer calls concatSkills, which reads this
     * list; if the order were swapped, the list would still be null at that point and class
     * loading would fail.
     */
    private static final List<String> BASE_SKILLS = List.of(
            "trnightmare:divide",
            "tensura:spatial_domination",
            "tensura:wind_domination",
            "tensura:lightning_domination",
            "tensura:water_domination",
            "tensura:black_lightning",
            "tensura:black_flame",
            "tensura:spatial_motion",
            "tensura:thunder",
            "tensura:thunder_lance",
            "tensura:thunder_orb",
            "tensura:thunder_rain",
            "tensura:tornado_blade",
            "tensura:warp_portal",
            "tensura:water_aspectual",
            "tensura:water_cutter_aspectual",
            "tensura:water_jail",
            "tensura:wind_cutter",
            "tensura:wind_gust",
            "tensura:infinite_regeneration",
            "tensura:wind_protection",
            "tensura:abnormal_condition_nullification",
            "tensura:holy_attack_resistance",
            "tensura:magic_resistance",
            "tensura:pain_nullification",
            "tensura:spiritual_attack_resistance",
            "tensura:physical_attack_resistance",
            "trorigins:dragon_factor_storm");

    /**
     * The base class reads this through definition(), and createAttributes reads its maxHealth,
     * armor, attackDamage, movementSpeed and followRange accessors.
     */
    public static final SentientBossDefinition DEF = new SentientBossDefinition(
            "Veldora",
            "passive",
            10000.0D,
            20000.0D,
            60.0D,
            3.0e7D,
            4.0e7D,
            concatSkills(),
            List.of(),
            false,
            null,
            90.0D,
            0.32D,
            128.0D,
            6);

    public TrSentientBossVeldoraEntity(EntityType<? extends PlayerLikeEntity> entityType, Level level) {
        super(entityType, level);
        TRNightmare.LOGGER.debug("Spawned sentient boss: Veldora");
    }

    /**
     * Copies the base ids and appends the shared nullification ids after them without removing
     * duplicates, then returns an unmodifiable copy; List.copyOf throws if any id is null.
     */
    private static List<String> concatSkills() {
        ArrayList<String> ids = new ArrayList<>(BASE_SKILLS);
        ids.addAll(SentientBossSkillLists.ALL_NULLIFICATIONS);
        return List.copyOf(ids);
    }

    /**
     * Starts from the shared base builder, fed with this boss's definition values, and then adds
     * Tensura-specific extras such as 20 percent melee and projectile auto-dodge.
     */
    public static AttributeSupplier.Builder createAttributes() {
        return baseAttributes(DEF.maxHealth(), DEF.armor(), DEF.attackDamage(), DEF.movementSpeed(), DEF.followRange())
                .add(TensuraAttributes.SPIRITUAL_HEALTH_REGENERATION, 10.0D)
                .add(TensuraAttributes.AUTO_MELEE_DODGE_CHANCE, 20.0D)
                .add(TensuraAttributes.AUTO_PROJECTILE_DODGE_CHANCE, 20.0D)
                .add(TensuraAttributes.DODGE_NEGATE_CHANCE, 75.0D)
                .add(TensuraAttributes.PRESENCE_SENSE, 155.0D);
    }

    @Override
    protected SentientBossDefinition definition() {
        return DEF;
    }

    @Override
    protected String texturePathUnderHumanoids() {
        return "textures/humanoids/veldora.png";
    }

    // Dash strike: teleports right next to the target and hits everything close by.
    private int dashCooldown = 0;

    /**
     * Dash strikes happen only here, on the server, outside dragon() mode, and against a living,
     * non-allied target.
     */
    @Override
    protected void tickSentientBossExtras() {
        super.tickSentientBossExtras();
        if (this.level().isClientSide() || !this.isAlive() || dragon()) return;
        LivingEntity target = this.getTarget();
        // This return comes before the cooldown decrement, so the dash cooldown only counts down
        // while a valid target exists.
        if (target == null || !target.isAlive() || this.isAlliedTo(target)) return;

        this.getLookControl().setLookAt(target, 40.0F, 40.0F);

        // Decrementing before the check means a cooldown of 90 reaches 0 on the 90th eligible
        // tick, and a dash can be tried on that same tick.
        if (dashCooldown > 0) dashCooldown--;
        // The counter still counts down while a signature spell is being cast; only the dash
        // itself waits.
        if (dashCooldown > 0 || isCastingSignatureSpell()) return;
        double dist = this.distanceTo(target);
        // Too close and the dash is pointless, too far and it would cross the map; only targets 8
        // to 32 blocks away qualify.
        if (dist < 8.0 || dist > 32.0) return;
        // There is an 18 percent chance per eligible tick, about 5.6 ticks on average before a
        // dash fires once the cooldown is clear.
        if (this.random.nextFloat() < 0.18F) {
            performDashStrike(target);
            // The new cooldown is 90 to 139 ticks, because nextInt(50) yields 0 to 49.
            dashCooldown = 90 + this.random.nextInt(50);
        }
    }

    private void performDashStrike(LivingEntity target) {
        Vec3 toTarget = target.position().subtract(this.position());
        double len = toTarget.length();
        // Guards the division below: a near-zero distance would turn the unit vector into NaN or
        // infinity.
        if (len < 1.0e-4D) return;
        Vec3 dir = toTarget.scale(1.0D / len);
        // Steps back from the target along the approach line by the larger of 1.4 and the target's
        // width plus 0.7; a target 0.6 wide gives 1.3, so 1.4 is used, while one 1.0 wide gives
        // 1.7.
        Vec3 dashPos = target.position().subtract(dir.scale(Math.max(1.4D, target.getBbWidth() + 0.7D)));
        // The height comes from the target, not from dashPos, so the boss lands level with the
        // target's feet.
        this.teleportTo(dashPos.x, target.getY(), dashPos.z);
        // Leaves a small forward drift of 0.35 on each horizontal axis and a slight upward nudge.
        this.setDeltaMovement(dir.x * 0.35D, 0.08D, dir.z * 0.35D);
        this.level().playSound(null, this.getX(), this.getY(), this.getZ(),
                SoundEvents.ENDERMAN_TELEPORT, this.getSoundSource(), 1.0F, 1.0F);
        // The box is taken after the teleport, so it is centred on the new position and reaches
        // 2.25 blocks past the boss's own box on every side.
        AABB hitBox = this.getBoundingBox().inflate(2.25D);
        // The filter excludes the boss, dead entities and allies; the original target is hit only
        // if it lies inside the box.
        for (LivingEntity victim : this.level().getEntitiesOfClass(LivingEntity.class, hitBox,
                e -> e != this && e.isAlive() && !this.isAlliedTo(e))) {
            // 1.25x melee damage.
            victim.hurt(bossHeavyPierceDamage(), (float) (this.getAttributeValue(Attributes.ATTACK_DAMAGE) * 1.25D));
        }
    }

    // --- True Dragon hooks ---

    @Override
    protected void grantSignatureSkills() {
        // Grants the storm and killing-arts skills that the spells returned by signatureSpells
        // use.
        TrueDragonBossSpells.grantStorm(this);
        TrueDragonBossSpells.grantKillingArts(this);
    }

    @Override
    protected List<SentientBossSpellCaster.Spell> signatureSpells() {
        // Storm and lightning spells are merged first, and that result is then merged with the
        // killing-arts spells built for this boss.
        return TrueDragonBossSpells.with(
                TrueDragonBossSpells.with(TrueDragonBossSpells.storm(), TrueDragonBossSpells.veldoraLightning()),
                TrueDragonBossSpells.killingArts(this));
    }

    @Override
    protected String dragonKey() { return "trnightmare_veldora_dragon"; }

    @Override
    protected String dragonMessage() { return "trnightmare.boss.veldora.dragon_mode"; }

    /**
     * This config value and the damage values below are read on every call rather than stored on
     * the entity.
     */
    @Override
    protected double dragonHealthShare() { return NightmareBossConfig.veldoraDragonHealth.get(); }

    @Override
    protected float breathDamage() { return NightmareBossConfig.veldoraBreathDamage.get().floatValue(); }

    @Override
    protected float gustDamage() { return NightmareBossConfig.veldoraGustDamage.get().floatValue(); }

    @Override
    protected float pounceDamage() { return NightmareBossConfig.veldoraPounceDamage.get().floatValue(); }

    @Override
    public double spineLift() { return 1.1D; }

    // Enables the punch attack.
    @Override
    protected boolean punches() { return true; }

    /**
     * Used only when punches() returns true, which it does for this boss.
     */
    @Override
    protected float punchDamage() { return NightmareBossConfig.veldoraPunchDamage.get().floatValue(); }

    /**
     * Sends the visual only; this method does no damage itself.
     */
    @Override
    protected void strike(ServerLevel level, Vec3 ground) {
        // Lightning visual from a random point in the sky down to the ground.
        Vec3 sky = ground.add((this.random.nextDouble() - 0.5D) * 8.0D, 26.0D + this.random.nextDouble() * 8.0D,
                (this.random.nextDouble() - 0.5D) * 8.0D);
        // Every player within 160 blocks of the ground point receives the packet; the null means
        // no player is left out.
        PacketDistributor.sendToPlayersNear(level, null, ground.x, ground.y, ground.z, 160.0D,
                new StormFxPacket(1, sky, ground, this.random.nextLong()));
    }

    /**
     * Left empty, so this boss's element hits add no extra effect to victims.
     */
    @Override
    protected void elementHit(LivingEntity victim) {}

    @Override
    protected void elementSound(boolean big) {
        // Big hits play thunder at pitch 0.6 to 0.8; smaller ones play a softer impact at pitch
        // 0.7 to 1.0.
        if (big) this.playSound(SoundEvents.LIGHTNING_BOLT_THUNDER, 4.0F, 0.6F + this.random.nextFloat() * 0.2F);
        else this.playSound(SoundEvents.LIGHTNING_BOLT_IMPACT, 2.5F, 0.7F + this.random.nextFloat() * 0.3F);
    }
}
