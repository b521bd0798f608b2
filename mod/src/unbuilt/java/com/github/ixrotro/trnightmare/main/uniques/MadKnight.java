/*
 * Implements a unique skill with three pressed modes, a toggle and a passive, and keeps all of its
 * state in the skill instance's NBT tag. While toggled, onTick keeps an effect refreshed and
 * awards mastery. onBeingDamaged heals a low-health player once and starts a cooldown that onTick
 * counts down. onPressed runs the current mode: a dash strike along the line of sight, a delayed
 * area strike preceded by effect immunity, or self effects scaled by nearby entities.
 * getImmuneEffects reads the flag set by the second mode to decide whether SPACE_TIME applies.
 */
package com.github.ixrotro.trnightmare.main.uniques;

import com.github.ixrotro.trnightmare.registry.main.NightmareMobEffects;
import com.github.manasmods.manascore.api.skills.ManasSkillInstance;
import com.github.manasmods.manascore.attribute.ManasCoreAttributes;
import com.github.manasmods.tensura.ability.SkillHelper;
import com.github.manasmods.tensura.ability.TensuraSkillInstance;
import com.github.manasmods.tensura.ability.skill.Skill;
import com.github.manasmods.tensura.client.particle.TensuraParticleHelper;
import com.github.manasmods.tensura.registry.blocks.TensuraBlocks;
import com.github.manasmods.tensura.registry.effects.TensuraMobEffects;
import com.github.manasmods.tensura.util.damage.DamageSourceHelper;
import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.network.protocol.game.ClientboundAnimatePacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.ForgeMod;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.registries.ForgeRegistries;

import org.jetbrains.annotations.NotNull;

public class MadKnight extends Skill {

    /**
     * Effects the user ignores while the Final Stand flag is set; built once in the static block
     * and returned by getImmuneEffects.
     */
    public static final ImmutableList<MobEffect> SPACE_TIME;
    /**
     * Counted in onTick calls, not seconds: the passive cooldown drops by one each tick until it
     * reaches zero.
     */
    private static final long COOLDOWN_TIME = 24L;
    private static final int BUFF_DURATION = 200; // Duration of the survival buff
    private static final float HEALTH_THRESHOLD = 0.3F; // 30%
    private static final float HEAL_PERCENT = 0.1F; // 10%

    public MadKnight() {
        super(SkillType.UNIQUE);
    }

    public ResourceLocation getSkillIcon() {
        return new ResourceLocation("trnightmare", "textures/skill/knight.png");
    }

    /**
     * Mode count reported to the framework; nextMode and getModeName assume modes numbered 1 to 3.
     */
    private final int numModes = 3;

    static {
        // The five listed effects come first, then every registered effect that isNegativeEffect
        // accepts and that is not already listed, so no effect appears twice. The registry is read
        // when the class is initialized, so effects registered later are not included.
        ImmutableList<MobEffect> baseEffects = ImmutableList.of(
                (MobEffect) TensuraMobEffects.INFINITE_IMPRISONMENT.get(),
                (MobEffect) TensuraMobEffects.BURDEN.get(),
                MobEffects.f_19597_, // Slowness
                MobEffects.f_19613_,
                (MobEffect) TensuraMobEffects.OPPRESSION.get()
        );
        List<MobEffect> negativeEffects = new ArrayList<>();
        for (MobEffect effect : ForgeRegistries.MOB_EFFECTS) {
            if (isNegativeEffect(effect) && !baseEffects.contains(effect)) {
                negativeEffects.add(effect);
            }
        }
        SPACE_TIME = ImmutableList.<MobEffect>builder().addAll(baseEffects).addAll(negativeEffects).build();
    }

    @Override
    public int modes() {
        return numModes;
    }

