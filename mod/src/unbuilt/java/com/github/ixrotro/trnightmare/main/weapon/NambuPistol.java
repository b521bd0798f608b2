/*
 * Defines a pistol item whose NBT flag "magic" picks magic or physical mode. Sneak-use flips the
 * flag, a plain use calls m_6672_ on the hand, and m_5929_ spawns a sniper bullet. Bullet damage,
 * resource cost and cooldown depend on the mode and on whether the holder's MURDERER skill
 * instance is mastered. With mastery and the skill slotted, the bullet is fired from behind a
 * targeted entity. Before use or swing, shouldVanish decides whether the stack is damaged by its
 * full durability. A holder who can interact with that skill keeps it, other players keep it only
 * when m_7500_ is true, and non-players never do.
 */
package com.github.ixrotro.trnightmare.main.weapon;

import com.github.ixrotro.trnightmare.TRNightmare;
import com.github.manasmods.manascore.api.skills.ManasSkill;
import com.github.manasmods.manascore.api.skills.ManasSkillInstance;
import com.github.manasmods.manascore.api.skills.SkillAPI;
import com.github.manasmods.tensura.ability.SkillHelper;
import com.github.manasmods.tensura.capability.skill.TensuraSkillCapability;
import com.github.manasmods.tensura.effect.template.MobEffectHelper;
import com.github.manasmods.tensura.entity.magic.skill.SniperBulletProjectile;
import com.github.manasmods.tensura.item.TensuraToolTiers;
import com.github.manasmods.tensura.registry.skill.UniqueSkills;
import com.github.manasmods.tensura.util.damage.TensuraDamageSources;
import com.mojang.math.Vector3f;

import java.util.List;
import java.util.Optional;
import java.util.Random;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.stats.Stats;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.TieredItem;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.UseAnim;
import net.minecraft.world.item.Vanishable;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.NotNull;

public class NambuPistol extends TieredItem implements Vanishable {
    /**
     * Used only to vary the firing sound's pitch.
     */
    private final Random random;

    public NambuPistol() {
        super(TensuraToolTiers.PURE_MAGISTEEL, (new Item.Properties()).m_41491_(TRNightmare.NightmareTabs.NIGHTMARE_WEAPONS_TAB).m_41497_(Rarity.RARE));
        this.random = new Random();
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level world, List<Component> tooltip, TooltipFlag flag) {
        super.m_7373_(stack, world, tooltip, flag);
        CompoundTag tag = stack.m_41784_();
        // A stack that was never toggled has no "magic" entry, which reads as false, so it shows
        // physical mode.
        if (tag.m_128471_("magic")) {
            tooltip.add(Component.m_237115_("tooltip.tensura.sniper_pistol.tooltip.mode_magic"));
        } else {
            tooltip.add(Component.m_237115_("tooltip.tensura.sniper_pistol.tooltip.mode_physical"));
        }
        tooltip.add(Component.m_237115_("tooltip.tensura.sniper_pistol.tooltip.mode").m_130940_(ChatFormatting.GRAY));
    }

    @NotNull
    public UseAnim m_6164_(ItemStack stack) {
        return UseAnim.BOW;
    }

    public int m_8105_(ItemStack stack) {
        return 10000;
    }

    @NotNull
    public InteractionResultHolder<ItemStack> m_7203_(Level world, Player player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        // The vanish check comes first. When it holds, the stack is damaged by its full durability
        // and the use ends there, with no mode toggle and no draw.
        if (shouldVanish(player)) {
            stack.m_41622_(stack.m_41776_(), player, p -> p.m_21253_());
            return InteractionResultHolder.m_19090_(stack);
        }
        // Sneak-use toggles between magic and physical mode
        if (player.m_6144_()) {
            CompoundTag tag = stack.m_41784_();
            // Flips the stored flag, so the first sneak-use on a fresh stack switches it to magic.
            tag.m_128379_("magic", !tag.m_128471_("magic"));
            player.m_21011_(hand, true);
            return InteractionResultHolder.m_19098_(stack);
        }
        player.m_6672_(hand);
        return InteractionResultHolder.m_19098_(stack);
    }

