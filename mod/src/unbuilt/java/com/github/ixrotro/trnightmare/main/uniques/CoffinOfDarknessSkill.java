/*
 * A two-mode unique skill that switches between a counter stance and a revenge release. In mode 2,
 * holding the skill off cooldown adds six multiply-total modifiers that share the COUNTER UUID.
 * While those modifiers are present, an incoming attack from a source entity or an incoming
 * projectile is turned back. Each counter cancels the hit, sets a cooldown of 5 and removes the
 * modifiers. Separately, every damage taken accumulates in the "Revenge" tag up to echoCap, and a
 * press in mode 1 spends a scroll-chosen fraction of it as an echo projectile.
 */
package com.github.ixrotro.trnightmare.main.uniques;

import com.github.ixrotro.trnightmare.registry.main.NightmareMobEffects;
import com.github.manasmods.manascore.api.skills.ManasSkillInstance;
import com.github.manasmods.tensura.ability.SkillHelper;
import com.github.manasmods.tensura.ability.TensuraSkillInstance;
import com.github.manasmods.tensura.ability.skill.Skill;
import com.github.manasmods.tensura.capability.ep.TensuraEPCapability;
import com.github.manasmods.tensura.client.particle.TensuraParticleHelper;
import com.github.manasmods.tensura.entity.magic.skill.ReflectorEchoProjectile;
import com.github.manasmods.tensura.registry.particle.TensuraParticles;
import com.github.manasmods.tensura.util.damage.DamageSourceHelper;

import java.text.DecimalFormat;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.ForgeMod;
import net.minecraftforge.event.entity.ProjectileImpactEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;

public class CoffinOfDarknessSkill extends Skill {

    /**
     * One UUID names all six held modifiers, and hasFullCounter looks it up to tell whether the
     * stance is currently up.
     */
    protected static final UUID COUNTER = UUID.fromString("d621dabb-6d0d-44d0-a343-d369878980ba");
    /**
     * Keeps at most one decimal digit, so 12.34 prints as "12.3".
     */
    private final DecimalFormat decimalFormat = new DecimalFormat("#.#");

    public CoffinOfDarknessSkill(){
        super(SkillType.UNIQUE);
        // Under MULTIPLY_TOTAL the attribute total is multiplied by (1 + amount), so each -1.0
        // entry multiplies its attribute by zero while held.
        this.addHeldAttributeModifier(Attributes.f_22279_,COUNTER.toString(),-1.0, AttributeModifier.Operation.MULTIPLY_TOTAL);
        this.addHeldAttributeModifier(Attributes.f_22281_,COUNTER.toString(),-1.0, AttributeModifier.Operation.MULTIPLY_TOTAL);
        this.addHeldAttributeModifier(Attributes.f_22283_,COUNTER.toString(),-1.0, AttributeModifier.Operation.MULTIPLY_TOTAL);
        this.addHeldAttributeModifier(Attributes.f_22288_,COUNTER.toString(),-1.0, AttributeModifier.Operation.MULTIPLY_TOTAL);
        this.addHeldAttributeModifier((Attribute) ForgeMod.REACH_DISTANCE.get(),COUNTER.toString(),-1.0, AttributeModifier.Operation.MULTIPLY_TOTAL);
        this.addHeldAttributeModifier((Attribute) ForgeMod.SWIM_SPEED.get(),COUNTER.toString(),-1.0, AttributeModifier.Operation.MULTIPLY_TOTAL);
    }

    @Override
    public ResourceLocation getSkillIcon() {
        return new ResourceLocation("trnightmare", "textures/skill/coffin_of_darkness.png");
    }

    @Override
    public double getObtainingEpCost(){
        return 100000.0;
    }

    @Override
    public int modes() {
        return 2;
    }

    @Override
    public int nextMode(LivingEntity livingEntity, TensuraSkillInstance tensuraSkillInstance, boolean reverse) {
        // Flips between the two modes: 1 gives 2, and any other value (2 included) gives 1; the
        // reverse flag is ignored.
        return tensuraSkillInstance.getMode() == 1 ? 2 : 1;
    }