    /**
     * Returns the translation key for modes 1 to 3 and an empty component for any other number.
     */
    @Override
    public Component getModeName(int curMode) {
        MutableComponent name;
        switch (curMode) {
            case 1 -> name = Component.m_237115_("tensuraeldritch.skill.mad_knight.warth_strike");
            case 2 -> name = Component.m_237115_("tensuraeldritch.skill.mad_knight.final_stand");
            case 3 -> name = Component.m_237115_("tensuraeldritch.skill.mad_knight.breserker_endurance");
            default -> name = Component.m_237119_();
        }
        return name;
    }

    /**
     * Cycles through 1, 2 and 3 with wraparound: going forward from 3 gives 1, and going in
     * reverse from 1 gives 3, so a mode outside 1 to 3 is never returned from a valid starting
     * mode.
     */
    @Override
    public int nextMode(LivingEntity entity, TensuraSkillInstance instance, boolean reverse) {
        if (reverse) {
            return instance.getMode() == 1 ? 3 : instance.getMode() - 1;
        }
        return instance.getMode() == 3 ? 1 : instance.getMode() + 1;
    }

    /**
     * Per-press magicule cost by mode; mode 3 later multiplies this value by the number of nearby
     * entities, up to five.
     */
    @Override
    public double magiculeCost(LivingEntity entity, ManasSkillInstance instance) {
        double cost;
        switch (instance.getMode()) {
            case 1 -> cost = 100;
            case 2 -> cost = 1000;
            case 3 -> cost = 500;
            default -> cost = 0;
        }
        return cost;
    }

    /**
     * Aura cost is the same for every mode; only mode 1 checks aura with outOfAura before acting.
     */
    @Override
    public double auraCost(LivingEntity entity, ManasSkillInstance instance) {
        return 1000;
    }

