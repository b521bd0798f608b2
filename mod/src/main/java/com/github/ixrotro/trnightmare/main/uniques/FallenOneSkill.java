/*
 * A unique skill that, while slotted, keeps luck and strengthen effects on its user and makes
 * physical hits on targets that are neither spiritual-form players nor majin hit harder, wear down
 * shields and deal added spiritual damage. It has five modes, and the active one is always read
 * back from the instance through SkillInstanceCompat rather than from the mode arguments. Mode 0
 * works through holding, scrolling and releasing as a demon lord haki; the other modes act on key
 * press to apply a haki coat, sacrifice nearby subordinates, convert stored human kills into EP,
 * or do nothing. When mastered, a target killed directly by the owner loses its eligible learned
 * skills to the owner.
 */
package com.github.ixrotro.trnightmare.main.uniques;

import com.github.ixrotro.trnightmare.compat.tensura.LegacySkillHelper;
import com.github.ixrotro.trnightmare.compat.tensura.SkillInstanceCompat;
import com.github.ixrotro.trnightmare.compat.tensura.TensuraEntityTypeTags;
import com.github.ixrotro.trnightmare.event.TensuraEventCompat;

import io.github.ixrotro.legacytensura.capability.ep.TensuraEPCapability;
import io.github.ixrotro.legacytensura.capability.race.TensuraPlayerCapability;
import io.github.manasmods.manascore.attribute.api.ManasCoreAttributes;
import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.api.SkillEvents;
import io.github.manasmods.tensura.ability.magic.Element;
import io.github.manasmods.tensura.ability.magic.spiritual.SpiritualMagic;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.ability.skill.extra.DemonLordHakiSkill;
import io.github.manasmods.tensura.ability.skill.extra.HakiSkill;
import io.github.manasmods.tensura.damage.TensuraDamageHelper;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.Holder;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ShieldItem;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.common.NeoForgeMod;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;

public class FallenOneSkill extends Skill {

    /**
     * Id of the held movement-speed modifier. With ADD_MULTIPLIED_TOTAL, -0.95 multiplies the
     * final speed by 0.05, so a speed of 0.1 drops to 0.005 while the modifier is applied.
     */
    private static final ResourceLocation FALLEN_HAKI = ResourceLocation.fromNamespaceAndPath("trnightmare", "fallen_one_haki_held");
    /**
     * Id of the movement-speed modifier that onRelease looks for to tell whether the haki was
     * actually active before it sets a cooldown.
     */
    private static final ResourceLocation DEMON_LORD_HAKI_MODIFIER = ResourceLocation.fromNamespaceAndPath("tensura", "demon_lord_haki");

