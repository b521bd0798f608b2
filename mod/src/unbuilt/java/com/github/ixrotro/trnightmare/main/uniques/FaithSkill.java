/*
 * A unique skill that can be toggled only by the races listed in canBeToggled, and that offers two
 * modes. Toggling on adds four flat attribute bonuses, sized from the player's soul points, and
 * toggling off removes them by the shared FAITHSOULS UUID. Holding the skill in mode 1 runs soul()
 * each tick; it counts ticks in the skill's NBT and damages nearby weakened or frightened
 * entities. Releasing the skill spawns a DarkCubeEntity near a target or at the aimed block. While
 * toggled, the touch and damage hooks add a BLACK_BURN effect and raise outgoing damage, and a
 * TensuraDamageSource hit also takes a share of the player's soul points.
 */
package com.github.ixrotro.trnightmare.main.uniques;

import com.github.ixrotro.trnightmare.registry.main.NightmareRaces;
import com.github.manasmods.manascore.api.skills.ManasSkillInstance;
import com.github.manasmods.tensura.ability.SkillHelper;
import com.github.manasmods.tensura.ability.TensuraSkillInstance;
import com.github.manasmods.tensura.ability.skill.Skill;
import com.github.manasmods.tensura.capability.ep.TensuraEPCapability;
import com.github.manasmods.tensura.capability.race.TensuraPlayerCapability;
import com.github.manasmods.tensura.client.particle.TensuraParticleHelper;
import com.github.manasmods.tensura.entity.magic.barrier.DarkCubeEntity;
import com.github.manasmods.tensura.race.Race;
import com.github.manasmods.tensura.registry.attribute.TensuraAttributeRegistry;
import com.github.manasmods.tensura.registry.effects.TensuraMobEffects;
import com.github.manasmods.tensura.registry.particle.TensuraParticles;
import com.github.manasmods.tensura.registry.race.TensuraRaces;
import com.github.manasmods.tensura.util.damage.DamageSourceHelper;
import com.github.manasmods.tensura.util.damage.TensuraDamageSource;
import com.github.manasmods.tensura.util.damage.TensuraDamageSources;

import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.living.LivingHurtEvent;

/**
 * The hooks below react to toggling, holding, releasing, touching and dealing damage.
 */
public class FaithSkill extends Skill {
    /**
     * Set by the toggle hooks; the shown code never reads it.
     */
    private boolean isFaithBoosted = false;

    /**
     * All four modifiers use this one UUID, which is safe because each attribute keeps its own
     * modifier list; removal looks up the same UUID on each attribute.
     */
    public static final UUID FAITHSOULS = UUID.fromString("1465ac3c-4e31-1fee-be56-0242a1120002");

    public FaithSkill() {
        super(SkillType.UNIQUE);
    }

    public ResourceLocation getSkillIcon() {
        return new ResourceLocation("trnightmare", "textures/skill/faith.png");
    }

    public double learningCost(){
        return 1000.0;
    }

    public int getMaxMastery() {
        return 1000;
    }
    public double getObtainingEpCost() {
        return 1000000000.0D;
    }

