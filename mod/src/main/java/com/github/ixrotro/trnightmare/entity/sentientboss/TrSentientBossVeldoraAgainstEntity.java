/*
 * Defines a dragon-based sentient boss with a large fixed skill set, signature headwind and
 * killing-arts spells, and element hooks whose strikes send a storm effect packet and play thunder
 * sounds. Melee attack numbers come from config. Outside dragon form the server-side tick adds a
 * dash strike: when a live, non-allied target is 8 to 32 blocks away and the cooldown is clear,
 * each tick has an 18% chance to teleport beside the target and damage everything close by. A
 * cooldown of 90 to 139 ticks then applies.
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

public class TrSentientBossVeldoraAgainstEntity extends AbstractTrWingedDragonBossEntity {

    /**
     * Counts down only while a valid target exists outside dragon form, since the earlier returns
     * skip the decrement.
     */
    private int dashCooldown = 0;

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
            "tensura:physical_attack_resistance"
    );

    /**
     * Appends the shared nullification list to the base skills and returns an unmodifiable copy;
     * duplicates between the two lists are kept.
     */
    private static List<String> concatSkills() {
        var lst = new ArrayList<String>(BASE_SKILLS);
        lst.addAll(SentientBossSkillLists.ALL_NULLIFICATIONS);
        return List.copyOf(lst);
    }

    public static final SentientBossDefinition DEF = new SentientBossDefinition(
            "Veldora Against",
            "passive",
            10000.0,
            20000.0,
            60.0,
            30_000_000.0,
            40_000_000.0,
            concatSkills(),
            List.of(),
            false,
            null,
            90.0,
            0.32,
            128.0,
            6
    );

    public TrSentientBossVeldoraAgainstEntity(EntityType<? extends PlayerLikeEntity> type, Level level) {
        super(type, level);
        TRNightmare.LOGGER.debug("Spawned sentient boss: Veldora Against");
    }

    public static AttributeSupplier.Builder createAttributes() {
        return baseAttributes(DEF.maxHealth(), DEF.armor(), DEF.attackDamage(),
                DEF.movementSpeed(), DEF.followRange())
                .add(TensuraAttributes.SPIRITUAL_HEALTH_REGENERATION, 10.0D)
                .add(TensuraAttributes.AUTO_MELEE_DODGE_CHANCE, 20.0D)
                .add(TensuraAttributes.AUTO_PROJECTILE_DODGE_CHANCE, 20.0D)
                .add(TensuraAttributes.DODGE_NEGATE_CHANCE, 75.0D)
                .add(TensuraAttributes.PRESENCE_SENSE, 155.0D);
    }

    @Override protected SentientBossDefinition definition() { return DEF; }
    @Override protected String texturePathUnderHumanoids() { return "textures/humanoids/veldora.png"; }

    @Override
    protected void tickSentientBossExtras() {
        super.tickSentientBossExtras();

        // The dash belongs to the humanoid form only; dragon form uses the parent's element
        // attacks.
        if (level().isClientSide() || !isAlive() || dragon()) return;

        LivingEntity target = getTarget();
        if (target == null || !target.isAlive() || isAlliedTo(target)) return;

        getLookControl().setLookAt(target, 40f, 40f);
        if (dashCooldown > 0) dashCooldown--;
        // A signature spell in progress blocks the dash so the two do not overlap.
        if (dashCooldown > 0 || isCastingSignatureSpell()) return;

        double dist = distanceTo(target);
        if (dist < 8.0 || dist > 32.0) return;
        // Rolls per tick, so with the target in range the dash comes after about 5.5 ticks on
        // average.
        if (random.nextFloat() >= 0.18f) return;

        performDashStrike(target);
        dashCooldown = 90 + random.nextInt(50);
    }

    private void performDashStrike(LivingEntity target) {
        Vec3 toTarget = target.position().subtract(position());
        double len = toTarget.length();
        // A target at almost the same position has no usable direction, so the dash is dropped.
        if (len < 0.0001) return;

        Vec3 dir = toTarget.scale(1.0 / len);
        // Lands on the near side of the target, backed off by the larger of 1.4 or the target's
        // width plus 0.7. A 0.6-wide target gives 1.4, and a 2.0-wide one gives 2.7. The height is
        // taken from the target.
        Vec3 dashPos = target.position().subtract(dir.scale(Math.max(1.4, target.getBbWidth() + 0.7)));
        teleportTo(dashPos.x, target.getY(), dashPos.z);
        // A small forward push carries the boss into the target after teleporting.
        setDeltaMovement(dir.x * 0.35, 0.08, dir.z * 0.35);

        level().playSound(null, getX(), getY(), getZ(), SoundEvents.ENDERMAN_TELEPORT, getSoundSource(), 1.0f, 1.0f);

        // Every living, non-allied entity within 2.25 blocks of the boss's box is hit, not just
        // the target. Damage is 1.25 times the attack damage attribute, so 40 attack deals 50.
        AABB hitBox = getBoundingBox().inflate(2.25);
        for (LivingEntity victim : level().getEntitiesOfClass(LivingEntity.class, hitBox,
                e -> e != this && e.isAlive() && !isAlliedTo(e))) {
            victim.hurt(bossHeavyPierceDamage(), (float) (getAttributeValue(Attributes.ATTACK_DAMAGE) * 1.25));
        }
    }

    @Override
    protected void grantSignatureSkills() {
        TrueDragonBossSpells.grantHeadwind(this);
        TrueDragonBossSpells.grantKillingArts(this);
    }

    @Override
    protected List<SentientBossSpellCaster.Spell> signatureSpells() {
        return TrueDragonBossSpells.with(
                TrueDragonBossSpells.headwind(),
                TrueDragonBossSpells.killingArts(this));
    }

    @Override protected String dragonKey() { return "trnightmare_veldora_against_dragon"; }
    @Override protected String dragonMessage() { return "trnightmare.boss.veldora_against.dragon_mode"; }

    @Override protected boolean bornDragon() { return true; }       // starts in dragon form
    @Override protected double dragonHealthShare() { return 0.0; }

    @Override protected float breathDamage() {
        // Config values are read on each call, so config changes take effect without a restart.
        return (float) (double) NightmareBossConfig.veldoraAgainstBreathDamage.get();
    }
    @Override protected float gustDamage() {
        return (float) (double) NightmareBossConfig.veldoraAgainstGustDamage.get();
    }
    @Override protected float pounceDamage() {
        return (float) (double) NightmareBossConfig.veldoraAgainstPounceDamage.get();
    }
    @Override public double spineLift() { return 1.1; }

    @Override protected boolean punches() { return true; }
    @Override protected float punchDamage() {
        return (float) (double) NightmareBossConfig.veldoraAgainstPunchDamage.get();
    }

    @Override protected void strike(ServerLevel level, Vec3 ground) {
        // The bolt start point is random: up to 4 blocks off horizontally and 26 to 34 blocks
        // above the ground point. The packet goes to players within 160 blocks of that point.
        Vec3 sky = ground.add((random.nextDouble() - 0.5) * 8.0,
                26.0 + random.nextDouble() * 8.0, (random.nextDouble() - 0.5) * 8.0);
        PacketDistributor.sendToPlayersNear(level, null, ground.x, ground.y, ground.z, 160,
                new StormFxPacket(3, sky, ground, random.nextLong()));
    }

    @Override protected void elementHit(LivingEntity victim) {
        // no extra effect on hit
    }

    @Override protected void elementSound(boolean big) {
        // Big hits use a loud thunder at pitch 0.6 to 0.8; small hits use a quieter impact at
        // pitch 0.7 to 1.0.
        if (big) {
            playSound(SoundEvents.LIGHTNING_BOLT_THUNDER, 4.0f, 0.6f + random.nextFloat() * 0.2f);
        } else {
            playSound(SoundEvents.LIGHTNING_BOLT_IMPACT, 2.5f, 0.7f + random.nextFloat() * 0.3f);
        }
    }
}