    @Override
    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity entity) {
        return true;
    }

    @Override
    public boolean canTick(ManasSkillInstance instance, LivingEntity entity) {
        return true;
    }

    /**
     * Applies the effect for 120 ticks at amplifier 0; onTick reapplies it every tick while the
     * skill stays toggled, so it does not run out.
     */
    @Override
    public void onToggleOn(ManasSkillInstance instance, LivingEntity entity) {
        entity.m_7292_(new MobEffectInstance((MobEffect) NightmareMobEffects.KNIGHTS.get(), 120, 0, false, false, false));
    }

    /**
     * Removes the effect only when it is at amplifier 0, the level this skill applies. An instance
     * of the same effect at a higher amplifier is left in place.
     */
    @Override
    public void onToggleOff(ManasSkillInstance instance, LivingEntity entity) {
        if (entity.m_21023_((MobEffect)NightmareMobEffects.KNIGHTS.get())) {
            int level = ((MobEffectInstance) Objects.requireNonNull(entity.m_21124_((MobEffect)NightmareMobEffects.KNIGHTS.get()))).m_19564_();
            if (level == 0) {
                entity.m_21195_((MobEffect)NightmareMobEffects.KNIGHTS.get());
            }
        }
    }

    /**
     * Passive survival trigger for players: at or below 30% of max health, and with no cooldown
     * active, it heals 10% of max health, grants a buff for BUFF_DURATION ticks and starts the
     * cooldown. For example, with 20 max health it fires at 6 or less and heals 2.
     */
    public void onBeingDamaged(ManasSkillInstance instance, LivingAttackEvent event) {
        if (event.getEntity() instanceof Player player) {
            CompoundTag tag = instance.getOrCreateTag();
            // === Prevent infinite healing from itself ===
            if (tag.m_128471_("MadKnightHealingInProgress")) {
                return;
            }
            // Check cooldown and health threshold
            if (!tag.m_128471_("MadKnightPassiveCoolDownBool") &&
                    player.m_21223_() <= player.m_21233_() * HEALTH_THRESHOLD) {

                // Computed from max health, not current health, so the heal is the same size
                // however low the player has fallen.
                float healAmount = player.m_21233_() * HEAL_PERCENT;

                // Set guard flag before healing
                tag.m_128379_("MadKnightHealingInProgress", true);

                player.m_5634_(healAmount);

                // Clear guard flag after healing
                tag.m_128379_("MadKnightHealingInProgress", false);

                // Apply buff
                player.m_7292_(new MobEffectInstance((MobEffect)NightmareMobEffects.KNIGHTSS.get(), BUFF_DURATION, 0, false, false, false));

                // The chat message needs a ServerPlayer; other players still get the heal and the
                // buff, just without the notice.
                if (player instanceof ServerPlayer serverPlayer) {
                    serverPlayer.m_213846_(Component.m_237113_("Your will to survive has empowered you!"));
                }

                // Set cooldown
                tag.m_128379_("MadKnightPassiveCoolDownBool", true);
                // The bool marks the cooldown as active and the int holds the ticks left; onTick
                // clears the bool once the int reaches zero.
                tag.m_128405_("MadKnightPassiveCoolDown", (int)COOLDOWN_TIME);
            }
        }
    }


    /**
     * Handles players only. It records the world time, keeps the toggle effect alive and counts
     * down the passive cooldown that onBeingDamaged started.
     */
    @Override
    public void onTick(ManasSkillInstance instance, LivingEntity living) {
        if (!(living instanceof Player)) {
            return;
        }
        CompoundTag tag = instance.getOrCreateTag();
        long currentTick = living.m_20193_().m_46467_();
        long lastTick = tag.m_128454_("lastUpdateTick");
        // The first tick after the tag is created stores no previous time and reads 0, so the
        // difference is forced to 0 instead of being the full world time.
        long ticksSinceLastUpdate = lastTick == 0 ? 0 : currentTick - lastTick;
        tag.m_128356_("lastUpdateTick", currentTick);

        if (instance.isToggled()) {
            int time = tag.m_128451_("activatedTimes");
            // Mastery is added when the counter is 0, 6, 12 and so on, which is one point per six
            // toggled ticks, counting the first.
            if (time % 6 == 0) {
                addMasteryPoint(instance, living);
            }
            tag.m_128405_("activatedTimes", time + 1);
            living.m_7292_(new MobEffectInstance((MobEffect)NightmareMobEffects.KNIGHTS.get(), 120, 0, false, false, false));
        }
        //Passive cooldown
        if (tag.m_128471_("MadKnightPassiveCoolDownBool")) {
            // The decrement stops at zero, and the check below reads the updated value, so the
            // ready message is sent in the same tick the count reaches zero.
            int cooldownTime = tag.m_128451_("MadKnightPassiveCoolDown");
            if (cooldownTime > 0) {
                tag.m_128405_("MadKnightPassiveCoolDown", cooldownTime - 1);
            }
            if (tag.m_128451_("MadKnightPassiveCoolDown") <= 0) {
                tag.m_128379_("MadKnightPassiveCoolDownBool", false);
                if (living instanceof ServerPlayer serverPlayer) {
                    serverPlayer.m_213846_(Component.m_237113_("Your will to survive has returned to full power!"));
                }
            }
        }

    }

    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity) {
        // This first check uses the per-mode cost from magiculeCost; mode 3 checks again below
        // with a cost multiplied by the number of nearby entities.
        if (SkillHelper.outOfMagicule(entity, instance)) {
            return;
        }

        CompoundTag tag = instance.getOrCreateTag();

        switch (instance.getMode()) {
            case 1: // Wrath Strike: Dash and attack
                if (!SkillHelper.outOfAura(entity, instance)) {
                    addMasteryPoint(instance, entity);
                    Level level = entity.m_9236_();
                    // The view ray reaches 20 blocks once mastered and 15 before that.
                    int range = instance.isMastered(entity) ? 20 : 15;
                    BlockHitResult result = SkillHelper.getPlayerPOVHitResult(level, entity, ClipContext.Fluid.NONE, range);
                    // Steps one block out from the hit block toward the hit face, so the landing
                    // spot sits in front of the surface that was looked at.
                    BlockPos resultPos = result.m_82425_().m_121945_(result.m_82434_());
                    Vec3 vec3 = SkillHelper.getFloorPos(resultPos);

                    // If the block state at the landing position fails the material check, the
                    // floor position is taken one block higher instead.
                    if (!level.m_8055_(resultPos).m_60767_().m_76336_()) {
                        vec3 = SkillHelper.getFloorPos(resultPos.m_7494_());
                    }

                    // Looking at a labyrinth barrier only plays a sound. There is no dash, no
                    // damage and no cooldown change, and the checks above have already charged
                    // mastery.
                    if (level.m_8055_(resultPos).m_60713_((Block)TensuraBlocks.LABYRINTH_BARRIER_BLOCK.get())) {
                        level.m_6263_(null, entity.m_20185_(), entity.m_20186_(), entity.m_20189_(), SoundEvents.f_12317_, SoundSource.PLAYERS, 1.0F, 1.0F);
                    } else if (!entity.m_9236_().m_6857_().m_61937_(new BlockPos(vec3.m_7096_(), vec3.m_7098_(), vec3.m_7094_()))) {
                        if (entity instanceof Player player) {
                            player.m_5661_(Component.m_237115_("tensura.skill.teleport.out_border").m_6270_(Style.f_131099_.m_131140_(ChatFormatting.RED)), false);
                        }
                    } else {
                        // The path starts at the user's mid-height. Particles and hit boxes are
                        // placed at each whole block of distance along the line to the landing
                        // spot, excluding both ends.
                        Vec3 source = entity.m_20182_().m_82520_(0.0, entity.m_20206_() / 2.0F, 0.0);
                        Vec3 offSetToTarget = vec3.m_82546_(source);
                        int hitCount = 0;

                        // The loop bound is the floor of the path length, so a 7.9-block dash
                        // visits distances 1 to 6, and a dash shorter than 2 blocks checks no
                        // positions at all.
                        for (int particleIndex = 1; particleIndex < Mth.m_14107_(offSetToTarget.m_82553_()); ++particleIndex) {
                            Vec3 particlePos = source.m_82549_(offSetToTarget.m_82541_().m_82490_((double) particleIndex));
                            ((ServerLevel) level).m_8767_(ParticleTypes.f_123796_, particlePos.f_82479_, particlePos.f_82480_, particlePos.f_82481_, 1, 0.0, 0.0, 0.0, 0.0);
                            TensuraParticleHelper.addServerParticlesAroundPos(entity.m_217043_(), level, particlePos, ParticleTypes.f_123766_, 3.0);
                            TensuraParticleHelper.addServerParticlesAroundPos(entity.m_217043_(), level, particlePos, ParticleTypes.f_123766_, 2.0);
                            // Each hit box is the block at the path point grown by the user's
                            // attack range attribute, with a minimum of 2.
                            AABB aabb = (new AABB(new BlockPos(particlePos))).m_82400_(Math.max(entity.m_21133_(ForgeMod.ATTACK_RANGE.get()), 2.0));
                            // Leaves out the user itself and entities it is allied with.
                            List<LivingEntity> livingEntityList = level.m_6443_(LivingEntity.class, aabb, (candidate) -> {
                                return !candidate.m_7306_(entity) && !candidate.m_7307_(entity);
                            });
                            if (!livingEntityList.isEmpty()) {
                                float bonus = 0.0F;
                                float amount = (float) (entity.m_21133_(Attributes.f_22281_) * entity.m_21133_((Attribute) ManasCoreAttributes.CRIT_MULTIPLIER.get()));
                                ItemStack stack = entity.m_21205_();
                                // Damage and slowness are applied only when the main hand holds an
                                // item; with an empty hand the dash still moves the user and sets
                                // the cooldown.
                                if (!stack.m_41619_()) {
                                    float baseDamage = DamageSourceHelper.getMainWeaponDamage(entity, (Entity) null);
                                    float modifiedDamage = baseDamage * 3.0F; // 3x damage for dash
                                    for(int j = 0; j < livingEntityList.size(); ++j) {
                                        LivingEntity target = livingEntityList.get(j);
                                        target.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 40, 4)); // Slowness for 2s
                                        // Players deal player damage and other entities deal mob
                                        // damage. Only hits that the hurt call accepts count
                                        // toward hitCount and play the hit sound and swing
                                        // animation.
                                        if (target.m_6469_(entity instanceof Player attackerPlayer ? DamageSource.m_19344_(attackerPlayer) : DamageSource.m_19370_(entity), modifiedDamage)) {
                                            ++hitCount;
                                            entity.m_9236_().m_6263_(null, target.m_20185_(), target.m_20186_(), target.m_20189_(), SoundEvents.f_12313_, entity.m_5720_(), 1.0F, 1.0F);
                                            if (level instanceof ServerLevel) {
                                                ServerLevel serverLevel = (ServerLevel)level;
                                                serverLevel.m_7726_().m_8394_(entity, new ClientboundAnimatePacket(entity, 4));
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        // The user is moved only after every path point has been processed, so all
                        // hit boxes come from the line measured at the starting position.
                        entity.m_183634_();
                        entity.m_19877_();
                        entity.m_20219_(vec3);
                        entity.f_19812_ = true;
                        entity.m_21011_(InteractionHand.MAIN_HAND, true);
                        level.m_6263_(null, entity.m_20185_(), entity.m_20186_(), entity.m_20189_(), SoundEvents.f_12317_, SoundSource.PLAYERS, 1.0F, 1.0F);
                        // More hits mean a shorter cooldown: 6 or more give 0, 3 to 5 give 5, and
                        // fewer than 3 give 10.
                        if (hitCount >= 6) {
                            instance.setCoolDown(0);
                        } else if (hitCount >= 3) {
                            instance.setCoolDown(5);
                        } else {
                            instance.setCoolDown(10);
                        }
                    }
                }
                break;

            case 2: // Final Stand: effect immunity, then AoE attack and self-heal
                // While this flag is set, getImmuneEffects returns SPACE_TIME. The delayed task
                // below clears it after five seconds.
                tag.m_128379_("InfinityImmune", true);
                // The task runs on the server's executor about 5000 ms later, using the captured
                // tag and entity. The cooldown and mastery below are applied right away, not when
                // the task runs.
                CompletableFuture.delayedExecutor(5000L, TimeUnit.MILLISECONDS, entity.m_20193_().m_7654_()).execute(() -> { // 5 seconds
                    tag.m_128379_("InfinityImmune", false);
                    // The radius is read when the task runs, so mastery gained during the five
                    // seconds already counts. It covers any living entity other than the user,
                    // allies included.
                    float lambdaRadius = instance.isMastered(entity) ? 15.0F : 10.0F;
                    float totalDamage = 0.0F;
                    Level lambdaLevel = entity.m_9236_();
                    List<LivingEntity> lambdaTargets = lambdaLevel.m_6443_(
                            LivingEntity.class,
                            entity.m_20191_().m_82400_(lambdaRadius),
                            livingEntity -> !livingEntity.m_7306_(entity) && livingEntity.m_6084_()
                    );
                    for (LivingEntity lambdaTarget : lambdaTargets) {
                        float lambdaBaseDamage = DamageSourceHelper.getMainWeaponDamage(entity, (Entity) null);
                        float lambdaModifiedDamage = lambdaBaseDamage * 5.0F; // 5x damage
                        // Each target takes five times the main-weapon damage. Only accepted hits
                        // add to the total, so with weapon damage 4 and three accepted hits the
                        // total is 60.
                        if (lambdaTarget.m_6469_(this.sourceWithMP(DamageSource.m_19370_(entity), entity, instance), lambdaModifiedDamage)) {
                            lambdaTarget.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 40, 4));
                            totalDamage += lambdaModifiedDamage;
                            // Play sound and animation for each hit
                            entity.m_9236_().m_6263_(null, lambdaTarget.m_20185_(), lambdaTarget.m_20186_(), lambdaTarget.m_20189_(), SoundEvents.f_12313_, entity.m_5720_(), 1.0F, 1.0F);
                            if (lambdaLevel instanceof ServerLevel) {
                                ServerLevel serverLevel = (ServerLevel) lambdaLevel;
                                serverLevel.m_7726_().m_8394_(entity, new ClientboundAnimatePacket(entity, 4));
                            }
                        }
                    }
                    // The user heals for twice the damage that landed, so 60 dealt gives 120
                    // health; if no hit lands, there is no heal.
                    if (totalDamage != 0.0F) {
                        float healAmount = totalDamage * 2.0F; // Heal for 2x damage dealt
                        entity.m_5634_(healAmount);
                    }
                });
                if (entity instanceof ServerPlayer serverPlayer) {
                    serverPlayer.m_213846_(Component.m_237113_("You are now immune to certain effects for 5 seconds!"));
                }
                instance.setCoolDown(60);
                addMasteryPoint(instance, entity);
                break;

            // The two self effects get an amplifier of the nearby entity count minus one, capped
            // at five entities. No nearby entity gives amplifier 0, and seven nearby give
            // amplifier 4.
            case 3: { // Berserker Endurance: self effects scaled by nearby entities
                Level level = entity.m_9236_();
                float radius = instance.isMastered(entity) ? 15.0F : 10.0F;
                List<LivingEntity> affectedEntities = level.m_6443_(
                        LivingEntity.class,
                        entity.m_20191_().m_82400_(radius),
                        livingEntity -> !livingEntity.m_7306_(entity) && livingEntity.m_6084_()
                );
                int entityCount = Math.min(affectedEntities.size(), 5);

                // Cost grows with the capped count, for example 500 × 5 = 2500. With nobody nearby
                // the cost is 0, so this check cannot fail.
                double cost = magiculeCost(entity, instance) * entityCount;
                if (SkillHelper.outOfMagicule(entity, cost)) {
                    if (entity instanceof ServerPlayer serverPlayer) {
                        serverPlayer.m_213846_(Component.m_237113_("Not enough Magicule!"));
                    }
                    // Returning here skips the effects, the cooldown and mastery, after the
                    // earlier check has already passed.
                    return;
                }

                // Amplifier grows with the number of nearby entities
                entity.m_7292_(new MobEffectInstance(MobEffects.f_19606_, 1200, Math.max(entityCount - 1, 0)));
                entity.m_7292_(new MobEffectInstance(MobEffects.f_19617_, 1200, Math.max(entityCount - 1, 0)));

                // Play animation and sound
                entity.m_21011_(InteractionHand.MAIN_HAND, true);
                level.m_6263_(null, entity.m_20185_(), entity.m_20186_(), entity.m_20189_(), SoundEvents.f_12275_, SoundSource.PLAYERS, 1.0F, 1.2F);

                instance.setCoolDown(60);
                addMasteryPoint(instance, entity);
                break;
            }
        }
    }

    /**
     * Returns the shared SPACE_TIME list only while the Final Stand flag is set; otherwise it
     * returns a fresh empty list, never null.
     */
    @NotNull
    @Override
    public List<MobEffect> getImmuneEffects(ManasSkillInstance instance, LivingEntity entity) {
        CompoundTag tag = instance.getOrCreateTag();
        if (tag.m_128471_("InfinityImmune")) {
            return SPACE_TIME;
        }
        return new ArrayList<>();
    }

    // Treats every effect that is not beneficial as negative
    private static boolean isNegativeEffect(MobEffect effect) {
        return !effect.m_19486_();
    }


}