    public FallenOneSkill(){
        super(SkillType.UNIQUE);
        this.addHeldAttributeModifier(Attributes.MOVEMENT_SPEED, FALLEN_HAKI, -0.95f, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
    }

    @Override
    public ResourceLocation getSkillIcon(){
        return ResourceLocation.fromNamespaceAndPath("trnightmare", "textures/skill/fallen.png");
    }

    public void onLearnSkill(ManasSkillInstance instance, LivingEntity living, SkillEvents.UnlockSkillEvent event){
        // Only a permanent instance with non-negative mastery clears the flag, so temporary grants
        // leave the player's blessed state alone.
        if (instance.getMastery() >= 0 && !instance.isTemporarySkill()) {
            if (living instanceof Player player) {
                TensuraPlayerCapability.getFrom(player).ifPresent((cap) -> cap.setBlessed(false));
                // Sync after the change so the client sees the cleared blessed flag.
                TensuraPlayerCapability.sync(player);
            }
        }
    }

    @Override
    public boolean onDamageEntity(ManasSkillInstance instance, LivingEntity attacker, LivingEntity target, DamageSource source, Changeable<Float> amount) {
        // 1. Skill Check
        if (!this.isInSlot(attacker)) return true;

        // 2. Physical Check
        // Only physical hits get the bonus, shield wear and spiritual damage; other damage passes
        // through unchanged.
        if (!TensuraDamageHelper.isPhysicalAttack(source)) return true;

        // 4. Determine Target State
        boolean isSpiritual = false;
        // Non-players are only checked for majin status, so for them isSpiritual stays false.
        boolean isMajin = false;

        if (target instanceof Player playerTarget) {
            isSpiritual = TensuraPlayerCapability.isSpiritualForm(playerTarget);
            isMajin = TensuraEPCapability.isMajin(playerTarget);
        } else {
            isMajin = TensuraEPCapability.isMajin(target);
        }

        // 5. ENFORCE CONDITION: Non-Spiritual Non-Majin
        if (!isSpiritual && !isMajin) {

            // The pre-bonus amount is kept so shield wear, the physical bonus and the spiritual
            // damage all scale from the same original hit. Example: 10 damage gives 5 shield
            // durability, a physical hit of 15 (20 mastered) and 40 spiritual damage (50
            // mastered).
            float damage = amount.get();

            // 6. Break Shields (with 2 durability min)
            int durabilityBreak = (int) Math.max(2.0F, damage / 2.0F);

            // Only the two hand slots are checked, so a shield counts whether it is held in the
            // main hand or the off hand; armor slots are skipped.
            for(EquipmentSlot slot : EquipmentSlot.values()) {
                if (slot.getType() == EquipmentSlot.Type.HAND) {
                    ItemStack slotStack = target.getItemBySlot(slot);
                    if (!slotStack.isEmpty() && slotStack.getItem() instanceof ShieldItem) {
                        slotStack.hurtAndBreak(durabilityBreak, target, slot);
                    }
                }
            }

            // 7. Modify Physical Damage (Normal: 1.5x, Mastered: 2.0x)
            float physicalMultiplier = instance.isMastered(attacker) ? 2.0F : 1.5F;
            // The changed amount is what the rest of the damage pipeline will apply; returning
            // true below lets the hit continue.
            amount.set(damage * physicalMultiplier);

            // 8. Add Spiritual Damage (Normal: 4.0x, Mastered: 5.0x)
            float spiritualMultiplier = instance.isMastered(attacker) ? 5.0f : 4.0f;
            float spiritualDamage = damage * spiritualMultiplier;

            // Spiritual damage is applied as a separate hurt alongside the physical hit, not
            // folded into amount.
            TensuraDamageHelper.directSpiritualHurt(target, attacker, source, spiritualDamage);

            // 9. Add Mastery
            addMasteryPoint(instance, attacker);
        }

        return true;
    }

    public boolean hasGuaranteeElemental() {
        return false;
    }

    public double getElementalSpiritsChance(Element elemental, SpiritualMagic.SpiritLevel level) {
        return 0;
    }

    /**
     * EP cost to obtain the skill.
     */
    public double getObtainingEpCost() {
        return 80000;
    }

    public double learningCost() {
        return 500;
    }

    public int getModes(ManasSkillInstance instance){
        // Five modes, numbered 0 to 4, matching the range nextMode cycles through and getModeName
        // labels.
        return 5;
    }

    @Override
    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity living){
        return true;
    }

    @Override
    public int nextMode(LivingEntity entity, ManasSkillInstance instance, int mode, boolean reverse) {
        // The passed mode and reverse flag are not used. The stored mode steps up by one, and 4 or
        // above wraps to 0.
        int current = SkillInstanceCompat.getActiveMode(null, instance);
        // Example: a stored mode of 2 gives 3, and a stored mode of 4 gives 0.
        return current >= 4 ? 0 : current + 1;
    }

