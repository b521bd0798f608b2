/*
 * Defines a two-mode unique skill. Mode 1 aims up to 15 blocks. An entity target is slowed with
 * MOVEMENT_INTERFERENCE while the caster gains one of its eligible skills at mastery 50, limited
 * per target by counters kept in this skill instance's tag. With no entity in sight, the aimed
 * block's loot may yield one random drop. Mode 2 puts a random applicable enchantment at its
 * maximum level on the held item. Once mastered, the skill also cancels a quarter of incoming
 * attacks.
 */
package com.github.ixrotro.trnightmare.main.uniques;

import com.github.ixrotro.trnightmare.config.NightmareSkillsConfig;
import com.github.manasmods.manascore.api.skills.ManasSkill;
import com.github.manasmods.manascore.api.skills.ManasSkillInstance;
import com.github.manasmods.manascore.api.skills.SkillAPI;
import com.github.manasmods.manascore.api.skills.capability.SkillStorage;
import com.github.manasmods.tensura.ability.SkillHelper;
import com.github.manasmods.tensura.ability.TensuraSkillInstance;
import com.github.manasmods.tensura.ability.magic.spiritual.SpiritualMagic;
import com.github.manasmods.tensura.ability.skill.Skill;
import com.github.manasmods.tensura.registry.effects.TensuraMobEffects;

import java.util.List;
import java.util.Map;
import java.util.Random;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.registries.ForgeRegistries;

public class LoreHunter extends Skill {

    private static final double MASTERED_DODGE_CHANCE = 25.0;
    private final int NUM_MODES = 2;

    public int modes() {
        return NUM_MODES;
    }

    @Override
    public ResourceLocation getSkillIcon() {
        return new ResourceLocation("trnightmare", "textures/skill/lorehunter.png");
    }

    /**
     * Uses the same wrap-around as a two-entry ring, so either direction switches between 1 and 2.
     */
    public int nextMode(LivingEntity entity, TensuraSkillInstance instance, boolean backwards) {
        if (backwards)
            return instance.getMode() == 1 ? 2 : instance.getMode() - 1;
        else
            return instance.getMode() == 2 ? 1 : instance.getMode() + 1;
    }

    @Override
    public double magiculeCost(LivingEntity entity, ManasSkillInstance instance){
        return switch (instance.getMode()) {
            case 1 -> 5000.0;
            case 2 -> 10000.0;
            default -> 0.0;
        };
    }


    public Component getModeName(int curMode){
        return switch (curMode) {
            case 1 -> Component.m_237115_("tensuraeldritch.skill.mode.lore_hunter.grab_lore");
            case 2 -> Component.m_237115_("tensuraeldritch.skill.mode.lore_hunter.create_lore");
        default -> Component.m_237119_();
        };
    }