    /**
     * Returns true only when the entity's race resolves to a registry key in this nine-race set; a
     * null race gives false.
     */
    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity entity) {
        Race playerRace = TensuraPlayerCapability.getRace(entity);
        Set<ResourceLocation> blackHornedDemons = Set.of(
                NightmareRaces.LOWER_CLASS_DEMON,
                NightmareRaces.MID_CLASS_DEMON,
                NightmareRaces.HIGH_CLASS_DEMON,
                NightmareRaces.ROYAL_DEMON,
                NightmareRaces.DEMON_PRINCE,
                NightmareRaces.DEMON_KNIGHT,
                NightmareRaces.KNIGHT_BLACK,
                NightmareRaces.TEN_COMMANDMENT,
                NightmareRaces.DEMON_KING
        );
        if (playerRace != null ) {
            ResourceLocation playerRaceId = TensuraRaces.RACE_REGISTRY.get().getKey(playerRace);
            return blackHornedDemons.contains(playerRaceId);
        }
        return false;
    }

    /**
     * The bonuses are computed once here from the current soul count, so later changes to soul
     * points only take effect after toggling off and on again.
     */
    public void onToggleOn(ManasSkillInstance instance, LivingEntity entity) {
        if (entity instanceof Player) {
            isFaithBoosted = true;
            applyFaithModifiers(entity);
        }
    }

    /**
     * Runs for any entity, unlike onToggleOn; removeModifier does nothing on attributes that lack
     * the FAITHSOULS modifier.
     */
    public void onToggleOff(ManasSkillInstance instance, LivingEntity entity) {
        isFaithBoosted = false;
        removeFaithModifiers(entity);
    }

    /**
     * Worked example: 250,000 soul points gives 250 souls, so the bonuses are 125, about 166.7,
     * the 0.75 cap (souls ≥ 100) and 200.
     */
    private void applyFaithModifiers(LivingEntity entity) {
        double souls = getSouls(entity);

        // Atribúty, ktoré chceme zvýšiť
        addModifier(entity, Attributes.f_22281_, "FAITHAttack", getAttack(souls));
        addModifier(entity, Attributes.f_22284_, "FAITHArmor", getArmor(souls));
        addModifier(entity, Attributes.f_22280_, "FAITHSpeed", getSpeed(souls));
        addModifier(entity, TensuraAttributeRegistry.MAX_SPIRITUAL_HEALTH.get(), "FAITHShp", getShp(souls));
    }

    private void removeFaithModifiers(LivingEntity entity) {
        removeModifier(entity, Attributes.f_22281_);
        removeModifier(entity, Attributes.f_22284_);
        removeModifier(entity, Attributes.f_22280_);
        removeModifier(entity, TensuraAttributeRegistry.MAX_SPIRITUAL_HEALTH.get());
    }

    /**
     * Adds nothing if the attribute already holds a FAITHSOULS modifier, so a second call cannot
     * stack bonuses, but it also cannot refresh a stale amount.
     */
    private void addModifier(LivingEntity entity, Attribute attribute, String name, double amount) {
        AttributeInstance instance = entity.m_21051_(attribute);
        if (instance != null && instance.m_22111_(FAITHSOULS) == null) {
            instance.m_22125_(new AttributeModifier(FAITHSOULS, name, amount, AttributeModifier.Operation.ADDITION));
        }
    }

    /**
     * Entities without this attribute are skipped by the null check.
     */
    private void removeModifier(LivingEntity entity, Attribute attribute) {
        AttributeInstance instance = entity.m_21051_(attribute);
        if (instance != null && instance.m_22111_(FAITHSOULS) != null) {
            instance.m_22127_(FAITHSOULS);
        }
    }

    /**
     * Linear up to 500 souls, then capped at 250; 500 / 2 is also 250, so the cap joins the line
     * without a gap.
     */
    public static double getAttack(double souls) {
        if (souls >= 500) return 250;
        return souls / 2;
    }

    public static double getArmor(double souls) {
        if (souls >= 500) return 300;
        return souls / 1.5;
    }

    /**
     * 100 / 133.33 is about 0.75, so the line meets the cap at 100 souls.
     */
    public static double getSpeed(double souls) {
        if (souls >= 100) return 0.75;
        return souls / 133.33;
    }

    public static double getShp(double souls) {
        if (souls >= 1_000_000) return 500_000;
        return souls / 1.25;
    }

    /**
     * Integer division, so fewer than 1,000 soul points yields 0 souls and every bonus becomes 0;
     * non-players and players without the capability also yield 0.
     */
    public int getSouls(LivingEntity living) {
        return living instanceof Player player
                ? TensuraPlayerCapability.getFrom(player)
                .map(cap -> cap.getSoulPoints() / 1_000)
                .orElse(0)
                : 0;
    }

    public int modes() {
        return 2;
    }

    /**
     * Ignores direction: with only two modes, forward and backward both flip between 1 and 2.
     */
    public int nextMode(LivingEntity entity, TensuraSkillInstance instance, boolean forward) {
        return instance.getMode() == 1 ? 2 : 1;
    }

    /**
     * Mode numbers outside 1 and 2 fall back to the third component.
     */
    public Component getModeName(int mode) {
        return switch (mode) {
            case 1 -> Component.m_237115_("trnightmare.skill.mode.faith.soul");
            case 2 -> Component.m_237115_("trnightmare.skill.mode.faith.cacoon");
            default -> Component.m_237119_();
        };
    }

    /**
     * The counter is read before it is incremented, so soul() sees 0 on the first held tick. A
     * missing key reads as 0. Only mode 1 has a held action.
     */
    public void onHeld(ManasSkillInstance skill, LivingEntity living) {
        CompoundTag tag = skill.getOrCreateTag();
        int heldTicks = tag.m_128451_("heldTicks");
        tag.m_128405_("heldTicks", heldTicks + 1);
        switch (skill.getMode()) {
            case 1:
                this.soul(skill, living, heldTicks);
                break;
            default:
                break;
        }
    }

    /**
     * Because && binds tighter than ||, this exits when the mode isn't 1, or on every 20th tick
     * when outOfMagicule reports true, so the magicule check runs only once per 20 ticks.
     */
    private boolean soul(ManasSkillInstance skill, LivingEntity living, int heldTicks) {
        if (skill.getMode() != 1 || heldTicks % 20 == 0 && SkillHelper.outOfMagicule(living, skill))
            return false;
        // Mastery is granted at ticks 60, 120, 180 and so on; the > 0 test skips tick 0, which
        // also satisfies the modulo.
        if (heldTicks % 60 == 0 && heldTicks > 0) {
            this.addMasteryPoint(skill, living);
        }

        // Sound and particles play on every passing tick, even when no target is found.
        Level world = living.f_19853_;
        // — zvukový efekt
        world.m_6263_(
                null,
                living.m_20185_(), living.m_20186_(), living.m_20189_(),
                SoundEvents.f_12404_,
                SoundSource.PLAYERS,
                1.0F,
                1.0F);
        // — častice duší okolo hráča
        TensuraParticleHelper.addServerParticlesAroundSelf(
                living,
                TensuraParticles.SOUL.get(),
                1.0D);

        // — zber obetí v okruhu 18 blokov okolo hráča (bez samotného hráča)
        List<LivingEntity> targets = world.m_6443_(
                LivingEntity.class,
                living.m_20191_().m_82400_(18.0),
                e -> e != living
                        && !e.m_7307_(living)
                        && e.m_6084_()
                        && !e.m_20147_());

        // The owner's EP is read once and reused as the reference for every target in this tick.
        if (!targets.isEmpty()) {
            // EP hráča – referenčná „hladina“
            double ownerEp = TensuraEPCapability.getEP(living);

            for (LivingEntity target : targets) {
                // vyhni sa hráčom v creative
                if (target instanceof Player p && p.m_7500_()) continue;

                // vezmi efekt FEAR (môže byť null)
                MobEffectInstance fear = target.m_21124_(TensuraMobEffects.FEAR.get());

                // ===== podmienky „spotrebovania duše“ =====
                boolean lowHp   = target.m_21223_() < target.m_21233_() * 0.15;
                // Example: with owner EP 10,000, a target under 1,500 EP qualifies whatever its
                // health.
                boolean lowEp   = TensuraEPCapability.getEP(target) < ownerEp * 0.15;
                // Any one of the three conditions is enough, because they are joined with ||.
                boolean maxFear = fear != null && fear.m_19564_() >= 3;   // úroveň 4 = index 3

                // Example: a target whose maximum is 40 and whose current value is below 6 (15% of
                // 40) receives 40 × 12 = 480 damage.
                if (lowHp || lowEp || maxFear) {
                    // jednorazový „soul-consume“ damage (vysoké číslo)
                    float dmg = target.m_21233_() * 12F;
                    target.m_6469_(
                            sourceWithMP(
                                    TensuraDamageSources.soulConsume(living),
                                    living, skill),
                            dmg);

                    // vizuál
                    TensuraParticleHelper.addServerParticlesAroundSelf(
                            target,
                            TensuraParticles.SOUL.get(),
                            1.0D);
                }
            }
        }

        return true;
    }

    /**
     * Unlike onHeld, this path never checks the mode, so releasing in either mode spawns a cube.
     * Nothing happens when the m_6047_ check is true or outOfMagicule reports true.
     */
    public void onRelease(ManasSkillInstance skill, LivingEntity livingEntity, int duration) {
        super.onRelease(skill, livingEntity, duration);
        if (!livingEntity.m_6047_() && !SkillHelper.outOfMagicule(livingEntity, skill)) {
            livingEntity.m_21011_(InteractionHand.MAIN_HAND, true);
            this.addMasteryPoint(skill, livingEntity);
            // Mastery extends both the targeting range and the fallback POV ray from 15 to 20
            // blocks.
            int radius = skill.isMastered(livingEntity) ? 20 : 15;
            Entity target = SkillHelper.getTargetingEntity(livingEntity, radius, false, true);

            Vec3 spawnPos;

            // With a target, the cube is lifted above the target's position, by 4.5 if m_6144_ is
            // true, otherwise by half the target's height.
            if (target != null) {
                // Špawni pri cieli
                spawnPos = target.m_20182_().m_82520_(0, target.m_6144_() ? 4.5 : (target.m_20206_() / 2), 0);
            } else {
                // Ak niet cieľa, špawni na mieste, kam hráč mieri (POV hit)
                BlockHitResult lookingAt = SkillHelper.getPlayerPOVHitResult(livingEntity.f_19853_, livingEntity, ClipContext.Fluid.NONE, radius);
                spawnPos = lookingAt.m_82450_().m_82520_(0, 4.5, 0); // 4.5 bloku nad miestom zásahu
            }

            // The cube is configured fully before m_7967_ adds it to the level below.
            DarkCubeEntity cube = new DarkCubeEntity(livingEntity.f_19853_, livingEntity);

            cube.m_146884_(spawnPos);
            // Mastery doubles the cube's damage from 20 to 40 and halves the cooldown from 4 to 2.
            cube.setDamage(skill.isMastered(livingEntity) ? 40.0F : 20.0F);
            cube.setMpCost(this.magiculeCost(livingEntity, skill));
            cube.setSkill(skill);
            cube.setLife(600);
            cube.setRadius(5.0F);

            livingEntity.f_19853_.m_7967_(cube);

            livingEntity.f_19853_.m_6263_(null,
                    livingEntity.m_20185_(), livingEntity.m_20186_(), livingEntity.m_20189_(),
                    SoundEvents.f_11860_,
                    SoundSource.PLAYERS,
                    1.0F, 1.0F);

            // The cooldown is set only on a successful cast, so a cancelled release leaves the
            // skill ready.
            skill.setCoolDown(skill.isMastered(livingEntity) ? 2 : 4);
            skill.markDirty();
        }
    }

    /**
     * Works only while the skill is toggled. It applies BLACK_BURN to the hurt entity for 200
     * ticks (10 seconds) whenever the damage source traces back to a living entity.
     */
    public void onTouchEntity(ManasSkillInstance skill, LivingEntity livingEntity, LivingHurtEvent event) {
        if (!skill.isToggled()) {
            return;
        }
        LivingEntity target = event.getEntity();
        final float MP_COST = 5.0F;                 // základná cena útoku

        Entity attacker = event.getSource().m_7639_();
        // The attacker comes from the event's source and may be a different entity from
        // livingEntity, although the mana check and sound use livingEntity.
        if (attacker instanceof LivingEntity attackerEntity) {

            // kontrola mana
            if (SkillHelper.outOfMagicule(livingEntity, MP_COST)) return;

            // úroveň efektu: 1, po mastery 2
            int level = skill.isMastered(livingEntity) ? 2 : 1;

            // hráčsky efekt s atribúciou útočníka
            if (attackerEntity instanceof Player playerAttacker) {
                // A player attacker is recorded as the effect's source; other attackers get a
                // source-less instance with all three flags false.
                SkillHelper.addEffectWithSource(target, playerAttacker,
                        TensuraMobEffects.BLACK_BURN.get(), 200, level);
            } else {
                // ostatní útočníci: efekt bez zdroja
                target.m_7292_(new MobEffectInstance(TensuraMobEffects.BLACK_BURN.get(), 200, level, false, false, false));
            }

            // vizuál a zvuk
            livingEntity.m_9236_().m_6263_(
                    null,
                    livingEntity.m_20185_(), livingEntity.m_20186_(), livingEntity.m_20189_(),
                    SoundEvents.f_11705_, SoundSource.PLAYERS, 1.0F, 1.0F);

            // The particles appear around the hurt entity, while the sound plays at the skill
            // user.
            TensuraParticleHelper.addServerParticlesAroundSelf(
                    target, (ParticleOptions) TensuraParticles.PLASMA_FIRE.get(), 1.0D);
        }
    }

    /**
     * Does nothing for non-player users. Otherwise it may multiply, then raise, the event's
     * damage, and always writes the final amount back.
     */
    public void onDamageEntity(ManasSkillInstance skill, LivingEntity instance, LivingHurtEvent event) {
        if (instance instanceof Player player) {
            float baseDamage = event.getAmount();
            DamageSource source = event.getSource();

            // Získanie percenta duší z NBT
            CompoundTag tag = skill.getOrCreateTag();
            // A missing key reads as 0, which leaves only the base 15% bonus and no soul loss.
            float soulPercentReduction = tag.m_128457_("soulPercent") * 10.0f; // napr. 30.0 = 30%

            // Bonus damage ak je skill aktívny a typ damage zodpovedá
            if (skill.isToggled()) {
                // Any one of the four damage categories is enough for the ×4 bonus.
                if (DamageSourceHelper.isSpiritual(source)
                        || DamageSourceHelper.isFireDamage(source)
                        || DamageSourceHelper.isDarkDamage(source)
                        || DamageSourceHelper.isHeat(source)) {
                    baseDamage *= 4.0f;
                }
            }

            // The bonus applies after the ×4 step, so it compounds. Example: 10 fire damage while
            // toggled with soulPercent 3 gives 40, then 40 + 40 × 45 / 100 = 58.
            if (source instanceof TensuraDamageSource tensuraSource) {
                // Pridaj +15 % a percento z NBT
                baseDamage += baseDamage * (15.0f + soulPercentReduction) / 100.0f;

                // Redukcia SoulPoints podľa percenta z NBT
                TensuraPlayerCapability.getFrom(player).ifPresent(cap -> {
                    int soulPoints = cap.getSoulPoints();
                    // The amount is cast to int, which rounds toward zero. Example: 100,000 points
                    // at 30% loses 30,000, leaving 70,000. The fewer points left in turn lower
                    // getSouls and the next toggle's bonuses.
                    int reduction = (int)(soulPoints * (soulPercentReduction / 100.0f));
                    cap.setSoulPoints(soulPoints - reduction);
                });
            }
            // This runs even when no bonus applied, so the event's amount is written back either
            // way.
            event.setAmount(baseDamage);
        }
    }

}