    @Override
    public Component getModeName(int mode){
        MutableComponent component;
        // Mode 1 labels the revenge release and mode 2 the counter stance; any other number falls
        // to the default component.
        switch(mode){
            case 1 -> {
                component = Component.m_237115_("trnightmare.skill.mode.coffinofdarkness.revenge");
            }
            case 2 -> {
                component = Component.m_237115_("trnightmare.skill.mode.coffinofdarkness.counter");
            }
            default-> component = Component.m_237119_();
        }
        return component;
    }

    @Override
    public void onTouchEntity(ManasSkillInstance skill, LivingEntity entity, LivingHurtEvent event) {
        // The effect on touch needs the skill toggled and SkillHelper.outOfMagicule(entity, 5.0D)
        // to be false.
        if (!skill.isToggled()) return;
        if (SkillHelper.outOfMagicule(entity, 5.0D)) return;
        // Only physical attacks, or hits whose m_7640_ entity is an AbstractArrow, go on to apply
        // the effect.
        if (!DamageSourceHelper.isPhysicalAttack(event.getSource()) && !(event.getSource().m_7640_() instanceof AbstractArrow)) return;

        LivingEntity target = event.getEntity();

        // HELLBLAZED lasts 200 ticks at amplifier 0 before mastery and at amplifier 1 after it.
        int amplifier = 0;
        if (skill.isMastered(entity)) {
            amplifier = 1;
        }
        // A player attacker goes through SkillHelper.addEffectWithSource with itself as the
        // source; any other attacker gets a plain MobEffectInstance with its three boolean flags
        // false.
        if(entity instanceof Player player) {
            SkillHelper.addEffectWithSource(target, player, (MobEffect) NightmareMobEffects.HELLBLAZED.get(), 200, amplifier);
        }
        else target.m_7292_(new MobEffectInstance((MobEffect) NightmareMobEffects.HELLBLAZED.get(), 200, amplifier,
                false, false, false));
        entity.m_9236_().m_6263_(null,entity.m_20185_(), entity.m_20186_(), entity.m_20189_(),
                SoundEvents.f_11705_, SoundSource.PLAYERS,1f, 1f);
        TensuraParticleHelper.addServerParticlesAroundSelf(target,
                (ParticleOptions)TensuraParticles.PLASMA_FIRE.get(), 1.0);
    }

    // The counter stance is active while the held movement speed modifier is applied
    private boolean hasFullCounter(ManasSkillInstance skill, LivingEntity entity){
        // The null check on the attribute instance guards the second lookup, and a cooldown alone
        // disables the counter even if the modifier is somehow still present.
        return !skill.onCoolDown() && entity.m_21051_(Attributes.f_22279_) != null &&
                entity.m_21051_(Attributes.f_22279_).m_22111_(COUNTER) != null;
    }

    @Override
    public void onProjectileHit(ManasSkillInstance skill, LivingEntity entity, ProjectileImpactEvent event) {
        // Without the stance the projectile impact proceeds unchanged.
        if (!hasFullCounter(skill,entity)) return;
        Projectile projectile = event.getProjectile();
        Vec3 loc = event.getRayTraceResult().m_82450_();
        // The projectile is placed at the ray-trace hit point, and its motion is run through
        // m_82548_ and then scaled by 4.0 before being set back on it.
        projectile.m_146884_(loc);
        Vec3 reverse = projectile.m_20184_().m_82548_().m_82490_(4.0);
        projectile.m_20256_(reverse);
        projectile.m_5602_(entity);
        // Cancelling the impact stops the hit; the cooldown of 5 and the modifier removal then end
        // the stance, so one stance counters one hit.
        event.setCanceled(true);
        skill.setCoolDown(5);
        removeHeldAttributeModifiers(skill,entity);
        TensuraParticleHelper.addServerParticlesAroundSelf(entity,
                (ParticleOptions)TensuraParticles.YELLOW_LIGHTNING_SPARK.get());
        TensuraParticleHelper.spawnServerParticles(entity.f_19853_,(ParticleOptions)TensuraParticles.YELLOW_LIGHTNING_SPARK.get(),
                entity.m_20185_(),entity.m_20186_(),entity.m_20189_(), 55, 0.08, 0.08,
                0.08, 0.5, true);
        entity.m_21011_(InteractionHand.MAIN_HAND, true);
        entity.f_19853_.m_6263_(null,entity.m_20185_(), entity.m_20186_(), entity.m_20189_(),
                SoundEvents.f_11862_, SoundSource.PLAYERS,1f, 1f);
    }

