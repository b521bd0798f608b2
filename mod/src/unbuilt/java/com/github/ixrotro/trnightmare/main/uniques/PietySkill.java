/*
 * Defines a unique skill with five modes and several passive effects. While the skill is in a slot
 * or toggled, onTick refreshes effects on the user and an ally boost on nearby allied entities.
 * onBeingDamaged cancels magic hits on the holder, with a cooldown kept per victim. The damage
 * hooks scale outgoing damage and apply black burn on physical hits. The current mode decides what
 * onHeld, onPressed, onRelease and onScroll do: mode 1 is a held pull and haki aura, modes 2 to 4
 * spawn attack entities, and mode 5 copies skills from a subordinate. magiculeCost supplies the
 * price for each mode.
 */
package com.github.ixrotro.trnightmare.main.uniques;

import com.github.ixrotro.trnightmare.registry.main.NightmareRaces;
import com.github.manasmods.manascore.api.skills.ManasSkillInstance;
import com.github.manasmods.manascore.api.skills.SkillAPI;
import com.github.manasmods.tensura.ability.SkillHelper;
import com.github.manasmods.tensura.ability.SkillUtils;
import com.github.manasmods.tensura.ability.TensuraSkillInstance;
import com.github.manasmods.tensura.ability.magic.spiritual.SpiritualMagic;
import com.github.manasmods.tensura.ability.skill.Skill;
import com.github.manasmods.tensura.ability.skill.extra.HakiSkill;
import com.github.manasmods.tensura.ability.skill.extra.ThoughtAccelerationSkill;
import com.github.manasmods.tensura.ability.skill.unique.StarvedSkill;
import com.github.manasmods.tensura.capability.ep.TensuraEPCapability;
import com.github.manasmods.tensura.capability.race.ITensuraPlayerCapability;
import com.github.manasmods.tensura.capability.race.TensuraPlayerCapability;
import com.github.manasmods.tensura.client.particle.TensuraParticleHelper;
import com.github.manasmods.tensura.config.TensuraConfig;
import com.github.manasmods.tensura.data.TensuraTags;
import com.github.manasmods.tensura.entity.magic.barrier.FlareCircleEntity;
import com.github.manasmods.tensura.entity.magic.lightning.BlackLightningBolt;
import com.github.manasmods.tensura.entity.magic.skill.HellFlareProjectile;
import com.github.manasmods.tensura.event.SkillPlunderEvent;
import com.github.manasmods.tensura.network.TensuraNetwork;
import com.github.manasmods.tensura.network.play2client.RequestFxSpawningPacket;
import com.github.manasmods.tensura.race.Race;
import com.github.manasmods.tensura.registry.effects.TensuraMobEffects;
import com.github.manasmods.tensura.registry.particle.TensuraParticles;
import com.github.manasmods.tensura.registry.race.TensuraRaces;
import com.github.manasmods.tensura.util.damage.DamageSourceHelper;
import com.github.manasmods.tensura.util.damage.TensuraDamageSource;

import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.registries.IForgeRegistry;

/**
 * Unique skill whose behaviour branches on the instance's mode (1 to 5) and on whether the
 * instance is toggled or sitting in a slot.
 */
public class PietySkill extends Skill {

    private boolean isPietyeBoosted = false;
    /**
     * Holds the world time of the last cancelled magic hit for each victim. Keys are held weakly,
     * so an entry does not by itself keep a removed entity reachable.
     */
    private final Map<LivingEntity, Long> lastMagicDamageBlockedTimes = new WeakHashMap<>();

    public PietySkill() {
        super(SkillType.UNIQUE);
    }

    @Override
    public ResourceLocation getSkillIcon() {
        return new ResourceLocation("trnightmare", "textures/skill/piety.png");
    }

    /**
     * Amount of EP needed to obtain the skill; checked by the skill framework, not in this class.
     */
    @Override
    public double getObtainingEpCost() {
        return 1000000000;
    }

    public double learningCost() {
        return 2000;
    }

