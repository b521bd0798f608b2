/*
 * Implements an ultimate skill with five modes, chosen by nextMode. onPressed runs modes 1 to 3: a
 * teleport that damages entities along its path, a volley of falling light arrows and a forward
 * solar beam. onHeld runs mode 4, a crit boost while the key is held, and mode 5, triple
 * disintegration pillars on a target. Toggling on grants timed effects scaled by mastery. While
 * toggled, onBeingDamaged and onProjectileHit can cancel hits, and onDamageEntity multiplies
 * damage of the listed DamageSourceHelper categories by 14. State that must persist, such as the
 * dodge counter and the pillar UUIDs, lives in the skill instance's tag, while the fields on the
 * skill object are overwritten by later calls.
 */
package com.github.ixrotro.trnightmare.main.ultimates;

import com.github.ixrotro.trnightmare.registry.main.NightmareMobEffects;
import com.github.manasmods.manascore.api.skills.ManasSkillInstance;
import com.github.manasmods.manascore.attribute.ManasCoreAttributes;
import com.github.manasmods.tensura.ability.SkillHelper;
import com.github.manasmods.tensura.ability.SkillUtils;
import com.github.manasmods.tensura.ability.TensuraSkillInstance;
import com.github.manasmods.tensura.ability.skill.Skill;
import com.github.manasmods.tensura.client.particle.TensuraParticleHelper;
import com.github.manasmods.tensura.entity.magic.barrier.DisintegrationEntity;
import com.github.manasmods.tensura.entity.magic.beam.SolarBeamProjectile;
import com.github.manasmods.tensura.entity.projectile.LightArrowProjectile;
import com.github.manasmods.tensura.registry.blocks.TensuraBlocks;
import com.github.manasmods.tensura.registry.effects.TensuraMobEffects;
import com.github.manasmods.tensura.util.damage.DamageSourceHelper;

import java.util.List;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.protocol.game.ClientboundAnimatePacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.ForgeMod;
import net.minecraftforge.event.entity.ProjectileImpactEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.registries.RegistryObject;

public class FlashSkill extends Skill {
    public FlashSkill() {
        super(SkillType.ULTIMATE);
    }
    /**
     * Set by onToggleOn only when both of its level checks pass, and cleared by onToggleOff; the
     * field belongs to the skill object, not to the per-entity instance.
     */
    private boolean isFlashBoosted = false;

    @Override
    public ResourceLocation getSkillIcon() {
        return new ResourceLocation("trnightmare", "textures/skill/flash.png");
    }

    /**
     * Grants four 1200-tick effects with mastery-scaled amplifiers; nothing happens unless both
     * level checks pass.
     */
    @Override
    public void onToggleOn(ManasSkillInstance instance, LivingEntity entity) {
        Level level = entity.m_9236_();
        if (!level.f_46443_ && level.m_46461_()) {
            isFlashBoosted = true;
            level.m_6263_(null, entity.m_20185_(), entity.m_20186_(), entity.m_20189_(), SoundEvents.f_11874_, SoundSource.PLAYERS, 1.5f, 0.75f);

            int mastery = instance.getMastery();
            // Grows by one amplifier level per 2 mastery points from a base of 10: mastery 100
            // gives 10 + 50 = 60, and mastery 1000 gives 510, which is capped to 500.
            int strengthAmp = Math.min(500, 10 + mastery / 2);
            // For any mastery from 0 upward this is 3: mastery 100 gives min(3, 3) = 3, and
            // mastery 500 gives min(3, 5) = 3.
            int resistanceAmp = Math.min(3, 3 + mastery / 250);
            // Integer division gives one level per 200 mastery, capped at 5: 450 gives 2, and 1200
            // gives 6, which is capped to 5. It is used as the amplifier of the COSTLESS effect.
            int regenAmp = Math.min(5, mastery / 200);

            entity.m_7292_(new MobEffectInstance(TensuraMobEffects.STRENGTHEN.get(), 1200, strengthAmp));
            entity.m_7292_(new MobEffectInstance(MobEffects.f_19606_, 1200, resistanceAmp));
            entity.m_7292_(new MobEffectInstance(MobEffects.f_19619_, 1200, 0));
            entity.m_7292_(new MobEffectInstance(NightmareMobEffects.COSTLESS.get(), 1200, regenAmp));
        }
    }
    /**
     * Runs without onToggleOn's level checks. It clears the four effects onToggleOn grants
     * together with INSTANT_REGENERATION and two further vanilla effects, so they are removed even
     * when the boost was never applied.
     */
    public void onToggleOff(ManasSkillInstance instance, LivingEntity entity) {
        isFlashBoosted = false;
        Level level = entity.m_9236_();
        level.m_6263_(null, entity.m_20185_(), entity.m_20186_(), entity.m_20189_(), SoundEvents.f_11937_, SoundSource.PLAYERS, 1f, 1.2f);

        entity.m_21195_(TensuraMobEffects.STRENGTHEN.get());
        entity.m_21195_(MobEffects.f_19606_);
        entity.m_21195_(MobEffects.f_19619_);
        entity.m_21195_(TensuraMobEffects.INSTANT_REGENERATION.get());
        entity.m_21195_(NightmareMobEffects.COSTLESS.get());
        entity.m_21195_(MobEffects.f_19607_);
        entity.m_21195_(MobEffects.f_19596_);

    }