    @Override
    public void onBeingDamaged(ManasSkillInstance skill, LivingAttackEvent event) {
        LivingEntity entity = event.getEntity();
        if (!hasFullCounter(skill,entity)) return;
        DamageSource source = event.getSource();
        // The counter needs a non-null m_7639_ on the source; that entity takes 2.5 times the
        // event amount (8 becomes 20) through a source rebuilt by turnTensura. Without such an
        // entity the attack lands and the stance stays up.
        if(source.m_7639_() != null) {
            source.m_7639_().m_6469_(DamageSourceHelper.turnTensura(source,entity), event.getAmount() * 2.5f);
            event.setCanceled(true);
            skill.setCoolDown(5);
            removeHeldAttributeModifiers(skill,entity);
            TensuraParticleHelper.addServerParticlesAroundSelf(entity,
                    (ParticleOptions)TensuraParticles.YELLOW_LIGHTNING_SPARK.get());
            entity.m_21011_(InteractionHand.MAIN_HAND, true);
            entity.f_19853_.m_6263_(null,entity.m_20185_(), entity.m_20186_(), entity.m_20189_(),
                    SoundEvents.f_11862_, SoundSource.PLAYERS,1f, 1f);
        }
    }

    @Override
    public double getAttributeModifierAmplifier(ManasSkillInstance skill, LivingEntity livingEntity, AttributeModifier modifier) {
        // Multiplies the modifier's m_22218_ value by 1 before mastery and by 0 after, so a
        // mastered skill always yields 0 here.
        return modifier.m_22218_() * (skill.isMastered(livingEntity) ? 0 : 1);
    }

    @Override
    public void addHeldAttributeModifiers(ManasSkillInstance skill, LivingEntity livingEntity) {
        // Mode 1 never receives the modifiers; in mode 2 they are added only off cooldown, so
        // after a counter the holder must wait out the cooldown and hold again.
        if (skill.getMode() == 1) return;
        if(!skill.onCoolDown())super.addHeldAttributeModifiers(skill,livingEntity);
    }

    @Override
    public boolean onHeld(ManasSkillInstance skill, LivingEntity entity, int heldTicks) {
        // Holding reports true only in mode 2 off cooldown. For a player whose f_35935_ flag is
        // true, the flag is cleared and m_6885_ is called; when the flag is already false nothing
        // is touched.
        if (skill.getMode() == 1) return false;
        if (!skill.onCoolDown()){
            if(entity instanceof Player player) {
                if (player.m_150110_().f_35935_) {
                    player.m_150110_().f_35935_ = false;
                    player.m_6885_();
                }
            }
            return true;
        }
        return false;
    }

    @Override
    public void onTakenDamage(ManasSkillInstance skill, LivingDamageEvent event) {
        CompoundTag tag = skill.getOrCreateTag();
        // Damage adds up across hits and is clamped by echoCap: 30 stored plus a 20 hit stores 50,
        // unless the cap is lower.
        float damage = tag.m_128457_("Revenge") + event.getAmount();
        tag.m_128350_("Revenge", Math.min(damage, echoCap(event.getEntity())));
        skill.markDirty();
    }

