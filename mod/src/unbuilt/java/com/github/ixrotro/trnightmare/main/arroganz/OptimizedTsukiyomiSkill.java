/*
 * Implements a three-mode ability. Mode 1 is pressed to dash, or to bind nearby foes. Mode 2 adds
 * spiritual damage to physical hits. Mode 3 is a toggle. The instance mode drives most choices:
 * magiculeCost prices each use by mode, and canBeToggled allows toggling only in mode 3. The
 * toggled flag gates both canTick/onTick, which keep SHADOW_STEP applied, and onDamageEntity,
 * which stops the user dealing damage. Only the mode 2 hit path sets a cooldown.
 */
package com.github.ixrotro.trnightmare.main.arroganz;

import com.github.manasmods.manascore.api.skills.ManasSkillInstance;
import com.github.manasmods.manascore.attribute.ManasCoreAttributes;
import com.github.manasmods.tensura.ability.SkillHelper;
import com.github.manasmods.tensura.ability.TensuraSkillInstance;
import com.github.manasmods.tensura.ability.skill.Skill;
import com.github.manasmods.tensura.entity.human.CloneEntity;
import com.github.manasmods.tensura.registry.effects.TensuraMobEffects;
import com.github.manasmods.tensura.util.damage.DamageSourceHelper;

import java.util.List;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.living.LivingHurtEvent;

public class OptimizedTsukiyomiSkill extends Skill {
    private static final UUID TSUKUYOMI = UUID.fromString("ff1ba7e1-9b9a-4580-8f6f-c5db93f93651");

    public OptimizedTsukiyomiSkill() { super(SkillType.ULTIMATE); }

    @Override
    public ResourceLocation getSkillIcon() { return new ResourceLocation("trnightmare", "textures/skill/opttsuki.png"); }
    @Override public int getMaxMastery() { return 2000; }
    @Override public double getObtainingEpCost() { return 500_000D; }
    @Override public int modes() { return 3; }

    @Override
    public int nextMode(LivingEntity ptr, TensuraSkillInstance instance, boolean right) {
        // Cycles through 1 to 3 with wraparound. Right steps down, so mode 1 goes to 3; left steps
        // up, so mode 3 goes back to 1.
        return right ? (instance.getMode() == 1 ? 3 : instance.getMode() - 1) : (instance.getMode() == 3 ? 1 : instance.getMode() + 1);
    }

    @Override
    public Component getModeName(int mode) {
        switch (mode) {
            case 1: return Component.m_237115_("arroganz.skill.mode.tsukuyomi.shadow_stitches");
            case 2: return Component.m_237115_("arroganz.skill.mode.tsukuyomi.god_slayer");
            case 3: return Component.m_237115_("arroganz.skill.mode.tsukuyomi.moon_reaper");
            // Any mode outside 1 to 3 gets an empty component.
            default: return Component.m_237119_();
        }
    }

    @Override
    public boolean canTick(ManasSkillInstance instance, LivingEntity entity) {
        return instance.isToggled();
    }

    @Override public boolean canBeToggled(ManasSkillInstance instance, LivingEntity ptr) {
        return instance.getMode() == 3;
    }

    @Override
    public boolean canIgnoreCoolDown(ManasSkillInstance instance, LivingEntity entity) { return false; }

    @Override
    public double magiculeCost(LivingEntity entity, ManasSkillInstance instance) {
        // Mode 2 costs 5000 and mode 3 nothing; mode 1 or any other value costs 1000. The cost is
        // checked through SkillHelper.outOfMagicule in onPressed and in the mode 2 hit path.
        switch (instance.getMode()) {
            case 2: return 5_000D;
            case 3: return 0;
            default: return 1_000D;
        }
    }

    @Override
    public void onTick(ManasSkillInstance instance, LivingEntity entity) {
        if (instance.isToggled()) {
            // The effect lasts 200 ticks and is reapplied on each tick while toggled.
            entity.m_7292_(new MobEffectInstance((MobEffect) TensuraMobEffects.SHADOW_STEP.get(), 200, 0, false, false, false));
        }
    }

