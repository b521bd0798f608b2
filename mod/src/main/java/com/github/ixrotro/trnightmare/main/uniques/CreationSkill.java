package com.github.ixrotro.trnightmare.main.uniques;

import com.github.ixrotro.trnightmare.compat.tensura.LegacySkillHelper;
import com.github.ixrotro.trnightmare.compat.tensura.SkillInstanceCompat;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.SkillHelper;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.damage.TensuraDamageHelper;
import io.github.manasmods.tensura.data.TensuraBlockTags;
import io.github.manasmods.tensura.entity.magic.spike.DripstoneSpikeEntity;
import io.github.manasmods.tensura.entity.projectile.magic.StoneShotProjectile;
import io.github.manasmods.tensura.particle.TensuraParticleHelper;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;
import io.github.manasmods.tensura.world.TensuraGameRules;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

/**
 * <b>🧱 Creation (Nightmare Unique Skill)</b>
 * <p>
 * Focuses on raw force, stone, and earth —
 * ground slams, launching debris, and stone spikes.
 *
 * <ul>
 *   <li>🛡️ <b>Toggle:</b> Grants Damage Resistance II and boosts physical, earth and gravity damage.</li>
 *   <li>🌋 <b>Mode 0:</b> Outrage!</li>
 *   <li>🗿 <b>Mode 1:</b> Golem</li>
 *   <li>⛏️ <b>Mode 3:</b> Stone Spike</li>
 *   <li>🌩️ <b>Mode 4:</b> Stone Storm</li>
 * </ul>
 */
public class CreationSkill extends Skill {

    // ====== Boost tracking ======
    private boolean isCreationBoosted = false;

    /**
     * Initializes the Creation unique skill.
     * This skill is marked as {@link SkillType#UNIQUE}.
     */
    public CreationSkill() {
        // Registers as a unique skill; the parent constructor receives only the skill type.
        super(SkillType.UNIQUE);
    }

    /**
     * Provides the {@link ResourceLocation} path to the icon texture representing this skill.
     * <pre>trnightmare:textures/skill/creation.png</pre>
     *
     * @return The path to the skill's icon.
     */
    @Override
    public ResourceLocation getSkillIcon() {
        // The icon is looked up under the trnightmare namespace, so the texture must exist at this
        // exact path.
        return ResourceLocation.fromNamespaceAndPath("trnightmare", "textures/skill/creation.png");
    }

    /**
     * Specifies how much EP it costs to obtain this skill.
     *
     * @return EP cost to obtain the skill (60,000).
     */
    public double getObtainingEpCost() {
        return 60000.0D;
    }

    /**
     * Determines the cost required to begin learning this skill.
     *
     * @return learning cost (600).
     */
    public double learningCost() {
        return 600.0D;
    }

    /**
     * Defines the maximum mastery level this skill can reach.
     *
     * @return Max mastery (1000)
     */
    @Override
    public int getMaxMastery() {
        return 1000;
    }