    public LoreHunter() {
        super(SkillType.UNIQUE);
    }

    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity entity) {
        return true;
    }

    public boolean canTick(ManasSkillInstance manasSkill, LivingEntity entity) {
        return false;
    }

    /**
     * Mode 1 sets a cooldown in every branch except when the aimed block is air. Mode 2 sets one
     * only after an enchantment has been applied, and does nothing for non-players.
     */
    public void onPressed(ManasSkillInstance instance, LivingEntity entity) {
        if (instance.getMode() == 1) {
            instance.getOrCreateTag();
            LivingEntity target = SkillHelper.getTargetingEntity(entity, 15, false);
            if (target == null) {
                // No entity in sight: try to grab a random drop from the targeted block
                Level level = entity.f_19853_;
                BlockHitResult blockHitResult = SkillHelper.getPlayerPOVHitResult(entity.f_19853_, entity, ClipContext.Fluid.NONE, ClipContext.Block.OUTLINE, 15);
                BlockState blockState = level.m_8055_(blockHitResult.m_82425_());
                Block block = blockState.m_60734_();
                if (!blockState.m_60795_()) {
                    // The loot context gives the block centre as the origin and an empty stack as
                    // the tool, so drops are rolled for that block at that spot.
                    LootContext.Builder builder = new LootContext.Builder((ServerLevel)level).m_78972_(LootContextParams.f_81460_, Vec3.m_82512_(blockHitResult.m_82425_())).m_78972_(LootContextParams.f_81463_, ItemStack.f_41583_);
                    List<ItemStack> drops = block.m_7381_(blockState, builder);
                    // Half of the non-empty rolls succeed, and one drop is then picked uniformly.
                    // A hit costs 240 ticks of cooldown; a miss or an empty drop list costs 60.
                    if (!drops.isEmpty() && entity.m_217043_().m_188500_() < 0.5) {
                        ItemStack itemStack = (ItemStack)drops.get(entity.m_217043_().m_188503_(drops.size()));
                        entity.m_19983_(itemStack);
                        instance.setCoolDown(240);
                    } else {
                        instance.setCoolDown(60);
                    }
                }
            } else {
                // Mastery lengthens the effect from 60 to 100 ticks, and amplifier 10 is applied
                // either way. The 60-tick cooldown follows even if no skill is copied.
                int paralysisDuration = instance.isMastered(entity) ? 100 : 60;
                target.m_7292_(new MobEffectInstance((MobEffect) TensuraMobEffects.MOVEMENT_INTERFERENCE.get(), paralysisDuration, 10));
                this.copyRandomSkill(instance, entity, target);
                this.addMasteryPoint(instance, entity);
                instance.setCoolDown(60);
            }
        }
        else if (instance.getMode() == 2) {
            if (!(entity instanceof Player player)) {
                return;
            }
            ItemStack heldItem = player.m_21205_();
            if (heldItem.m_41619_()) {
                player.m_5661_(Component.m_237113_("You must hold an item to enchant!"), true);
                return;
            }
            // Kept enchantments must accept the held stack and must come from a namespace that is
            // not in the bannedMods config list.
            List<Enchantment> allEnchantments = ForgeRegistries.ENCHANTMENTS.getValues().stream()
                    .filter(enchantment -> enchantment.m_6081_(heldItem))
                    .filter(enchantment -> {
                        String modId = ForgeRegistries.ENCHANTMENTS.getKey(enchantment).m_135827_();
                        return !NightmareSkillsConfig.INSTANCE.bannedMods.get().contains(modId);
                    })
                    .toList();
            if (allEnchantments.isEmpty()) {
                player.m_5661_(Component.m_237113_("No applicable enchantments found for this item."), true);
                return;
            }
            Random random = new Random();
            Enchantment selectedEnchantment = allEnchantments.get(random.nextInt(allEnchantments.size()));
            int maxLevel = selectedEnchantment.m_6586_();
            // put replaces any level the item already has for the chosen enchantment, so it ends
            // at exactly the maximum. Other enchantments are written back unchanged.
            Map<Enchantment, Integer> enchantments = EnchantmentHelper.m_44831_(heldItem);
            enchantments.put(selectedEnchantment, maxLevel);
            EnchantmentHelper.m_44865_(enchantments, heldItem);
            player.m_5661_(Component.m_237113_("Your weapon has been enchanted with " + selectedEnchantment.m_44700_(maxLevel).getString() + "!"), true);
            instance.setCoolDown(120);
        }
    }


    /**
     * Counters live in the caster's skill instance tag. They are keyed by the target's UUID for
     * players and by entity type for everything else, so all mobs of one type share a single
     * counter of five.
     */
    public void copyRandomSkill(ManasSkillInstance instance, LivingEntity entity, LivingEntity target) {
        Level level = entity.m_9236_();
        SkillStorage storage = SkillAPI.getSkillsFrom(entity);
        CompoundTag tag = instance.getOrCreateTag();
        String targetKey;
        if (target instanceof Player) {
            targetKey = "copied_" + target.m_20148_();
        } else {
            targetKey = "copied_" + target.m_6095_().toString();
        }
        // At most 5 skills can be copied from the same player or entity type
        int copyCount = tag.m_128451_(targetKey);
        if (copyCount >= 5) {
            return;
        }
        List<ManasSkillInstance> skills = SkillAPI.getSkillsFrom(target).getLearnedSkills().stream().filter(this::canCopy).toList();
        // Each pass either removes every entry of an already-known skill from the list or returns,
        // so the loop always ends. If every candidate is already known, nothing is learned and no
        // sound plays.
        while (!skills.isEmpty()) {
            ManasSkillInstance skillInstance = skills.get(entity.m_217043_().m_188503_(skills.size()));
            ManasSkill skill = skillInstance.getSkill();
            if (storage.getSkill(skill).isPresent()) {
                skills = skills.stream().filter(s -> !s.getSkill().equals(skill)).toList();
            } else {
                if (learnSkillHalfMastery(instance, entity, new TensuraSkillInstance(skill))) {
                    if (entity instanceof Player) {
                        Player player = (Player)entity;
                        player.m_5661_(Component.m_237110_("tensura.skill.acquire", new Object[]{skill.getName()}).m_6270_(Style.f_131099_.m_131140_(ChatFormatting.GOLD)), false);
                    }
                    // The counter rises only when learning succeeds, but the sound plays after any
                    // attempt.
                    tag.m_128405_(targetKey, copyCount + 1);
                }
                level.m_6263_((Player)null, entity.m_20185_(), entity.m_20186_(), entity.m_20189_(), SoundEvents.f_12275_, SoundSource.PLAYERS, 1.0F, 1.0F);
                return;
            }
        }
    }

    /**
     * Temporary skills and skills with negative mastery are refused. Tensura skills qualify only
     * when their type is common, unique, extra or intrinsic. Other skill classes qualify unless
     * they are spiritual magic.
     */
    public boolean canCopy(ManasSkillInstance instance) {
        if (!instance.isTemporarySkill() && instance.getMastery() >= 0) {
            ManasSkill skill = instance.getSkill();
            if (skill instanceof Skill) {
                Skill tensuraSkill = (Skill)skill;
                return tensuraSkill.getType().equals(SkillType.COMMON) || tensuraSkill.getType().equals(SkillType.UNIQUE) || tensuraSkill.getType().equals(SkillType.EXTRA) || tensuraSkill.getType().equals(SkillType.INTRINSIC);
            } else {
                return !(skill instanceof SpiritualMagic);
            }
        } else {
            return false;
        }
    }

    /**
     * A skill not yet stored is learned with mastery 50, and the storage's result is returned. An
     * existing entry with negative mastery, or one marked temporary, is raised to 50 in place and
     * reports true. Any other existing entry gives false. The stored instance must be a
     * TensuraSkillInstance for the cast to work.
     */
    public static boolean learnSkillHalfMastery(ManasSkillInstance instance, LivingEntity entity, ManasSkillInstance skill) {
        SkillStorage storage = SkillAPI.getSkillsFrom(entity);

        if (storage.getSkill(skill.getSkill()).isEmpty()) {
            skill.setMastery(50);
            return storage.learnSkill(skill);
        }

        TensuraSkillInstance existingSkill = (TensuraSkillInstance) storage.getSkill(skill.getSkill()).get();
        if (existingSkill.getMastery() < 0 || existingSkill.isTemporarySkill()) {
            existingSkill.setMastery(50);
            return true;
        }
        return false;
    }

    public void onBeingDamaged(ManasSkillInstance instance, LivingAttackEvent event) {
        LivingEntity entity = event.getEntity();
        // Mastery is checked first. Then a uniform roll below 0.25 cancels the whole attack event,
        // which gives a 25% dodge.
        if (instance.isMastered(entity) && entity.m_217043_().m_188500_() < 0.25) {
            event.setCanceled(true);
        }
    }
}