    @Override
    public void onDamageEntity(ManasSkillInstance instance, LivingEntity attacker, LivingHurtEvent event) {
        // While toggled, every hit the user deals is cancelled unless the attacker is a
        // CloneEntity. Because of the return, the mode 2 bonus below is never reached in that
        // state.
        if (instance.isToggled() && !(attacker instanceof CloneEntity)) {
            event.setCanceled(true);
            return;
        }
        // The mode 2 bonus needs the skill in a slot, no cooldown, a physical attack and enough
        // magicule. It adds 2000 spiritual damage on top of the hit, then sets a cooldown of 10,
        // or 5 once mastered.
        if (isInSlot(attacker) && instance.getMode() == 2 && !instance.onCoolDown()
                && DamageSourceHelper.isPhysicalAttack(event.getSource())
                && !SkillHelper.outOfMagicule(attacker, instance)) {
            DamageSourceHelper.directSpiritualHurt(event.getEntity(), attacker, 2000.0F);
            instance.setCoolDown(instance.isMastered(attacker) ? 5 : 10);
            // If the spiritual damage has already made m_6084_ false for the target, the original
            // hit is cancelled.
            if (!event.getEntity().m_6084_()) event.setCanceled(true);
        }
    }

    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity) {
        if (SkillHelper.outOfMagicule(entity, instance)) return;
        // Only mode 1 acts on press. Presses in modes 2 and 3 still go through the magicule check
        // and then do nothing.
        if (instance.getMode() == 1) {
            shadowStitches(instance, entity);
        }
    }

    // Forward dash that damages and binds targets along the path; while crouching, blinds and binds nearby targets instead
    private void shadowStitches(ManasSkillInstance instance, LivingEntity entity) {
        Level level = entity.m_9236_();
        boolean shift = entity.m_6144_();

        // When shift is true, every non-allied target within 15 blocks whose m_6084_ is true gets
        // two 100-tick effects. The method then returns without moving the user.
        if (shift) {
            List<LivingEntity> targets = level.m_6443_(LivingEntity.class,
                    entity.m_20191_().m_82400_(15.0D),
                    target -> target != entity && !target.m_7307_(entity) && target.m_6084_());
            for (LivingEntity target : targets) {
                target.m_7292_(new MobEffectInstance(MobEffects.f_19610_, 100, 0));
                target.m_7292_(new MobEffectInstance((MobEffect) TensuraMobEffects.SHADOW_BIND.get(), 100, 0));
            }
            level.m_5594_(null, entity.m_20183_(), SoundEvents.f_12563_, SoundSource.PLAYERS, 1.0F, 0.9F);
            return;
        }

        // Dash: forward lunge with a critical slash
        int dashRange = instance.isMastered(entity) ? 35 : 25;
        // The direction is normalised and then scaled, so the dash always covers exactly dashRange
        // blocks: 25, or 35 once mastered, unless a block stops it first.
        Vec3 dashVec = entity.m_20154_().m_82541_().m_82490_(dashRange);
        Vec3 targetPos = entity.m_20182_().m_82549_(dashVec);
        HitResult wall = level.m_45547_(new ClipContext(entity.m_20182_(), targetPos, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, entity));
        // On a block hit, the end point is pulled back from the hit point along the dash direction
        // by m_20205_.
        if (wall.m_6662_() != HitResult.Type.MISS)
            targetPos = wall.m_82450_().m_82546_(dashVec.m_82541_().m_82490_(entity.m_20205_()));

        // Simulate a straight-line hit along the path
        AABB path = new AABB(entity.m_20182_(), targetPos).m_82400_(2.0D);
        // Targets come from the box spanned by the start and end points after m_82400_(2.0D). That
        // is a box around the whole path, not the exact line.
        List<LivingEntity> hit = level.m_6443_(LivingEntity.class, path, t -> t != entity && !t.m_7307_(entity) && t.m_6084_());
        for (LivingEntity target : hit) {
            // For example, attack 100 times crit multiplier 1.5 gives 150 physical. Adding 90
            // makes 240, or adding 320 makes 470 once mastered.
            float critDmg = instance.isMastered(entity) ? 320.0F : 90.0F;
            float spiritualDmg = instance.isMastered(entity) ? 600.0F : 400.0F;
            float physical = (float) (entity.m_21133_(Attributes.f_22281_) * entity.m_21133_((Attribute) ManasCoreAttributes.CRIT_MULTIPLIER.get()));
            float dmgOf = physical + critDmg;
            // The spiritual damage, the bind and the darkness follow only when m_6469_ returns
            // true for this hit.
            if (target.m_6469_(DamageSource.m_19370_(entity), dmgOf)) {
                DamageSourceHelper.directSpiritualHurt(target, entity, spiritualDmg);
                // Brief bind and darkness on hit
                target.m_7292_(new MobEffectInstance((MobEffect) TensuraMobEffects.SHADOW_BIND.get(), 60, 0));
                target.m_7292_(new MobEffectInstance(MobEffects.f_216964_, 60, 0));
                level.m_5594_(null, target.m_20183_(), SoundEvents.f_12313_, SoundSource.PLAYERS, 1.0F, 1.0F);
            }
        }

        // Move the user to the end of the dash
        entity.m_6021_(targetPos.f_82479_, targetPos.f_82480_, targetPos.f_82481_);
        // The move happens after damage, so targets were chosen from the path, not from the
        // landing spot.
        entity.m_6674_(InteractionHand.MAIN_HAND);
        level.m_5594_(null, entity.m_20183_(), SoundEvents.f_11852_, SoundSource.PLAYERS, 1.0F, 1.0F);
    }
}