    public int modes() {
        return 5; // strike, flash, burst, dodge, judgement
    }

    /**
     * Cycles through 1..modes() with wrap-around: going forward from 5 returns 1, going in reverse
     * from 1 returns 5, and any other mode moves by one.
     */
    public int nextMode(LivingEntity entity, TensuraSkillInstance instance, boolean reverse) {
        if (reverse) {
            return instance.getMode() == 1 ? modes() : instance.getMode() - 1;
        } else {
            return instance.getMode() == modes() ? 1 : instance.getMode() + 1;
        }
    }

    /**
     * Maps modes 1 to 5 to translation keys in the same order as the comment in modes(); any other
     * value falls to the default branch.
     */
    public Component getModeName(int mode) {
        MutableComponent modeName;
        switch (mode) {
            case 1:
                modeName = Component.m_237115_("trnightmare.skill.mode.flash.strike");
                break;
            case 2:
                modeName = Component.m_237115_("trnightmare.skill.mode.flash.flash");
                break;
            case 3:
                modeName = Component.m_237115_("trnightmare.skill.mode.flash.burst");
                break;
            case 4:
                modeName = Component.m_237115_("trnightmare.skill.mode.flash.dodge");
                break;
            case 5:
                modeName = Component.m_237115_("trnightmare.skill.mode.flash.judgement");
                break;
            default:
                modeName = Component.m_237119_();
        }
        return modeName;
    }
    /**
     * Handles only modes 1 to 3 and only when the entity still has magicules; modes 4 and 5 are
     * driven by onHeld and onRelease instead.
     */
    public void onPressed(ManasSkillInstance instance, LivingEntity entity) {
        if (!SkillHelper.outOfMagicule(entity, instance)) {
            Level level = entity.m_9236_();
            int mode = instance.getMode();
            int heldTicks = 1;
            CompoundTag tag = instance.getOrCreateTag();
            switch (mode) {
                case 1:
                    doFlashStrike(instance, entity);
                    break;
                case 2:
                // doFlashJudgment repeats the mode-2 and magicule checks itself, so it also stays
                // guarded when it is called from elsewhere.
                doFlashJudgment(instance,entity);
                                    
                    break;
                case 3:
                    doLightBurst(instance, entity, heldTicks);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Dispatches the held modes on every call, so doLightSpeedDodge and doDivineJudgement must
     * tolerate being invoked repeatedly while the key stays down.
     */
    public void onHeld(ManasSkillInstance instance, LivingEntity entity, LivingEntity target) {
        if (!SkillHelper.outOfMagicule(entity, instance)) {
            Level level = entity.m_9236_();
            CompoundTag tag = instance.getOrCreateTag();
            int heldTicks = tag.m_128451_("heldTicks");

            switch (instance.getMode()) {
                case 4:
                    doLightSpeedDodge(instance, entity, heldTicks);
                    break;
                case 5:
                    doDivineJudgement(instance, entity, target);
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public double auraCost(LivingEntity entity, ManasSkillInstance instance) {
        // Flat cost; the arrows and the beam also use it as their per-hit MP cost, with the arrows
        // splitting it by count.
        return 100.0;
    }

    /**
     * Permits toggling for any non-negative mastery.
     */
    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity living) {
        return instance.getMastery()>=0;
    }

    /**
     * Teleports to the block the entity looks at, up to 20 blocks when mastered or 15 otherwise,
     * and damages entities along the way; it stops early if the entity fails the first check or is
     * out of aura.
     */
    public void doFlashStrike(ManasSkillInstance instance, LivingEntity entity) {
        if (!entity.m_6084_() || SkillHelper.outOfAura(entity, instance)) return;

        addMasteryPoint(instance, entity);
        Level level = entity.m_9236_();
        int range = instance.isMastered(entity) ? 20 : 15;
        var result = SkillHelper.getPlayerPOVHitResult(level, entity, ClipContext.Fluid.NONE, range);

        // The destination starts from a block derived from the hit result; the floor position
        // above it is where the entity lands.
        BlockPos resultPos = result.m_82425_().m_121945_(result.m_82434_());
        Vec3 vec3 = SkillHelper.getFloorPos(resultPos);

        // When the block-state check at that position fails, the floor is taken from the block
        // given by m_7495_ instead.
        if (!level.m_8055_(resultPos).m_60767_().m_76333_()) {
            vec3 = SkillHelper.getFloorPos(resultPos.m_7495_());
        }

        // A labyrinth barrier block cancels the teleport and only plays the sound; a floor
        // position failing the check on m_6857_ only sends the red out_border message to players.
        // Neither case charges anything beyond the mastery point already added.
        if (level.m_8055_(resultPos).m_60713_(TensuraBlocks.LABYRINTH_BARRIER_BLOCK.get())) {
            level.m_6263_(null, entity.m_20185_(), entity.m_20186_(), entity.m_20189_(), SoundEvents.f_11852_, SoundSource.PLAYERS, 1, 1);
        } else if (!level.m_6857_().m_61937_(new BlockPos(vec3.f_82479_, vec3.f_82480_, vec3.f_82481_))) {
            if (entity instanceof Player player) {
                player.m_5661_(Component.m_237115_("tensura.skill.teleport.out_border").m_130940_(ChatFormatting.RED), false);
            }
        } else {
            teleportToTarget(entity, level, vec3, instance);
        }
    }

    private void teleportToTarget(LivingEntity entity, Level level, Vec3 targetPos, ManasSkillInstance instance) {
        Vec3 source = entity.m_20182_().m_82520_(0, entity.m_20206_() / 2, 0);
        // The trail starts half the entity's height above its position. Samples are one block
        // apart along the unit direction and exclude both ends: a 7.6-block offset floors to 7,
        // giving samples at 1 to 6.
        Vec3 offsetToTarget = targetPos.m_82546_(source);

        // Trail of particles and hits along the path to the destination
        for (int i = 1; i < Mth.m_14107_(offsetToTarget.m_82553_()); i++) {
            Vec3 particlePos = source.m_82549_(offsetToTarget.m_82541_().m_82490_(i));
            spawnParticles(level, particlePos, entity);
            checkForEntities(level, particlePos, entity, instance);
        }

        // Path damage has already been applied before the move, so the checks ran with the entity
        // still at its start point.
        entity.m_21011_(InteractionHand.MAIN_HAND, true);
        entity.m_183634_();
        entity.m_6021_(targetPos.f_82479_, targetPos.f_82480_, targetPos.f_82481_);
        entity.m_6853_(true);

        level.m_6263_(null, entity.m_20185_(), entity.m_20186_(), entity.m_20189_(), SoundEvents.f_11852_, SoundSource.PLAYERS, 1, 1);
    }

    /**
     * The cast requires a ServerLevel; calling this from a client level would throw a
     * ClassCastException.
     */
    private void spawnParticles(Level level, Vec3 particlePos, LivingEntity entity) {
        ((ServerLevel) level).m_8767_(ParticleTypes.f_123810_, particlePos.f_82479_, particlePos.f_82480_, particlePos.f_82481_, 1, 0, 0, 0, 0);
        TensuraParticleHelper.addServerParticlesAroundPos(entity.m_217043_(), level, particlePos, ParticleTypes.f_123744_, 3);
        TensuraParticleHelper.addServerParticlesAroundPos(entity.m_217043_(), level, particlePos, ParticleTypes.f_123744_, 2);
    }
    private void checkForEntities(Level level, Vec3 particlePos, LivingEntity entity, ManasSkillInstance instance) {
        // The box covers the sample's block, widened by the larger of the entity's attack range
        // and 2. Neighbouring samples overlap, so one target can be collected at several
        // consecutive samples and take a hit each time.
        AABB aabb = new AABB(new BlockPos(particlePos)).m_82400_(Math.max(entity.m_21133_(ForgeMod.ATTACK_RANGE.get()), 2));
        // Drops any entity that passes either of the two relation checks against the caster.
        List<LivingEntity> livingEntityList = level.m_6443_(LivingEntity.class, aabb, (t) -> !t.m_7307_(entity) && !t.m_20365_(entity));

        if (!livingEntityList.isEmpty()) {
            applyDamageToEntities(livingEntityList, entity, instance);
        }
    }
    /**
     * Damage is the first attribute value times CRIT_MULTIPLIER, plus 75 when mastered. With
     * values 10 and 1.5 this gives 15, or 90 when mastered.
     */
    private void applyDamageToEntities(List<LivingEntity> livingEntityList, LivingEntity entity, ManasSkillInstance instance) {
        float bonus = instance.isMastered(entity) ? 75.0F : 0F;
        float amount = (float) (entity.m_21133_(Attributes.f_22281_) * entity.m_21133_(ManasCoreAttributes.CRIT_MULTIPLIER.get()));

        for (LivingEntity target : livingEntityList) {
            // The on-hit item hook, the sound and the animate packet run only when the hurt call
            // returns true.
            if (target.m_6469_(sourceWithMP(DamageSource.m_19370_(entity), entity, instance), amount + bonus)) {
                ItemStack stack = entity.m_21205_();
                stack.m_41720_().m_7579_(stack, target, entity);
                entity.m_9236_().m_6263_(null, target.m_20185_(), target.m_20186_(), target.m_20189_(), SoundEvents.f_12090_, entity.m_5720_(), 1.0F, 1.0F);
                if (entity.f_19853_ instanceof ServerLevel serverLevel) {
                    serverLevel.m_7726_().m_8394_(entity, new ClientboundAnimatePacket(entity, 4));
                }
            }
        }
    }

    /**
     * Drops up to 10 arrows when mastered or 3 otherwise, aimed at the targeted entity within 15
     * or 5 blocks. Without a target it aims at the looked-at point.
     */
    private void doFlashJudgment(ManasSkillInstance instance, LivingEntity entity) {
        if (instance.getMode() != 2 || SkillHelper.outOfMagicule(entity, instance)) return;

        entity.m_21011_(InteractionHand.MAIN_HAND, true);
        addMasteryPoint(instance, entity);
        Level level = entity.m_9236_();
        int distance = instance.isMastered(entity) ? 15 : 5;
        Entity target = SkillHelper.getTargetingEntity(entity, distance, false, true);

        Vec3 pos = target != null ? target.m_146892_() : getTargetPosition(entity, distance);
        spawnLightArrows(instance, entity, pos, instance.isMastered(entity) ? 10 : 3, 2.0);

        level.m_6263_(null, entity.m_20185_(), entity.m_20186_(), entity.m_20189_(), SoundEvents.f_12049_, SoundSource.PLAYERS, 1f, 1f);
    }

    private Vec3 getTargetPosition(LivingEntity entity, int distance) {
        BlockHitResult result = SkillHelper.getPlayerPOVHitResult(entity.f_19853_, entity, ClipContext.Fluid.NONE, distance);
        // Raised by half a block so the arrows converge just above the hit surface.
        return result.m_82450_().m_82520_(0, 0.5, 0);
    }

    private void spawnLightArrows(ManasSkillInstance instance, LivingEntity entity, Vec3 pos, int arrowAmount, double spread) {
        // Arrows start above the target spot and are fired straight down
        for (int i = 0; i < arrowAmount; i++) {
            // The random value is centred and scaled by 2 * spread: a draw of 0.75 with spread 2
            // gives (0.25) * 4 = 1.0 block.
            double xOffset = (entity.m_217043_().m_188500_() - 0.5) * 2 * spread;
            double zOffset = (entity.m_217043_().m_188500_() - 0.5) * 2 * spread;
            Vec3 arrowPos = pos.m_82520_(xOffset, 10, zOffset);

            LightArrowProjectile arrow = new LightArrowProjectile(entity.m_9236_(), entity);
            arrow.setSpeed(2);
            arrow.m_146884_(arrowPos);
            arrow.m_6686_(0, -1, 0, 2, 0.0F);
            arrow.setLife(50);
            arrow.setDamage(160F);
            // The 100 aura cost is shared across the volley: 3 arrows cost about 33.3 each, and 10
            // arrows cost 10 each.
            arrow.setMpCost(auraCost(entity, instance) / arrowAmount);
            arrow.setSpiritAttack(true);
            arrow.setSkill(instance);

            entity.m_9236_().m_7967_(arrow);
        }
    }

    /**
     * Charges magicules first, then fires a 20-tick solar beam from the eye position toward a
     * point 10 blocks along the normalised look vector. That matches the beam's range of 10.
     */
    public void doLightBurst(ManasSkillInstance instance, LivingEntity entity, int heldTicks) {
        Level level = entity.f_19853_;
        magiculeCost(entity, instance);

        float duration = instance.isMastered(entity) ? 100f : 50f;

        Vec3 look = entity.m_20154_().m_82541_();
        Vec3 eyePos = entity.m_20299_(1.0f);
        Vec3 targetPos = eyePos.m_82549_(look.m_82490_(10));

        SolarBeamProjectile beam = new SolarBeamProjectile(level, entity);
        beam.setFollowingOwner(false);
        beam.setLife(20);
        beam.setSize(0.75f);
        beam.setRange(10f);
        beam.setSkill(instance);
        beam.m_146884_(eyePos);
        beam.setTargetPos(targetPos.f_82479_, targetPos.f_82480_, targetPos.f_82481_);
        beam.setDamage(150f);
        beam.setMpCost(auraCost(entity, instance));

        level.m_7967_(beam);

        TensuraParticleHelper.addServerParticlesAroundSelf(beam, ParticleTypes.f_175830_, 1.0);
    }

    /**
     * Only direct attacks qualify: the source must pass its first and last checks and its causing
     * entity must be non-null and equal to its direct entity.
     */
    public void onBeingDamaged(ManasSkillInstance instance, LivingAttackEvent event) {
        if (event.isCanceled()) return;
        if (instance.isToggled()) {
            DamageSource damageSource = event.getSource();
            if (!damageSource.m_19378_() && damageSource.m_7639_() != null && damageSource.m_7639_() == damageSource.m_7640_() && !damageSource.m_19376_()) {
                LivingEntity livingEntity = event.getEntity();
                // Half of the direct attacks are dodged
                if (livingEntity.m_217043_().m_188503_(2) == 1) {
                    // The 50% roll comes from nextInt-style bound 2. On success the particles and
                    // sound play before the negation check, so they still appear when
                    // canNegateDodge re-enables the hit.
                    TensuraParticleHelper.addServerParticlesAroundSelf(livingEntity, ParticleTypes.f_123796_, 1.0);
                    livingEntity.m_9236_().m_6263_(null, livingEntity.m_20185_(), livingEntity.m_20186_(), livingEntity.m_20189_(), SoundEvents.f_11852_, SoundSource.PLAYERS, 2.0F, 1.0F);
                    event.setCanceled(true);
                    if (SkillUtils.canNegateDodge(livingEntity, damageSource)) {
                        event.setCanceled(false);
                    } else {
                        CompoundTag tag = instance.getOrCreateTag();
                        int time = tag.m_128451_("activatedTimes");
                        // Mastery grows on the 1st, 7th, 13th... successful dodge: the counter
                        // starts at 0, so 0 % 6 == 0 awards a point and 1 is stored.
                        if (time % 6 == 0) this.addMasteryPoint(instance, livingEntity);
                        tag.m_128405_("activatedTimes", time + 1);
                    }
                }
            }
        }
    }

    /**
     * Cancels the impact on a 50% roll unless the projectile is flagged to always hit; unlike
     * melee dodges, it gives no mastery.
     */
    public void onProjectileHit(ManasSkillInstance instance, LivingEntity entity, ProjectileImpactEvent event) {
        if (instance.isToggled() && !SkillUtils.isProjectileAlwaysHit(event.getProjectile())) {
            if (entity.m_217043_().m_188503_(2) == 1) {
                TensuraParticleHelper.addServerParticlesAroundSelf(entity, ParticleTypes.f_123796_, 1.0);
                entity.m_9236_().m_6263_(null, entity.m_20185_(), entity.m_20186_(), entity.m_20189_(), SoundEvents.f_11852_, SoundSource.PLAYERS, 2.0F, 1.0F);
                event.setCanceled(true);
            }
        }
    }

    /**
     * Fixed UUIDs let the held-mode modifiers be found again, both to replace them while held and
     * to remove them on release.
     */
    private static final UUID CRIT_UUID = UUID.fromString("a7af5219-e8b7-458d-88d3-b2acdd887b70");
    private static final UUID CRIT_DAMAGE_UUID = UUID.fromString("2c52c983-a93b-4e55-8a91-1504713ae3a7");

    /**
     * Overwritten from the instance tag at the start of every doDivineJudgement call; the tag, not
     * these fields, carries the pillar UUIDs between uses.
     */
    private UUID trinityDisintegration01UUID;
    private UUID trinityDisintegration02UUID;
    private UUID trinityDisintegration03UUID;

    /**
     * Grants FUTURE_VISION for duration * 20 = 200 ticks at amplifier 2. It also sets crit chance
     * to +100 and crit multiplier to +160.5, with both modifiers refreshed on each held call.
     */
    private void doLightSpeedDodge(ManasSkillInstance instance, LivingEntity entity, int heldTicks) {
        Level level = entity.m_9236_();
        int duration = 10;
        entity.m_7292_(new MobEffectInstance(TensuraMobEffects.FUTURE_VISION.get(), duration * 20, 2, false, false, true));
        applyOrUpdateAttributeModifier(entity, ManasCoreAttributes.CRIT_CHANCE, CRIT_UUID, 100F, AttributeModifier.Operation.ADDITION);
        applyOrUpdateAttributeModifier(entity, ManasCoreAttributes.CRIT_MULTIPLIER, CRIT_DAMAGE_UUID, 160.5F, AttributeModifier.Operation.ADDITION);
    }

    /**
     * Removing any modifier with the same UUID before adding keeps exactly one modifier per UUID
     * while the key is held, instead of stacking. An entity without the attribute is left
     * untouched.
     */
    private void applyOrUpdateAttributeModifier(LivingEntity entity, RegistryObject<Attribute> attribute, UUID uuid, double amount, AttributeModifier.Operation operation) {
        Attribute actualAttribute = attribute.get();
        AttributeInstance attr = entity.m_21051_(actualAttribute);
        if (attr != null) {
            AttributeModifier existing = attr.m_22111_(uuid);
            if (existing != null) {
                attr.m_22130_(existing);
            }
            AttributeModifier modifier = new AttributeModifier(uuid, "LightSpeedDodgeModifier", amount, operation);
            attr.m_22118_(modifier);
        }
    }
    private void removeAttributeModifier(LivingEntity entity, RegistryObject<Attribute> attribute, UUID uuid) {
        AttributeInstance attr = entity.m_21051_(attribute.get());
        if (attr != null) {
            attr.m_22120_(uuid);
        }
    }
    @Override
    public void onRelease(ManasSkillInstance instance, LivingEntity entity, int heldTicks) {
        // The crit modifiers are removed on every release, whatever the mode, so mode 4's boost
        // lasts only while held.
        super.onRelease(instance, entity, heldTicks);
        removeAttributeModifier(entity, ManasCoreAttributes.CRIT_CHANCE, CRIT_UUID);
        removeAttributeModifier(entity, ManasCoreAttributes.CRIT_MULTIPLIER, CRIT_DAMAGE_UUID);
        // The heldTicks argument is compared against 40 ticks (2 seconds).
        if (heldTicks >= castingTime(instance, entity) && !SkillHelper.outOfMagicule(entity, instance)) {
            // Fires only after at least castingTime, 40 ticks, with magicules left and a target
            // within 11 blocks. doDivineJudgement then acts only in mode 5.
            LivingEntity target = SkillHelper.getTargetingEntity(entity, 11.0, false, true);
            if (target != null) {
            doDivineJudgement(instance, entity, target);

            }

    }
    }

    /**
     * Reads the stored pillar UUIDs from the tag, and spawns a new trio only in mode 5 when the
     * checks show an earlier set is absent. The simplest such case is a tag without the first
     * UUID, as on the first cast.
     */
    private void doDivineJudgement(ManasSkillInstance instance, LivingEntity entity, LivingEntity target) {
        int mode = instance.getMode();
        CompoundTag judgementTag = instance.getOrCreateTag();
        trinityDisintegration01UUID = judgementTag.m_128403_("trinityDisintegration01") ? judgementTag.m_128342_("trinityDisintegration01") : null;
        trinityDisintegration02UUID = judgementTag.m_128403_("trinityDisintegration02") ? judgementTag.m_128342_("trinityDisintegration02") : null;
        trinityDisintegration03UUID = judgementTag.m_128403_("trinityDisintegration03") ? judgementTag.m_128342_("trinityDisintegration03") : null;
        if (mode == 5 && (trinityDisintegration01UUID == null || ((ServerLevel) entity.m_9236_()).m_8791_(trinityDisintegration01UUID) == null && trinityDisintegration02UUID == null || ((ServerLevel) entity.m_9236_()).m_8791_(trinityDisintegration02UUID) == null && trinityDisintegration03UUID == null || ((ServerLevel) entity.m_9236_()).m_8791_(trinityDisintegration03UUID) == null)) {
            // Three pillars of radius 3, height 50 and life 300 are stacked on the target's
            // position.
            DisintegrationEntity trinityDisintegration01 = new DisintegrationEntity(entity.m_9236_(), entity);
            DisintegrationEntity trinityDisintegration02 = new DisintegrationEntity(entity.m_9236_(), entity);
            DisintegrationEntity trinityDisintegration03 = new DisintegrationEntity(entity.m_9236_(), entity);

            trinityDisintegration01.setRadius(3.0F);
            trinityDisintegration01.setHeight(50.0F);
            trinityDisintegration01.setLife(300);

            trinityDisintegration02.setRadius(3.0F);
            trinityDisintegration02.setHeight(50.0F);
            trinityDisintegration02.setLife(300);

            trinityDisintegration03.setRadius(3.0F);
            trinityDisintegration03.setHeight(50.0F);
            trinityDisintegration03.setLife(300);

            Vec3 targetPos = new Vec3(target.m_20185_(), target.m_20186_(), target.m_20189_());
            trinityDisintegration01.m_146884_(targetPos);
            trinityDisintegration02.m_146884_(targetPos);
            trinityDisintegration03.m_146884_(targetPos);

            entity.m_9236_().m_7967_(trinityDisintegration01);
            entity.m_9236_().m_7967_(trinityDisintegration02);
            entity.m_9236_().m_7967_(trinityDisintegration03);

            trinityDisintegration01UUID = trinityDisintegration01.m_20148_();
            trinityDisintegration02UUID = trinityDisintegration02.m_20148_();
            trinityDisintegration03UUID = trinityDisintegration03.m_20148_();
            // The UUIDs are written back to the tag so the next call can look up whether these
            // pillars still exist.
            judgementTag.m_128362_("trinityDisintegration01", trinityDisintegration01UUID);
            judgementTag.m_128362_("trinityDisintegration02", trinityDisintegration02UUID);
            judgementTag.m_128362_("trinityDisintegration03", trinityDisintegration03UUID);

            // Applies a 120-tick MOVEMENT_INTERFERENCE at amplifier 29, then a 220-tick one at
            // amplifier 9, with a call taking null in between.
            target.m_7292_(new MobEffectInstance(TensuraMobEffects.MOVEMENT_INTERFERENCE.get(), 120, 29, false, false, false));
            target.m_21335_(null);
            target.m_7292_(new MobEffectInstance(TensuraMobEffects.MOVEMENT_INTERFERENCE.get(), 220, 9, false, false, false));

            addMasteryPoint(instance, entity);
            // The 150-tick cooldown and the mastery point are applied only when a new set of
            // pillars is spawned.
            instance.setCoolDown(150);

        }
    }

    public int castingTime(ManasSkillInstance instance, LivingEntity entity) {
        return 40;
    }
    /**
     * Delegates to the instance's maximum held time for this entity.
     */
    public int getHeldTicks(ManasSkillInstance instance, LivingEntity entity) {
        return instance.getMaxHeldTime(entity);
    }
    @Override
    public void onDamageEntity(ManasSkillInstance instance, LivingEntity living, LivingHurtEvent e) {
        if (instance.isToggled()) {
            // Applies only while toggled, to damage this entity deals that falls in any listed
            // category.
            if ((DamageSourceHelper.isWindDamage(e.getSource())
                    || DamageSourceHelper.isSpatialDamage(e.getSource())
                    || DamageSourceHelper.isLightDamage(e.getSource())
                    || DamageSourceHelper.isLightningDamage(e.getSource())
                    || DamageSourceHelper.isSoundDamage(e.getSource())
                    || DamageSourceHelper.isHeat(e.getSource()))
                    || DamageSourceHelper.isHoly(e.getSource())) {
                // A 20-point hit in one of these categories becomes 20 * 14 = 280.
                e.setAmount(e.getAmount() * 14.0F);
            }
        }
    }

}