    public void m_5929_(@NotNull Level world, @NotNull LivingEntity entity, @NotNull ItemStack stack, int timeLeft) {
        if (!(entity instanceof Player)) {
            return;
        }
        Player player = (Player)entity;
        InteractionHand hand = entity.m_7655_();
        CompoundTag tag = stack.m_41784_();
        // Nothing fires while the level flag is set or the player's cooldown tracker lists this
        // item.
        if (!world.f_46443_ && !player.m_36335_().m_41519_(this)) {
            boolean isMagic = tag.m_128471_("magic");
            // Magic mode needs 100 magicule and physical mode 100 aura. Without enough, the method
            // returns before any sound, bullet or cooldown.
            boolean hasEnoughResource = isMagic ? (!SkillHelper.outOfMagicule(player, 100.0D)) : (!SkillHelper.outOfAura(player, 100.0D));
            if (!hasEnoughResource) {
                return;
            }
            // Pitch is 0.4 plus up to 0.4 plus 0.8, so it falls between 1.2 and 1.6.
            world.m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(), SoundEvents.f_11847_, SoundSource.PLAYERS, 0.5F, 0.4F + this.random.nextFloat() * 0.4F + 0.8F);
            // For example, an off-hand shot by a right-arm player, or a main-hand shot by a
            // left-arm player, counts as left-handed. The projectile gets the negation.
            boolean leftHanded = ((hand == InteractionHand.OFF_HAND && player.m_5737_() == HumanoidArm.RIGHT) || (hand == InteractionHand.MAIN_HAND && player.m_5737_() == HumanoidArm.LEFT));
            SniperBulletProjectile bullet = new SniperBulletProjectile(world, player, !leftHanded);
            // 30 stays the damage in physical mode. Magic mode replaces it with 100, or 300 when
            // mastered.
            bullet.setDamage(30.0F);
            ManasSkillInstance sniperSkill = getSniperSkill(player);
            bullet.setSkill(sniperSkill);
            // A missing skill counts as not mastered.
            boolean mastered = (sniperSkill != null && sniperSkill.isMastered(player));
            if (isMagic) {
                bullet.setDamageSource(TensuraDamageSources.shot(bullet, player).m_19380_());
                bullet.setMpCost(100.0D);
                bullet.setDamage(mastered ? 300.0F : 100.0F);
                if (!mastered) {
                    // An unmastered magic shot costs a 60-tick cooldown and an unmastered physical
                    // shot 10. A mastered holder gets none.
                    player.m_36335_().m_41524_(this, 60);
                }
            } else if (!mastered) {
                player.m_36335_().m_41524_(this, 10);
            }
            // The bullet takes the look direction only when nonMastery did not already place it
            // behind a target.
            if (!nonMastery(bullet, player)) {
                Vector3f direction = new Vector3f(player.m_20252_(2.0F));
                bullet.m_6686_(direction.m_122239_(), direction.m_122260_(), direction.m_122269_(), 3.0F, 0.0F);
            }
            world.m_7967_(bullet);
            player.m_36246_(Stats.f_12982_.m_12902_(this));
            // Every spawned shot adds a mastery point, but only when the holder has the skill.
            if (sniperSkill != null) {
                sniperSkill.addMasteryPoint(player);
            }
        }
    }

    @Override
    public boolean onEntitySwing(ItemStack stack, LivingEntity entity) {
        // Mirrors the use check: a vanishing stack is damaged by its full durability and the swing
        // returns false instead of the parent's result.
        if (shouldVanish(entity)) {
            stack.m_41622_(stack.m_41776_(), entity, e -> e.m_21253_());
            return false;
        }
        return super.onEntitySwing(stack, entity);
    }

    private boolean shouldVanish(LivingEntity entity) {
        // The skill check runs first, so a holder who can interact with MURDERER keeps the stack
        // whatever the player check would say.
        Optional<ManasSkillInstance> optional = SkillAPI.getSkillsFrom(entity).getSkill((ManasSkill) UniqueSkills.MURDERER.get());
        if (optional.isPresent() && optional.get().getSkill().canInteractSkill(optional.get(), entity)) {
            return false;
        }
        if (entity instanceof Player) {
            Player player = (Player)entity;
            return !player.m_7500_();
        }
        return true;
    }

    // With the skill mastered and slotted, the bullet is fired from behind the targeted entity
    private boolean nonMastery(SniperBulletProjectile bullet, LivingEntity owner) {
        if (owner instanceof Player) {
            Player player = (Player)owner;
            // Any unmet condition returns false, and the caller then aims along the view. The
            // conditions are: teleport blocked, skill not slotted, not mastered, or no living
            // target within 50.
            if (MobEffectHelper.noTeleportation(owner)) {
                return false;
            }
            if (!TensuraSkillCapability.isSkillInSlot(owner, (ManasSkill) UniqueSkills.MURDERER.get())) {
                return false;
            }
            ManasSkillInstance sniper = getSniperSkill(player);
            if (sniper != null && sniper.isMastered(owner)) {
                Entity target = SkillHelper.getTargetingEntity(player, 50.0D, 0.0D, false, false);
                if (target != null && target.m_6084_()) {
                    bullet.setTarget(target);
                    bullet.shootFromBehind(target, 2.0F, 0.0F);
                    return true;
                }
            }
            return false;
        }
        return false;
    }

    @Nullable
    private ManasSkillInstance getSniperSkill(Player player) {
        // Returns null when the holder lacks the skill, and every caller checks for that.
        return SkillAPI.getSkillsFrom(player).getSkill((ManasSkill) UniqueSkills.MURDERER.get()).orElse(null);
    }
}