    @Override
    public Component getModeName(ManasSkillInstance instance, int mode){
        MutableComponent component;
        switch (mode) {
            case 0 -> component = Component.translatable("trnightmare.skill.mode.fallen_one.haki");
            case 1 -> component = Component.translatable("trnightmare.skill.mode.fallen_one.coat");
            case 2 -> component = Component.translatable("trnightmare.skill.mode.fallen_one.mind");
            case 3 -> component = Component.translatable("trnightmare.skill.mode.fallen_one.crush");
            case 4 -> component = Component.translatable("trnightmare.skill.mode.fallen_one.arise");
            // Any mode outside 0 to 4 gets an empty name.
            default -> component = Component.empty();
        }
        return component;
    }

    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode){

        // Dispatch uses the stored mode, not the mode argument. Mode 0 has no case, so a press
        // does nothing there; the haki runs through onHeld instead.
        switch (SkillInstanceCompat.getActiveMode(null, instance)){
            case 1 -> applyCoat(instance, entity);
            case 2 -> crush(instance, entity);
            case 3 -> harvest(instance, entity);
            case 4 -> rise(instance, entity);
        }
    }

    public void rise(ManasSkillInstance instance, LivingEntity entity){
    }

    @SubscribeEvent
    public void onEntityKilled(LivingDeathEvent event, ManasSkillInstance instance, LivingEntity entity) {
        // Only kills whose source entity is a player count. The slot check is made on the entity
        // passed in, not on the killer.
        if (event.getSource().getEntity() instanceof Player player) {
            if (!this.isInSlot(entity)) return;
            LivingEntity killed = event.getEntity();
            if (killed instanceof Player || killed.getType().is(TensuraEntityTypeTags.NO_MIND_CONTROL)) return;
            // A null player in playSound excludes no listener, so everyone nearby hears the sound,
            // including the killer.
            player.level().playSound(null, player.blockPosition(), SoundEvents.SOUL_ESCAPE.value(), SoundSource.PLAYERS, 1.0F, 1.0F);
        }
    }

    private void copyAttributes(LivingEntity original, LivingEntity shadow) {
        // Only base values are copied, so modifiers on the original do not carry over. The follow
        // range copied here is overwritten with 32 after all copies run.
        copyAttribute(original,shadow,Attributes.MAX_HEALTH);
        copyAttribute(original,shadow,Attributes.ATTACK_DAMAGE);
        copyAttribute(original,shadow,Attributes.ARMOR);
        copyAttribute(original,shadow,Attributes.FOLLOW_RANGE);
        copyAttribute(original,shadow,Attributes.MOVEMENT_SPEED);
        copyAttribute(original,shadow,Attributes.ARMOR_TOUGHNESS);
        copyAttribute(original,shadow, NeoForgeMod.SWIM_SPEED);
        copyAttribute(original,shadow,Attributes.KNOCKBACK_RESISTANCE);
        copyAttribute(original,shadow, ManasCoreAttributes.CRITICAL_DAMAGE_MULTIPLIER);
        copyAttribute(original,shadow,ManasCoreAttributes.CRITICAL_ATTACK_CHANCE);
        copyAttribute(original,shadow,ManasCoreAttributes.GLIDE_SPEED_MULTIPLIER);
        copyAttribute(original,shadow, Attributes.FLYING_SPEED);
        copyAttribute(original,shadow,Attributes.JUMP_STRENGTH);
        copyAttribute(original,shadow,TensuraAttributes.MAX_SPIRITUAL_HEALTH);
        copyAttribute(original,shadow,TensuraAttributes.MAX_MAGICULE);
        copyAttribute(original,shadow,TensuraAttributes.MAX_AURA);
        copyAttribute(original,shadow,TensuraAttributes.HEIGHT_MULTIPLIER);
        copyAttribute(original,shadow,TensuraAttributes.WIDTH_MULTIPLIER);
        // Fixed follow range for the shadow
        if(shadow.getAttributes().hasAttribute(Attributes.FOLLOW_RANGE)) shadow.getAttribute(Attributes.FOLLOW_RANGE).setBaseValue(32);
    }

    private void copyAttribute(LivingEntity from, LivingEntity to, Holder<Attribute> attribute) {
        // If either entity lacks the attribute it is skipped, so the shadow never gains an
        // attribute it did not already have.
        if (from.getAttributes().hasAttribute(attribute) && to.getAttributes().hasAttribute(attribute)) {
            to.getAttribute(attribute).setBaseValue(from.getAttribute(attribute).getBaseValue());
        }
    }

    @Override
    public boolean canTick(ManasSkillInstance instance, LivingEntity entity) {
        return isInSlot(entity, instance);
    }

    @Override
    public void onTick(ManasSkillInstance instance, LivingEntity entity){
        if (this.isInSlot(entity)) {
            // Both effects last 240 ticks and are re-applied on every tick while slotted, so they
            // do not run out. Luck uses amplifier 4, and strengthen uses 4 when mastered or 2
            // otherwise. The false flags hide particles and the icon.
            entity.addEffect(new MobEffectInstance(MobEffects.LUCK, 240, 4, false, false));
            entity.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.STRENGTHEN), 240, instance.isMastered(entity) ? 4 : 2, false, false));
        }
    }

    @Override
    public boolean onHeld(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int mode) {
        // Holding only acts in mode 0; returning false ends the hold.
        if (SkillInstanceCompat.getActiveMode(null, instance) != 0) return false;
        // Magicule is checked once every 20 ticks; running out ends the hold.
        if (heldTicks % 20 == 0 && LegacySkillHelper.outOfMagicule(entity, instance)) return false;
        // A mastery point is given every 60 held ticks, skipping tick 0: at ticks 60, 120 and so
        // on.
        if (heldTicks % 60 == 0 && heldTicks > 0) this.addMasteryPoint(instance, entity);
        // The stored mode, which is always 0 at this point, is passed to the haki summon together
        // with the held tick count.
        DemonLordHakiSkill.summonDemonLordHaki(instance, entity, SkillInstanceCompat.getActiveMode(null, instance), heldTicks, this);
        return true;
    }

    @Override
    public void onScroll(ManasSkillInstance instance, LivingEntity entity, double delta, int mode){
        // Scrolling only adjusts the haki EP use while mode 0 is active; in other modes it does
        // nothing.
        if (SkillInstanceCompat.getActiveMode(null, instance) == 0){
            HakiSkill.changeEPUsed(instance, entity, delta);
        }
    }

    @Override
    public void onRelease(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int keyNumber, int mode) {
        if (SkillInstanceCompat.getActiveMode(null, instance) == 0
                && hasAttributeApplied(entity, Attributes.MOVEMENT_SPEED, DEMON_LORD_HAKI_MODIFIER)){
            // The cooldown is set only if the haki's movement modifier is still present at
            // release. It is 3 when mastered and 5 otherwise.
            SkillInstanceCompat.setCooldownForInstance(instance, instance.isMastered(entity) ? 3 : 5);
        }
    }

    public void applyCoat(ManasSkillInstance instance, LivingEntity entity){
        // The coat lasts 6000 ticks at amplifier 0. The mode check repeats the one in onPressed,
        // so a direct call outside mode 1 does nothing.
        if(SkillInstanceCompat.getActiveMode(null, instance) == 1) entity.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.HAKI_COAT), 6000, 0, false, false));
    }
    /*
    Spawns fear based on number of mobs under the user's control.
    Fear level = floor(mobs / 5)
    Damage is increased by 10 per mob.
    You consume all the EP belonging to your mobs, then you kill them instantly.
     */
    public void crush(ManasSkillInstance instance, LivingEntity entity) {

        Level level = entity.level();
        // Runs only on the server, so kills, EP changes and effects are not duplicated on the
        // client.
        if (level.isClientSide) return;

        // Collect subordinates in a fixed radius (no EP scaling)
        double radius = 15.0;
        // The box is the user's bounding box grown by 15 blocks on every side.
        AABB area = entity.getBoundingBox().inflate(radius);

        List<LivingEntity> nearby = level.getEntitiesOfClass(LivingEntity.class, area);

        // Only entities that LegacySkillHelper reports as the user's subordinates are sacrificed.
        List<LivingEntity> subs = nearby.stream()
                .filter(e -> LegacySkillHelper.isSubordinate(entity, e))
                .toList();


        // With no subordinates nearby, nothing happens: no buff, no fear, no cooldown and no
        // mastery.
        if (subs.isEmpty()) return;

        // --------------------------
        // 1. Euthanize all subordinates + sum their EP
        // --------------------------
        double totalEP = 0;
        int count = 0;

        for (LivingEntity sub : subs) {
            // Subordinates that are already dead add no EP and do not raise the count.
            if (!sub.isAlive()) continue;

            totalEP += TensuraEPCapability.getEP(sub);
            // The magic damage is ten times the current health, enough to kill unless something
            // reduces or cancels it. The count still rises whether or not the kill lands.
            sub.hurt(sub.damageSources().magic(), sub.getHealth() * 10f);  // force-kill
            count++;
        }

        // --------------------------
        // 2. Consume the EP
        // --------------------------
        final double finalTotalEP = totalEP;
        // The summed EP is added to the user's current EP.
        TensuraEPCapability.getFrom(entity).ifPresent(cap -> {
            double newEP = cap.getCurrentEP() + finalTotalEP;
            cap.setCurrentEP(entity, newEP);
        });

        // Damage buff
        AttributeInstance attr = entity.getAttribute(Attributes.ATTACK_DAMAGE);
        if (attr != null) {
            // The id depends only on the user's UUID, so each crush replaces the previous buff
            // instead of stacking. Example: 7 subordinates give +70 attack damage, and a later
            // crush with 2 sets it to +20.
            String id = "fallen_mind_crush/" + entity.getUUID().toString().replace('-','_');

            ResourceLocation crushId = ResourceLocation.fromNamespaceAndPath("trnightmare", id);

            AttributeModifier mod = new AttributeModifier(
                    crushId,
                    count * 10,
                    AttributeModifier.Operation.ADD_VALUE
            );

            // The modifier is transient, so it is not saved with the entity.
            attr.addOrUpdateTransientModifier(mod);
        }

        // --------------------------
        // 3. Fear effect based on mob count
        // --------------------------
        List<LivingEntity> enemies = level.getEntitiesOfClass(
                LivingEntity.class,
                area,
                e -> e != entity && e.isAlive() && !LegacySkillHelper.isSubordinate(entity, e)
        );

        // Integer division: 4 subordinates give amplifier 0, 7 give 1 and 12 give 2.
        int fearLevel = count / 5;

        for (LivingEntity enemy : enemies) {
            // Fear lasts 200 ticks and is applied to every other living entity in the same box
            // that is not a subordinate.
            enemy.addEffect(new MobEffectInstance(
                    TensuraMobEffects.getReference(TensuraMobEffects.FEAR),
                    200,         // about 10 seconds
                    fearLevel    // fear level increases effect
            ));
        }

        // Only player users get the message, the sound, the 10 cooldown and a mastery point; other
        // users skip all four.
        if (entity instanceof Player player) {
            player.displayClientMessage(Component.literal("Mind Crush activated.")
                    .withStyle(ChatFormatting.DARK_RED), true);

            player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
                    SoundEvents.WITHER_SPAWN, SoundSource.PLAYERS, 1.0f, 0.6f);
            SkillInstanceCompat.setCooldownForInstance(instance, 10);
            instance.addMasteryPoint(entity);
        }
    }

    /*
    1000 EP per human kill
    When this function is activated, kills are reset to 0 and EP is gained
     */
    public void harvest(ManasSkillInstance instance, LivingEntity entity) {
        TensuraEPCapability.getFrom(entity).ifPresent(cap -> {
            // The human kill counter is kept in the user's EP capability.
            int kills = cap.getHumanKill();
            // Nothing to harvest
            if (kills <= 0) {
                // With zero or fewer kills, nothing is changed; only a player user sees the
                // message.
                if (entity instanceof Player player)
                    player.displayClientMessage(Component.literal("No Human Kills to harvest.").withStyle(ChatFormatting.GRAY), true);
                return;
            }
            // Each kill is worth 1000 EP, so 3 kills give 3000.
            double gained = kills * 1000.0;

            // Add EP
            cap.setCurrentEP(entity, cap.getCurrentEP() + gained);

            // Gained EP rises by the same amount as current EP, and the kill counter is then reset
            // so the same kills cannot be harvested twice.
            cap.setGainedEP(cap.getGainedEP() + gained);
            // Reset humans killed
            cap.setHumanKill(0);

            // Sync to client if needed
            TensuraEPCapability.sync(entity);

            // Message + sound
            if (entity instanceof Player player) {
                // The EP figure is cast to int only for display.
                player.displayClientMessage(Component.literal(
                        "Harvested " + kills + " Human Souls for " + (int)gained + " EP.")
                        .withStyle(ChatFormatting.DARK_PURPLE), true);

                player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
                        SoundEvents.SOUL_ESCAPE, SoundSource.PLAYERS, 1.0f, 1.0f);
            }
        });
    }

    public void onSubordinateDeath(ManasSkillInstance instance, LivingEntity owner, LivingDeathEvent event) {
        // Plunder works only when mastered, and only when the owner is the direct source entity of
        // the killing damage.
        if (!instance.isMastered(owner)) return;
        if (event.getSource().getEntity() != owner) return;
        LivingEntity target = event.getEntity();
        // Blacklist check
        if (target.getType().is(TensuraEntityTypeTags.NO_SKILL_PLUNDER)) return;

        // Player victims in instabuild (creative) mode are never plundered.
        if (target instanceof Player player && player.getAbilities().instabuild) return;

        // Plunder the target's learned skills
        List<ManasSkillInstance> learnedSkills = List.copyOf(SkillAPI.getSkillsFrom(target).getLearnedSkills());

        // Iteration runs over a copy because forgetSkill changes the target's learned skills
        // during the loop.
        for (ManasSkillInstance targetInstance : learnedSkills) {
            // Temporary skills, skills with negative mastery, this skill itself and spiritual
            // magic are never taken.
            if (targetInstance.isTemporarySkill() ||
                    targetInstance.getMastery() < 0 ||
                    targetInstance.getSkill() == this ||
                    targetInstance.getSkill() instanceof SpiritualMagic) {
                continue;
            }

            ManasSkill plunderSkill = targetInstance.getSkill();

            // Allow other mods to cancel plunder
            boolean notCancelled = !TensuraEventCompat.isSkillPlunderVetoed(target, owner, true, plunderSkill);

            // If the plunder is vetoed, that skill stays with the target and the loop moves on.
            if (!notCancelled) continue;

            // Try to learn the skill
            if (LegacySkillHelper.learnSkill(owner, plunderSkill, instance.getRemoveTime())) {
                // Remove from target
                SkillAPI.getSkillsFrom(target).forgetSkill(plunderSkill);
                // Feedback
                if (owner instanceof Player playerOwner) {
                    // Reached only when the owner learned the skill, so the target loses a skill
                    // only after the transfer succeeds. The message shows the skill and victim
                    // names in chat, not in the action bar.
                    playerOwner.displayClientMessage(Component.translatable("tensura.skill.acquire_fallen", plunderSkill.getName(), target.getDisplayName()).withStyle(Style.EMPTY.withColor(ChatFormatting.GOLD)), false);
                    playerOwner.playSound(SoundEvents.PLAYER_LEVELUP);
                }
            }
        }
    }
}