    @Override
    public void onPressed(ManasSkillInstance skill, LivingEntity entity) {
        // Presses do nothing in mode 2, or while m_6144_ is true; that is the same state onScroll
        // requires, so a press and a scroll never act together.
        if (skill.getMode() == 2) return;
        if (entity.m_6144_()) return;

        CompoundTag tag = skill.getOrCreateTag();
        float value = tag.m_128457_("Revenge");
        // With nothing stored, a player sees a remaining echo of 0 in red, and no mastery point is
        // granted.
        if (value <= 0.0F) {
            if (entity instanceof Player player) {
                player.m_5661_(Component.m_237110_("tensura.skill.reflector.remaining_echo", new Object[]{0})
                        .m_6270_(Style.f_131099_.m_131140_(ChatFormatting.RED)), true);
            }
            return;
        }
        this.addMasteryPoint(skill, entity);

        double scale = tag.m_128459_("scale");
        // A scale under 0.1, or a stored value of at most 1.0, releases everything. Otherwise only
        // part is released: 40 stored at scale 0.5 gives a baseDamage of 20.
        if (scale < 0.1 || value <= 1.0F) scale = 1;

        // The echo is set up with speed 2.5 and size 5.0, calls m_20242_(true), gets the skill's
        // magicule cost and the skill itself, is aimed by setPosAndShoot and then added to the
        // level.
        ReflectorEchoProjectile echo = new ReflectorEchoProjectile(entity.f_19853_, entity);
        echo.setSpeed(2.5F);
        echo.setSize(5.0F);
        echo.m_20242_(true);
        float baseDamage = value * (float)scale;
        // Damage is baseDamage times 5, or times 10 once mastered, so a baseDamage of 20 deals 100
        // or 200.
        float damageMultiplier = skill.isMastered(entity) ? 10.0F : 5.0F;
        float finalDamage = baseDamage * damageMultiplier;
        echo.setDamage(finalDamage);
        echo.setMpCost(this.magiculeCost(entity, skill));
        echo.setSkill(skill);
        echo.setPosAndShoot(entity);
        entity.f_19853_.m_7967_(echo);

        // Only the released part is deducted: 40 minus 20 leaves 20, and at scale 1 the store
        // drops to 0.
        tag.m_128350_("Revenge", value - baseDamage);
        if (entity instanceof Player player) {
            player.m_5661_(Component.m_237110_("tensura.skill.reflector.remaining_echo",
                            new Object[]{this.decimalFormat.format(value - baseDamage)})
                    .m_6270_(Style.f_131099_.m_131140_(ChatFormatting.RED)), true);
        }

        skill.markDirty();
        entity.m_21011_(InteractionHand.MAIN_HAND,true);
        entity.f_19853_.m_6263_(null,entity.m_20185_(), entity.m_20186_(), entity.m_20189_(),
                SoundEvents.f_11705_, SoundSource.PLAYERS,1f, 1f);

    }

    public float echoCap(LivingEntity entity) {
        // The cap is 100000 plus one thousandth of the entity's EP, so 2,000,000 EP gives 102000.
        return (float)(100000 + TensuraEPCapability.getEP(entity) / 1000.0);
    }

    @Override
    public void onRespawn(ManasSkillInstance skill, PlayerEvent.PlayerRespawnEvent event) {
        // A respawn after leaving the End keeps the stored revenge; every other respawn clears it
        // to 0.
        if (event.isEndConquered()) return;
        skill.getOrCreateTag().m_128350_("Revenge", 0.0F);
        skill.markDirty();
    }

    @Override
    public void onScroll(ManasSkillInstance skill, LivingEntity entity, double scrollDelta) {
        if (skill.getMode() != 1) return;
        if (!entity.m_6144_()) return;
        CompoundTag tag = skill.getOrCreateTag();
        // Each scroll step moves the scale by 0.1 per unit of delta and wraps around: going above
        // 1 lands on 0.1, and going below 0.1 lands on 1, so 1.0 plus one step gives 0.1.
        double scale = tag.m_128459_("scale") + 0.1 * scrollDelta;
        if (scale > 1) scale = 0.1;
        else if (scale < 0.1) scale = 1;
        // The tag is written, shown as a percentage (0.3 shows "30%") and marked dirty only when
        // the scale actually changes.
        if (scale != tag.m_128459_("scale")) {
            tag.m_128347_("scale", scale);
            if (entity instanceof Player player) {
                player.m_5661_(Component.m_237110_("tensura.skill.power_scale",
                                new Object[]{this.decimalFormat.format(scale * 100.0) + "%"})
                        .m_6270_(Style.f_131099_.m_131140_(ChatFormatting.DARK_AQUA)), true);
            }

            skill.markDirty();
        }
    }

}