    @Override
    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity livingEntity) {

        Race playerRace = TensuraPlayerCapability.getRace(livingEntity);
        if (playerRace != null && (playerRace.equals(((IForgeRegistry) TensuraRaces.RACE_REGISTRY.get()).getValue(NightmareRaces.LOWER_CLASS_DEMON)) ||
                playerRace.equals(((IForgeRegistry) TensuraRaces.RACE_REGISTRY.get()).getValue(NightmareRaces.MID_CLASS_DEMON)) ||
                playerRace.equals(((IForgeRegistry) TensuraRaces.RACE_REGISTRY.get()).getValue(NightmareRaces.HIGH_CLASS_DEMON)) ||
                playerRace.equals(((IForgeRegistry) TensuraRaces.RACE_REGISTRY.get()).getValue(NightmareRaces.ROYAL_DEMON)) ||
                playerRace.equals(((IForgeRegistry) TensuraRaces.RACE_REGISTRY.get()).getValue(NightmareRaces.DEMON_PRINCE)) ||
                playerRace.equals(((IForgeRegistry) TensuraRaces.RACE_REGISTRY.get()).getValue(NightmareRaces.DEMON_KNIGHT)) ||
                playerRace.equals(((IForgeRegistry) TensuraRaces.RACE_REGISTRY.get()).getValue(NightmareRaces.KNIGHT_BLACK)) ||
                playerRace.equals(((IForgeRegistry) TensuraRaces.RACE_REGISTRY.get()).getValue(NightmareRaces.TEN_COMMANDMENT)) ||
                playerRace.equals(((IForgeRegistry) TensuraRaces.RACE_REGISTRY.get()).getValue(NightmareRaces.DEMON_KING))
        )) {
            livingEntity.m_9236_();
        }

        return true;     }

    @Override
    public void onToggleOn(ManasSkillInstance instance, LivingEntity livingEntity) {
        // Ties thought acceleration to the toggle state, using the same ACCELERATION value as
        // HeavenlyKingSkill. onToggleOff undoes it with the false argument.
        ThoughtAccelerationSkill.onToggle(instance, livingEntity, HeavenlyKingSkill.ACCELERATION, true);
        this.isPietyeBoosted = true;
        this.addMasteryPoint(instance, livingEntity);
    }

    @Override
    public void onToggleOff(ManasSkillInstance instance, LivingEntity livingEntity) {
        ThoughtAccelerationSkill.onToggle(instance, livingEntity, HeavenlyKingSkill.ACCELERATION, false);
        this.isPietyeBoosted = false;
    }

    /**
     * True only when the instance is toggled and the event's source reports m_19387_.
     * onBeingDamaged checks that flag directly instead of calling this method.
     */
    public static boolean isMagicDamage(ManasSkillInstance instance, LivingAttackEvent event) {
        DamageSource damageSource = event.getSource();
        return instance.isToggled() && damageSource.m_19387_();
    }

    @Override
    public void onBeingDamaged(ManasSkillInstance instance, LivingAttackEvent event) {
        LivingEntity victim = event.getEntity();
        DamageSource damageSource = event.getSource();
        if (!(damageSource.m_7639_() instanceof LivingEntity attacker)) {
            return;
        }

        if (!instance.isToggled()) return;

        if (!isInSlot(event.getEntity())) return;
        long currentTime = attacker.f_19853_.m_46467_();
        // This window is kept per victim. The stamp is only written when a magic hit is cancelled,
        // so for 60 units after a block every hit on that victim passes through. The time is read
        // from the attacker's level.
        if (currentTime - this.lastMagicDamageBlockedTimes.getOrDefault(victim, 0L) < 60) return;


        // Only sources flagged by m_19387_ are cancelled. Other hits fall through untouched and do
        // not refresh the stamp.
        if (damageSource.m_19387_()) {
            event.setCanceled(true);
            this.lastMagicDamageBlockedTimes.put(victim, currentTime); // Registra o evento
            victim.f_19853_.m_6263_(null, victim.m_20185_(), victim.m_20186_(), victim.m_20189_(),
                    SoundEvents.f_11738_, SoundSource.PLAYERS, 1.0F, 1.0F);
            // Particles are sent through ServerLevel, so on a client-side level only the sound
            // call runs.
            if (victim.f_19853_ instanceof ServerLevel serverLevel) {
                serverLevel.m_8767_(ParticleTypes.f_123748_, victim.m_20185_(), victim.m_20186_() + 1, victim.m_20189_(),
                        10, 0.3, 0.3, 0.3, 0.05);
            }
        }

        return;
    }

    public int modes() {
        return 5;
    }

    /**
     * Cycles through modes 1 to 5 and wraps at both ends. Forward from 5 gives 1, reverse from 1
     * gives 5, and out-of-range values also wrap (0 goes forward to 1, or back to 5).
     */
    public int nextMode(LivingEntity livingEntity, TensuraSkillInstance instance, boolean reverse) {
        int current = instance.getMode();
        if (reverse) return current <= 1 ? 5 : current - 1;
        return current >= 5 ? 1 : current + 1;
    }

    /**
     * Maps each mode to its translation key. Any number outside 1 to 5 yields the default empty
     * component.
     */
    public Component getModeName(int mode) {
        MutableComponent name;
        switch(mode){
            case 1:
                name = Component.m_237115_("trnightmare.skill.mode.piety.nebula");
                break;

            case 2:
                name = Component.m_237115_("trnightmare.skill.mode.piety.spiral");
                break;

            case 3:
                name = Component.m_237115_("trnightmare.skill.mode.piety.hellfire");
                break;

            case 4:
                name = Component.m_237115_("trnightmare.skill.mode.piety.circle");
                break;

            case 5:
                name = Component.m_237115_("trnightmare.skill.mode.piety.right");
                break;

            default:
                name = Component.m_237119_();
        }

        return name;
    }

    /**
     * Magicule price for each mode: 25 for mode 1, 200 for mode 2, and 300 for modes 3 and 4. Mode
     * 5 and any other value cost 0.
     */
    public double magiculeCost(LivingEntity livingEntity, ManasSkillInstance instance) {
        double cost;
        switch(instance.getMode()){
            case 1:
                cost = 25;
                break;

            case 2:
                cost = 200;
                break;

            case 3:
                cost = 300;
                break;

            case 4:
                cost = 300;
                break;

            default:
                cost = 0;
        }

        return cost;
    }

    @Override
    public boolean canTick(ManasSkillInstance instance, LivingEntity livingEntity) {
        // Ticking continues while either condition holds, so onTick must test each one itself.
        return instance.isToggled() || this.isInSlot(livingEntity);
    }

    @Override
    public void onTick(ManasSkillInstance instance, LivingEntity entity) {
        // The 240-tick effect is reapplied on every tick, so it never runs out while the skill
        // stays toggled. The false flags hide it visually.
        if (instance.isToggled()) entity.m_7292_(new MobEffectInstance(MobEffects.f_19595_, 240, 4, false, false, false));
        if (this.isInSlot(entity)) {
            entity.m_7292_(new MobEffectInstance(MobEffects.f_19621_, 240, 4, false, false, false));
            // Collects living entities within 15 blocks for which either check against the user
            // holds, so the user can be included. Each one gets ALLY_BOOST for 240 ticks,
            // refreshed every tick.
            List<LivingEntity> list = entity.m_9236_().m_6443_(LivingEntity.class, entity.m_20191_().m_82400_(15.0D), (livingEntity) -> {
                return livingEntity.m_6084_() && (livingEntity.m_7307_(entity) || livingEntity.m_7306_(entity));
            });
            if (list.isEmpty()) return;

            for (LivingEntity target : list) {
                SkillHelper.checkThenAddEffectSource(target, entity, (MobEffect) TensuraMobEffects.ALLY_BOOST.get(), 240, 1, false, false, false);
            }
        }
    }


    public double getAttributeModifierAmplifier(ManasSkillInstance instance, LivingEntity livingEntity, AttributeModifier modifier) {
        // Scales each modifier's amount down by the constant factor once mastered. Example: 0.38
        // becomes 0.36, while unmastered amounts pass through unchanged.
        return modifier.m_22218_() * (instance.isMastered(livingEntity) ? 0.9473684210526315D : 1D);
    }

    @Override
    public void addHeldAttributeModifiers(ManasSkillInstance instance, LivingEntity livingEntity) {
        // Held attribute modifiers from the parent class are applied only in mode 1. onRelease
        // looks for one of them by UUID.
        if (instance.getMode() == 1) super.addHeldAttributeModifiers(instance, livingEntity);
    }

    @Override
    public boolean onHeld(ManasSkillInstance instance, LivingEntity livingEntity, int heldTicks) {
        // Returning false in any other mode stops the hold.
        if (instance.getMode() != 1) return false;
        // The magicule check runs every 20 ticks, starting at tick 0, before the pull. If the user
        // runs out, the hold ends and no pull happens for that step.
        if (heldTicks % 20 == 0) {
            if (SkillHelper.outOfMagicule(livingEntity, instance)) return false;
        }

        // Grants mastery every 100 held ticks, skipping tick 0.
        if (heldTicks % 100 == 0 && heldTicks > 0) this.addMasteryPoint(instance, livingEntity);

        if (heldTicks % 20 == 0) {
            double pullRadius = 8.0D;
            Vec3 userPos = livingEntity.m_20182_();
            // Every 20 ticks, living entities within 8 blocks other than the user have their
            // motion replaced with a 0.5-length vector pointing at the user. Each then takes 100
            // spiritual damage, and f_19864_ is set.
            List<LivingEntity> targets = livingEntity.f_19853_.m_6443_(
                    LivingEntity.class,
                    livingEntity.m_20191_().m_82400_(pullRadius),
                    e -> e != livingEntity && e.m_6084_()
            );
            for (LivingEntity target : targets) {
                Vec3 direction = userPos.m_82546_(target.m_20182_()).m_82541_();
                double pullStrength = 0.5D;
                target.m_20256_(direction.m_82490_(pullStrength));
                target.f_19864_ = true;
                DamageSourceHelper.directSpiritualHurt(target, livingEntity, 100.0F, 0.0F);
            }
        }

        // The haki aura runs on every held tick in mode 1, not only every 20 ticks.
        PietySkill.activateDemonLordHaki(instance, livingEntity, heldTicks);

        return true;
    }

    @Override
    public void onRelease(ManasSkillInstance instance, LivingEntity livingEntity, int heldTicks) {
        if (instance.getMode() == 1) {
            // A cooldown is set only when the held modifier with this UUID is present on the
            // movement attribute: 3 when mastered, otherwise 5. Releasing in other modes leaves
            // the cooldown untouched.
            if (this.hasAttributeApplied(livingEntity, Attributes.f_22279_, "2e430fc9-a0b6-46e2-8cd2-9c87262344ea")) {
                instance.setCoolDown(instance.isMastered(livingEntity) ? 3 : 5);
            }
        }
    }

    public static void activateDemonLordHaki(ManasSkillInstance instance, LivingEntity livingEntity, int heldTicks) {
        // Plays a sound on every call. The FX packet goes only on even ticks to the user and
        // everyone tracking it, which halves network traffic during a hold.
        livingEntity.m_9236_().m_6263_(null, livingEntity.m_20185_(), livingEntity.m_20186_(), livingEntity.m_20189_(), SoundEvents.f_215771_, SoundSource.PLAYERS, 1.0F, 1.0F);
        if (heldTicks % 2 == 0) {
            TensuraNetwork.INSTANCE.send(PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> livingEntity), new RequestFxSpawningPacket(new ResourceLocation("tensura:demon_lord_haki"), livingEntity.m_19879_(), 0.0D, 1.0D, 0.0D, true));
        }

        // Targets are living entities within 15 blocks that are not the user and fail the m_7307_
        // check against the user.
        List<LivingEntity> list = livingEntity.m_9236_().m_6443_(LivingEntity.class, livingEntity.m_20191_().m_82400_(15.0D), (entityx) -> {
            return !entityx.m_7306_(livingEntity) && entityx.m_6084_() && !entityx.m_7307_(livingEntity);
        });
        if (!list.isEmpty()) {
            // A missing tag or a stored scale of 0 both mean full strength (1.0). Other values are
            // capped at 1.0.
            double scale = instance.getTag() == null ? 0.0D : instance.getTag().m_128459_("scale");
            if (scale == 0.0D) {
                scale = 1.0D;
            } else {
                scale = Math.min(scale, 1.0D);
            }

            // Example: EP 10000 with scale 0.5 gives ownerEP 5000, so each target takes 10 + 5000
            // × 0.1 = 510 spiritual damage.
            double ownerEP = TensuraEPCapability.getEP(livingEntity) * scale;

            for (LivingEntity target : list) {
                // Players whose abilities flag f_35934_ is set are skipped entirely.
                if (target instanceof Player player && player.m_150110_().f_35934_) continue;

                double spiritualDamage = 10.0D + ownerEP * 0.10000000149011612D;
                DamageSourceHelper.directSpiritualHurt(target, livingEntity, (float)spiritualDamage, 0.0F);

                double targetEP = TensuraEPCapability.getEP(target);
                // Fear needs the owner's scaled EP to exceed twice the target's. Example: 5000
                // against 1000 gives a ratio of 5, so fear level (int)(2.5 − 1) = 1. A ratio of 3
                // gives level 0. With target EP 0 and positive ownerEP the ratio is infinite, so
                // the cast yields Integer.MAX_VALUE before the maxFear cap applies.
                double difference = ownerEP / targetEP;
                if (difference > 2.0D) {
                    int fearLevel = (int)(difference * 0.5D - 1.0D);
                    fearLevel = Math.min(fearLevel, (Integer) TensuraConfig.INSTANCE.mobEffectConfig.maxFear.get());
                    SkillHelper.checkThenAddEffectSource(target, livingEntity, (MobEffect)TensuraMobEffects.FEAR.get(), 200, fearLevel);
                    HakiSkill.hakiPush(target, livingEntity, fearLevel);
                    // This pull is added to the current motion, unlike the replacement in onHeld.
                    // It therefore stacks with the haki push applied just before it.
                    Vec3 pull = livingEntity.m_20182_().m_82546_(target.m_20182_()).m_82541_().m_82490_(1.2D);
                    target.m_20256_(target.m_20184_().m_82549_(pull));
                    target.f_19864_ = true;
                }
            }
        }

    }

    public void onScroll(ManasSkillInstance instance, LivingEntity livingEntity, double delta) {
        // Scrolling affects only mode 1.
        if (instance.getMode() == 1) HakiSkill.changeEPUsed(instance, livingEntity, delta);
    }

    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity livingEntity) {
        Level level = livingEntity.m_9236_();
        // Makes sure the instance has a tag before any mode reads from it.
        instance.getOrCreateTag();
        switch(instance.getMode()){

            case 2:
                BlackLightningBolt bolt = new BlackLightningBolt(level, livingEntity);
                // Owner, magicule cost, damage and extra visual are set only for server players.
                // Other users still spawn a bolt, with only the radius and skill set.
                if (livingEntity instanceof ServerPlayer) {
                    bolt.m_20879_((ServerPlayer) livingEntity);
                    bolt.setMpCost(this.magiculeCost(livingEntity, instance));
                    bolt.setTensuraDamage(5500.0F);
                    bolt.setAdditionalVisual(4);
                }

                bolt.setRadius(3.0F);
                bolt.setSkill(instance);
                bolt.m_6034_(livingEntity.m_20185_(), livingEntity.m_20186_(), livingEntity.m_20189_());
                level.m_7967_(bolt);
                livingEntity.m_21011_(InteractionHand.MAIN_HAND, true);
                this.addMasteryPoint(instance, livingEntity);
                break;

            case 3:
                // The Hell Flare is aimed and positioned by setPosAndShoot from the user. Its cost
                // is passed to the projectile rather than checked here.
                HellFlareProjectile projectile = new HellFlareProjectile(livingEntity.m_9236_(), livingEntity);
                projectile.setDamage(750.0F);
                projectile.setSpeed(1.5F);
                projectile.setAreaLife(60);
                projectile.setAreaRadius(15.0F);
                projectile.setSkill(instance);
                projectile.setMpCost(this.magiculeCost(livingEntity, instance));
                projectile.setPosAndShoot(livingEntity);
                livingEntity.m_9236_().m_7967_(projectile);
                livingEntity.m_9236_().m_6263_(null, livingEntity.m_20185_(), livingEntity.m_20186_(), livingEntity.m_20189_(), SoundEvents.f_11896_, SoundSource.PLAYERS, 1.0F, 1.0F);
                break;

            case 4:
                // Mode 4 checks magicule before doing anything and applies a cooldown of 2. Unlike
                // modes 2 and 3, running out stops the cast.
                if (SkillHelper.outOfMagicule(livingEntity, instance)) return;
                instance.setCoolDown(2);
                FlareCircleEntity barrier = new FlareCircleEntity(level, livingEntity);
                barrier.setDamage(3500.0F);
                barrier.setRadius(3.5F);
                barrier.setHeight(10.0F);
                barrier.setSkill(instance);
                barrier.setMpCost(this.magiculeCost(livingEntity, instance));
                barrier.m_6034_(livingEntity.m_20185_(), livingEntity.m_20186_(), livingEntity.m_20189_());
                // The barrier entity is added only when f_46443_ is false, but the sound plays
                // either way.
                if (!level.f_46443_) level.m_7967_(barrier);
                level.m_6263_(null, livingEntity.m_20185_(), livingEntity.m_20186_(), livingEntity.m_20189_(), SoundEvents.f_11896_, SoundSource.PLAYERS, 1.0F, 1.0F);
                break;

            case 5:
                // The target must be within 5 blocks, alive, a subordinate of the user, and not of
                // an entity type tagged NO_SKILL_PLUNDER. Any failure ends the press silently.
                LivingEntity living = SkillHelper.getTargetingEntity(livingEntity, 5.0, false);
                if (living == null || !living.m_6084_()) return;
                if (!SkillHelper.isSubordinate(livingEntity, living)) return;
                if (living.m_6095_().m_204039_(TensuraTags.EntityTypes.NO_SKILL_PLUNDER)) return;

                // Only skills that StarvedSkill accepts are candidates. Temporary skills, skills
                // with negative mastery and this skill itself are then skipped.
                List<ManasSkillInstance> stolenSkillsList = SkillAPI.getSkillsFrom(living).getLearnedSkills().stream().filter(
                        (sub) -> StarvedSkill.canGain(sub.getSkill())).toList();

                for (ManasSkillInstance targetInstance : stolenSkillsList) {
                    if (targetInstance.isTemporarySkill()) continue;
                    if (targetInstance.getMastery() < 0) continue;
                    if (targetInstance.getSkill() == this) continue;
                    SkillPlunderEvent event = new SkillPlunderEvent(living, livingEntity, false, targetInstance.getSkill());
                    // A cancelled plunder event skips that skill. The skill actually learned is
                    // taken from the event, so listeners may swap it, and it uses this instance's
                    // remove time.
                    if (MinecraftForge.EVENT_BUS.post(event)) continue;
                    if (SkillUtils.learnSkill(livingEntity, event.getSkill(), instance.getRemoveTime())) {
                        if (livingEntity instanceof Player)
                            ((Player) livingEntity).m_5661_(Component.m_237110_("tensura.skill.acquire", new Object[]{event.getSkill().getName()})
                                    .m_6270_(Style.f_131099_.m_131140_(ChatFormatting.GOLD)), false);

                        level.m_6263_((Player) null, livingEntity.m_20185_(), livingEntity.m_20186_(), livingEntity.m_20189_(),
                                SoundEvents.f_12275_, SoundSource.PLAYERS, 1.0F, 1.0F);
                        ((ServerLevel) level).m_8767_(ParticleTypes.f_175828_, livingEntity.m_20185_(), livingEntity.m_20186_() +
                                livingEntity.m_20206_() / 2.0D, livingEntity.m_20189_(), 20, 0.08, 0.08, 0.08, 0.15);
                    }
                }

                break;
        }

    }

    @Override
    public void onDamageEntity(ManasSkillInstance instance, LivingEntity livingEntity, LivingHurtEvent event) {
        // Applies only to players holding the skill in a slot. soulPercent is the stored tag value
        // times 10, so a stored 0.5 becomes 5.
        if (!this.isInSlot(livingEntity)) return;
        if (!(livingEntity instanceof Player player)) return;
        float damage = event.getAmount();
        DamageSource source = event.getSource();
        float soulPercent = instance.getOrCreateTag().m_128457_("soulPercent") * 10.0F;
        // When toggled, lightning, fire, dark and corrosion damage is multiplied by 4 before the
        // spiritual bonus is applied. Example: a spiritual lightning hit of 100 becomes 400, then
        // 460 with a soulPercent of 5.
        if (instance.isToggled() && (DamageSourceHelper.isLightningDamage(source) ||
                DamageSourceHelper.isFireDamage(source) || DamageSourceHelper.isDarkDamage(source) ||
                DamageSourceHelper.isCorrosion(source))) {
            damage *= 4.0F;
        }

        if (source instanceof TensuraDamageSource && ((TensuraDamageSource) source).getSkill() != null
                && ((TensuraDamageSource) source).getSkill().getSkill() instanceof SpiritualMagic) {
            // Increase the damage based on soulPercent
            damage += damage * (soulPercent + 10) / 100.0F;
            // Deduct soulPercent% of the current soul points from the player
            TensuraPlayerCapability.getFrom(player).ifPresent((capability) -> {
                ITensuraPlayerCapability cap = capability;
                int soulPoints = cap.getSoulPoints();
                // Example: 200 soul points with soulPercent 5 loses (int)(200 × 0.05) = 10,
                // leaving 190. With soulPercent 0 nothing is deducted, but the damage bonus is
                // still 10%.
                int reduceBy = (int)((float)soulPoints * (soulPercent / 100.0F));
                cap.setSoulPoints(soulPoints - reduceBy);
            });

        }
        event.setAmount(damage);

    }

    @Override
    public void onTouchEntity(ManasSkillInstance instance, LivingEntity livingEntity, LivingHurtEvent event) {
        if (!instance.isToggled()) return;
        // Requires the toggle and at least 5 magicule. Only physical attacks or hits whose direct
        // source is an arrow trigger black burn.
        if (SkillHelper.outOfMagicule(livingEntity, (double)5.0F)) return;
        if (!DamageSourceHelper.isPhysicalAttack(event.getSource()) && !(event.getSource().m_7640_() instanceof AbstractArrow)) return;
        LivingEntity target = event.getEntity();
        // Black burn lasts 200 ticks at amplifier 1 when mastered, otherwise 0. Players apply it
        // with themselves as source, while other users apply it directly without a source.
        int level = instance.isMastered(livingEntity) ? 1 : 0;
        if (livingEntity instanceof Player player) {
            SkillHelper.addEffectWithSource(target, player, (MobEffect)TensuraMobEffects.BLACK_BURN.get(), 200, level);
        } else {
            target.m_7292_(new MobEffectInstance((MobEffect)TensuraMobEffects.BLACK_BURN.get(), 200, level, false, false, false));
        }

        livingEntity.m_9236_().m_6263_(null, livingEntity.m_20185_(), livingEntity.m_20186_(), livingEntity.m_20189_(),
                SoundEvents.f_11705_, SoundSource.PLAYERS, 1.0F, 1.0F);
        TensuraParticleHelper.addServerParticlesAroundSelf(target, (ParticleOptions) TensuraParticles.PLASMA_FIRE.get(), 1.0);
        SkillHelper.outOfMagicule(livingEntity, 5.0);
    }
}