    /**
     * Always allow toggle
     * @param instance the skill instance
     * @param shooter The living entity that owns the skill.
     * @return allowed
     */
    @Override
    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity shooter) {
        return true;
    }

    /**
     * Grants Damage Resistance II while toggled.
     *
     * @param instance the skill instance
     * @param entity the entity using the skill
     */
    @Override
    public void onToggleOn(ManasSkillInstance instance, LivingEntity entity) {
        this.isCreationBoosted = true;
        // Amplifier 1 is Resistance II. Integer.MAX_VALUE keeps it running until toggle-off
        // removes it. Ambient true and visible false hide the particles.
        entity.addEffect(new MobEffectInstance(MobEffects.DAMAGE_RESISTANCE, Integer.MAX_VALUE, 1, true, false));
        addMasteryPoint(instance, entity);
    }

    /**
     * Reverts boosted effects when toggled off.
     *
     * @param instance the skill instance
     * @param entity the entity using the skill
     */
    @Override
    public void onToggleOff(ManasSkillInstance instance, LivingEntity entity) {
        this.isCreationBoosted = false;
        // Removes Damage Resistance by type, whatever its level or duration.
        entity.removeEffect(MobEffects.DAMAGE_RESISTANCE);
    }

    /**
     * +100-300% Physical & Earth & Gravity Damage based on mastery
     * @param instance the skill instance
     * @param entity the entity using the skill
     * @param e the triggered event
     */
    public void onDamageEntity(ManasSkillInstance instance, LivingEntity entity, LivingIncomingDamageEvent e){
        // Only boosts while toggled on; the check is repeated here because this handler runs on
        // every incoming damage event.
        if(!instance.isToggled()) return;
        if(TensuraDamageHelper.isEarthDamage(e.getSource())||TensuraDamageHelper.isPhysicalAttack(e.getSource())||TensuraDamageHelper.isGravityDamage(e.getSource())){
            // Adding one to the multiplier gives 4x when mastered and 2x otherwise, e.g. 10 damage
            // becomes 40 or 20.
            float multiplier = instance.isMastered(entity) ? 3.0F : 1.0F;
            e.setAmount(e.getAmount() * (multiplier+1));
        }
    }

    /**
     * Number of modes
     * @param instance The skill instance.
     * @return THe number of modes
     */
    public int getModes(ManasSkillInstance instance){
        return 2;
    }

    /**
     * let the player toggle between the modes
     * @param entity the player using the skill.
     * @param instance The skill instance.
     * @param mode Current mode
     * @param reverse reverse direction
     * @return the next mode
     */
    @Override
    public int nextMode(LivingEntity entity, ManasSkillInstance instance, int mode, boolean reverse) {
        // The mode is read from the instance rather than from the mode argument.
        int activeMode = SkillInstanceCompat.getActiveMode(null, instance);
        if (reverse) {
            // Cycles through 0, 1, 3 and 4, skipping 2: reversing from 0 wraps to 4, and going
            // forward from 4 wraps to 0.
            return activeMode == 0 ? 4 : activeMode == 3 ? 1 : activeMode - 1;
        }
        return activeMode == 4 ? 0 : activeMode == 1 ? 3 : activeMode + 1;
    }

    /**
     * Shows mode name
     * @param instance The skill instance.
     * @param mode The selected mode
     * @return The corresponded mode name
     */
    @Override
    public Component getModeName(ManasSkillInstance instance, int mode) {
        // Unknown mode numbers show an empty name rather than failing.
        return switch(mode){
            case 0 -> Component.translatable("trnightmare.skill.mode.creation.outrage!");
            case 1 -> Component.translatable("trnightmare.skill.mode.creation.golem");
            case 3 -> Component.translatable("trnightmare.skill.mode.creation.spike");
            case 4 -> Component.translatable("trnightmare.skill.mode.creation.storm");

            default -> Component.empty();
        };
    }

    /**
     * General checking before activating any mode
     * @param instance The skill instance.
     * @param livingEntity the player using the skill.
     * @param keyNumber the keymapping number
     * @param mode the selected mode
     */
    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity livingEntity, int keyNumber,int mode) {
        // A shared magicule check runs before either pressed mode is dispatched.
        if (LegacySkillHelper.outOfMagicule(livingEntity, instance)) return;

        // Only modes 0 and 1 act on press; other modes do nothing here.
        switch (SkillInstanceCompat.getActiveMode(null, instance)){
            case 0 -> outrage(instance,livingEntity);
            case 1 -> golem(instance,livingEntity);
        }
    }

    /**
     * Damage and knock back all grounded enemies within 15 blocks
     * @param instance The skill instance.
     * @param entity the player using the skill.
     */
    public void outrage(ManasSkillInstance instance, LivingEntity entity){
        // Cancelled unless the caster stands on ground outside any fluid and has enough aura.
        if(!entity.onGround()||entity.isInFluidType()||LegacySkillHelper.outOfAura(entity,instance)) return;

        entity.swing(InteractionHand.MAIN_HAND, true);
        addMasteryPoint(instance, entity);
        Level level = entity.level();
        // The predicate excludes the caster and hits only living targets that are on the ground,
        // so airborne or jumping entities escape.
        List<LivingEntity> livingEntityList = level.getEntitiesOfClass(LivingEntity.class,entity.getBoundingBox().inflate(15), (e)->e != entity && e.isAlive()&& e.onGround());
        // Mastered damage is 1.5x the base, 150 instead of 100.
        float damage = instance.isMastered(entity)? 150.0F :100.0F;

        for(LivingEntity target: livingEntityList){
            // Uses a mob-attack source wrapped with the skill's magicule data, so it counts as a
            // physical attack for the toggle boost.
            target.hurt(LegacySkillHelper.sourceWithMP(entity.damageSources().mobAttack(entity), entity, instance),damage);
            LegacySkillHelper.knockBack(entity,target,0.5F);
        }
        TensuraParticleHelper.addServerParticlesAroundSelf(entity, ParticleTypes.EXPLOSION);
        // Four ground-slam rings with the last argument running from 2 to 5.
        for(int i=2;i<=5;i++){
            TensuraParticleHelper.spawnServerGroundSlamParticle(entity,10,i);
        }
        level.playSound(null, entity.blockPosition(), SoundEvents.GENERIC_EXPLODE.value(), SoundSource.NEUTRAL, 1F, 1);

        // launch some nearby earth blocks, only if skill griefing is allowed
        if(TensuraGameRules.canSkillGrief(level)){
            // Each earth-tagged block has a one-in-three chance to launch. The block under the
            // caster's feet and the one below it are excluded.
            SkillHelper.launchBlock(entity,entity.position(),10,1,0.5F,0.5F,(state)->entity.getRandom().nextInt(3) == 0&&state.is(TensuraBlockTags.EARTH_DOMINATING),(target)->!target.equals(entity.getOnPos())&&!target.equals(entity.getOnPos().below()),instance);
        }
    }

    /**
     * Heavy ground slam that damages and weakens all enemies within 12 blocks
     * @param instance the skill instance
     * @param entity the player using the skill
     */
    public void golem(ManasSkillInstance instance, LivingEntity entity){
        // Requires ground contact and runs a second magicule check after the one in onPressed.
        if (!entity.onGround()||LegacySkillHelper.outOfMagicule(entity, instance)) return;

        entity.swing(InteractionHand.MAIN_HAND, true);
        Level level = entity.level();
        List<LivingEntity> livingEntityList = level.getEntitiesOfClass(
                LivingEntity.class,
                entity.getBoundingBox().inflate(12),
                (e) -> e != entity && e.isAlive()
        );
        // Mastered damage triples, 350 to 1050.
        float damage = instance.isMastered(entity) ? 1050.0F : 350.0F;

        for (LivingEntity target : livingEntityList) {
            // Uses a plain mob-attack source without the magicule wrapping used by outrage.
            target.hurt(entity.damageSources().mobAttack(entity), damage);
            LegacySkillHelper.knockBack(entity, target, 1.0F);
            // Each debuff lasts 40 ticks (2 seconds) at amplifier 1, that is level II.
            target.addEffect(new MobEffectInstance(
                    TensuraMobEffects.getReference(TensuraMobEffects.FRAGILITY), 40, 1
            ));
            target.addEffect(new MobEffectInstance(
                    TensuraMobEffects.getReference(TensuraMobEffects.PARALYSIS), 40, 1
            ));
            target.addEffect(new MobEffectInstance(
                    TensuraMobEffects.getReference(TensuraMobEffects.BURDEN), 40, 1
            ));
        }

        // Visual & sound
        TensuraParticleHelper.addServerParticlesAroundSelf(entity, ParticleTypes.EXPLOSION);

        if (TensuraGameRules.canSkillGrief(level)) {
            // Only blocks that block motion are launched, and the caster's own block position is
            // kept in place.
            SkillHelper.launchBlock(
                    entity,
                    entity.position(),
                    10,
                    2,
                    0.6F,
                    0.4F,
                    BlockBehaviour.BlockStateBase::blocksMotion,
                    (target) -> !target.equals(entity.blockPosition()),
                    instance
            );
        }
        level.playSound(null, entity.blockPosition(), SoundEvents.IRON_GOLEM_ATTACK, SoundSource.PLAYERS, 1.2F, 0.9F);
        addMasteryPoint(instance, entity);
        // The cooldown is set last, only after the slam has gone through.
        SkillInstanceCompat.setCooldownForInstance(instance, 100);
    }

    /**
     * Raise a dripstone spike at the targeted entity or the block being looked at
     * @param instance the skill instance
     * @param entity the player using the skill
     * @param heldTicks the number of ticks for which the KeyMapping is held.
     * @param keyNumber the keymapping number
     * @param mode the selected mode
     */
    @Override
    public void onRelease(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int keyNumber, int mode) {
        // Only mode 3 fires a spike on release; every other mode returns before the parent handler
        // runs.
        if(SkillInstanceCompat.getActiveMode(null, instance) != 3) return;

        super.onRelease(instance, entity, heldTicks, keyNumber, mode);
        // The key must be held at least castingTime ticks: 5 when mastered, 10 otherwise.
        if (heldTicks >= castingTime(instance, entity)&&!LegacySkillHelper.outOfMagicule(entity, instance)) {
            Level level = entity.level();
            Vec3 position;
            Entity target = LegacySkillHelper.getTargetingEntity(entity, 20, false, true);
            // A missing or airborne target falls back to the block in view within 20 blocks.
            if (target == null||!target.onGround()) {
                BlockHitResult hitResult = LegacySkillHelper.getPlayerPOVHitResult(
                        level, entity, ClipContext.Fluid.NONE, 20.0F);
                // When no block is hit, this is the ray's end point, and the solid-block check
                // below then ends the cast silently.
                position = hitResult.getLocation();
                // make sure block exists
                if (!level.getBlockState(BlockPos.containing(position).below()).blocksMotion()) return;
            } else {
                // target is entity; use its position
                position = target.position();
            }

            // Mastery, swing and sound happen only after a valid position is found.
            addMasteryPoint(instance, entity);
            entity.swing(InteractionHand.MAIN_HAND, true);
            level.playSound(null, entity.blockPosition(), SoundEvents.ILLUSIONER_CAST_SPELL, SoundSource.PLAYERS, 1.0F, 1.0F);

            // spawn the spike
            spawnSpikes(position, entity, instance, 30.0F,LegacySkillHelper.magiculeCost(this, entity, instance));

            if (instance.isMastered(entity)) {
                // When mastered, every non-allied living entity within 2.5 blocks of the hit block
                // also gets its own spike. The primary target can therefore take a second spike.
                List<LivingEntity> entityList = level.getEntitiesOfClass(LivingEntity.class, new AABB(BlockPos.containing(position)).inflate(2.5), (e) -> !e.is(entity) && e.isAlive() && !e.isAlliedTo(entity));
                entityList.forEach((e) -> {spawnSpikes(e.position(), entity, instance, 30.0F,LegacySkillHelper.magiculeCost(this, entity, instance));});
            }
        }
    }

    /**
     * Spawn the spikes
     * @param pos spike position
     * @param livingEntity player using the skill
     * @param instance the skill instance
     * @param damage the damage of the spike
     * @param mpCost the magicule cost
     */
    public static void spawnSpikes(Vec3 pos, LivingEntity livingEntity, ManasSkillInstance instance, float damage, double mpCost){
        // Spikes are owned by the caster and carry the skill instance and magicule cost for their
        // own damage handling.
        DripstoneSpikeEntity spike = new DripstoneSpikeEntity(livingEntity.level(), livingEntity);
        spike.setPos(pos);
        spike.setDamage(damage);
        // The spike extends over 5 ticks to a height of 4 blocks.
        spike.setExtendingTick(5);
        spike.setHeight(4.0F);
        spike.setMpCost(mpCost);
        spike.setSkill(instance);

        livingEntity.level().addFreshEntity(spike);
    }

    private void spawnStoneSpike(ManasSkillInstance instance, LivingEntity caster, LivingEntity target) {
        StoneShotProjectile projectile = new StoneShotProjectile(caster.level(), caster);
        projectile.setDamage(200.0F);
        projectile.setMpCost(LegacySkillHelper.magiculeCost(this, caster, instance));
        projectile.setSkill(instance);
        // The shot spawns 4 blocks above the target's eyes, so it falls onto the target.
        projectile.setPos(target.getX(), target.getEyeY() + 4.0, target.getZ());
        caster.level().addFreshEntity(projectile);
    }

    /**
     * Drop stone shots from above all enemies within 5 blocks, with a chance to levitate them
     *
     * @param instance the skill instance
     * @param livingEntity the player using the skill
     * @param heldTicks the number of ticks for which the KeyMapping is held.
     * @param mode the selected mode
     * @return true if hold to continue; false if release
     */
    @Override
    public boolean onHeld(ManasSkillInstance instance, LivingEntity livingEntity, int heldTicks, int mode) {
        // Holding only does anything in mode 4; returning false ends the hold.
        if(SkillInstanceCompat.getActiveMode(null, instance) != 4) return false;

        // A fresh press is refused while the persistent casting flag is set.
        if (heldTicks == 0 && this.alreadyCasting(livingEntity)) {
            return false;
        } else {
            int castTime = this.castingTime(instance, livingEntity);
            // During the wind-up the hold continues, and only players get casting particles.
            if (heldTicks < castTime) {
                if(livingEntity instanceof Player player) this.addCastingParticle(instance,player, heldTicks);
                return true;
            } else {
                // Mastery is granted once, on the tick after the wind-up ends. Shots already start
                // on the castTime tick itself.
                if (heldTicks == castTime + 1) {
                    if(!LegacySkillHelper.outOfMagicule(livingEntity, instance)) addMasteryPoint(instance, livingEntity);
                }
                // Every 20 ticks the caster needs 50 magicules to keep going, or the hold stops.
                if(heldTicks % 20 == 0){
                    if (LegacySkillHelper.outOfMagicule(livingEntity, 50.0)) return false;
                }

                // After the wind-up this runs every tick, so each enemy within 5 blocks receives
                // one stone shot per tick.
                List<LivingEntity> enemies = livingEntity.level().getEntitiesOfClass(LivingEntity.class, livingEntity.getBoundingBox().inflate(5), e -> e.isAlive() && !e.is(livingEntity) && !e.isAlliedTo(livingEntity));
                enemies.forEach((enemy) -> {
                    // Invulnerable players, such as those in creative mode, are skipped entirely.
                    if (!(enemy instanceof Player player&&player.getAbilities().invulnerable)) {
                        // A 30% chance is rolled per enemy per tick, so levitation (40 ticks) is
                        // refreshed almost continuously.
                        if (enemy.getRandom().nextFloat() <= 0.3f)
                            enemy.addEffect(new MobEffectInstance(MobEffects.LEVITATION, 40, 0, false, false));
                        this.spawnStoneSpike(instance,livingEntity, enemy);
                    }
                });
                livingEntity.level().playSound(null, livingEntity.blockPosition(), SoundEvents.PLAYER_ATTACK_SWEEP, SoundSource.PLAYERS, 1.0F, 1.0F);
                // The storm lasts up to 600 ticks past the wind-up when mastered (30 s at 20 ticks
                // per second), otherwise 300 (15 s).
                return heldTicks - castTime <= (instance.isMastered(livingEntity) ? 600 : 300);
            }
        }
    }

    /**
     * set casting time, faster if mastered
     * @param instance the skill instance.
     * @param livingEntity the player using the skill.
     * @return the castingTime
     */
    public int castingTime(ManasSkillInstance instance, LivingEntity livingEntity) {
        // The wind-up is halved once mastered.
        return instance.isMastered(livingEntity) ? 5 : 10;
    }

    /**
     * check if the player is already casting
     * @param livingEntity the player using the skill.
     * @return true if casting now, false if not
     */
    public boolean alreadyCasting(LivingEntity livingEntity) {
        // A missing key reads as false, so entities without the flag are never treated as casting.
        return livingEntity.getPersistentData().getBoolean("trnightmare_casting_creation");
    }

    public void addCastingParticle(ManasSkillInstance instance, Player player, int heldTicks) {
        // One particle every 5 ticks, rising at 0.2 per tick from one block above the player's
        // feet.
        if (heldTicks % 5 == 0) {
            player.level().addParticle(ParticleTypes.ENCHANT, player.getX(), player.getY() + 1.0, player.getZ(), 0.0, 0.2, 0.0);
        }
    }
}
