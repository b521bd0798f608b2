/*
 * A skill whose first three modes run its own actions (the Arroganz menu, the Alteration menu and
 * Abyss Weapon alteration) and whose later modes map, in order, onto its sub-ability slots. While
 * it sits in the entity's skill slot, it tries to copy skill modes from incoming damage and
 * effects through LuciferNodensCopyHelper.copyPlunderModes. Before that, each sub-slot instance
 * gets the event first and can reject it. Learning it copies Lucifer's storage, and a configured
 * list of skills the entity must have mastered gates whether it can be learned. Its
 * IAbilityCreator methods do nothing and report zero timers.
 */
package com.github.ixrotro.trnightmare.ability.skill.extra;

import com.github.ixrotro.trnightmare.ability.skill.arroganz.ArroganzHelper;
import com.github.ixrotro.trnightmare.ability.skill.ultimate.LuciferCountermeasureHelper;
import com.github.ixrotro.trnightmare.ability.skill.ultimate.LuciferNodensCopyHelper;
import com.github.ixrotro.trnightmare.ability.skill.ultimate.LuciferSkill;
import com.github.ixrotro.trnightmare.ability.skill.ultimate.NodensHelper;
import com.github.ixrotro.trnightmare.compat.tensura.TensuraSkillCompat;
import com.github.ixrotro.trnightmare.config.ability.skill.NightmareExtraSkillConfig;
import com.github.ixrotro.trnightmare.config.ability.skill.NightmareUltSkillConfig;
import com.github.ixrotro.trnightmare.network.NightmareNetwork;
import com.github.ixrotro.trnightmare.network.TrNightmarePayloads;
import com.github.ixrotro.trnightmare.registry.ExtraSkills;
import com.github.ixrotro.trnightmare.registry.IntrinsicSkills;
import com.github.ixrotro.trnightmare.registry.UltimateSkills;

import dev.architectury.registry.menu.MenuRegistry;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.SkillUtils;
import io.github.manasmods.tensura.ability.TensuraSkill;
import io.github.manasmods.tensura.ability.subclass.IAbilityCreator;
import io.github.manasmods.tensura.ability.subclass.ISubAbilityModeHolder;
import io.github.manasmods.tensura.damage.TensuraDamageSource;
import io.github.manasmods.tensura.data.TensuraEntityTags;
import io.github.manasmods.tensura.data.TensuraSkillTags;
import io.github.manasmods.tensura.effect.template.TensuraMobEffectInstance;
import io.github.manasmods.tensura.menu.SkillCreationMenu;
import io.github.manasmods.tensura.registry.sound.TensuraSoundEvents;
import io.github.manasmods.tensura.storage.ability.AbilitySlot;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import net.minecraft.ChatFormatting;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

import org.jetbrains.annotations.Nullable;

/**
 * Ultimate Arroganz — plunders skills from damage and effects, with Arroganz, Alteration and Abyss Weapon modes
 * followed by sub-ability slot modes; keeps {@link ArroganzHelper.ArroganzHelperMarker}.
 */
public class UltimateArroganzSkill extends LuciferSkill implements ArroganzHelper.ArroganzHelperMarker, ISubAbilityModeHolder, IAbilityCreator {

    /**
     * These are the fixed mode indices. Any mode at or above getSubModeOffset (3) addresses a
     * sub-ability slot instead.
     */
    public static final int MODE_ARROGANZ = 0;
    public static final int MODE_ALTERATION = 1;
    public static final int MODE_ABYSS_WEAPON = 2;

    private static final ResourceLocation ICON = ResourceLocation.fromNamespaceAndPath("trnightmare", "textures/ability/skill/ultimate/ultimate_arroganz.png");

    @Override
    public ResourceLocation getSkillIcon() {
        return ICON;
    }

    @Override
    public int getSubModeOffset(ManasSkillInstance instance) {
        // This must equal the number of fixed modes, so that mode 3 maps to sub-slot 0 in
        // getModeId and getModeName.
        return 3;
    }

    @Override
    public int getModes(ManasSkillInstance instance) {
        // For example, with two sub slots there are five modes, numbered 0 to 4.
        return 3 + ISubAbilityModeHolder.getSubSlots(instance).size();
    }

    @Override
    protected double copiedMagiculeCostMultiplier(TensuraSkill copiedSkill) {
        // This is the magicule cost multiplier applied to skills this instance has copied.
        return 0.3D;
    }

    @Override
    public int nextMode(LivingEntity entity, ManasSkillInstance instance, int mode, boolean reverse) {
        // Cycles through the modes with wraparound. With 5 modes, stepping forward from 4 gives 0,
        // and stepping in reverse from 0 gives 4.
        int max = instance.getModes();
        return reverse ? (mode == 0 ? max - 1 : mode - 1) : (mode == max - 1 ? 0 : mode + 1);
    }

    @Override
    public String getModeId(ManasSkillInstance instance, int mode) {
        if (mode == MODE_ARROGANZ) {
            return "arroganz.menu";
        } else if (mode == MODE_ALTERATION) {
            return "arroganz.alteration";
        } else if (mode == MODE_ABYSS_WEAPON) {
            return "arroganz.abyss_weapon";
        } else {
            List<AbilitySlot> slots = ISubAbilityModeHolder.getSubSlots(instance);
            // Mode 3 maps to slot index 0. An index outside the slot list falls through to the
            // parent's id.
            int index = mode - this.getSubModeOffset(instance);
            if (index >= 0 && index < slots.size()) {
                AbilitySlot abSlot = slots.get(index);
                ManasSkill skill = abSlot.getSkill();
                if (skill instanceof TensuraSkill tensuraSkill) {
                    // The sub instance is looked up by the slot's skill. If it is absent, the mode
                    // id is requested with a null instance.
                    ManasSkillInstance subInstance = instance.getSubInstances().get(abSlot.getSkill());
                    if (subInstance != null) {
                        return tensuraSkill.getModeId(subInstance, abSlot.getMode());
                    } else {
                        return tensuraSkill.getModeId(null, abSlot.getMode());
                    }
                }
            }
            return super.getModeId(instance, mode);
        }
    }

    @Override
    public Component getModeName(ManasSkillInstance instance, int mode) {
        if (mode == MODE_ARROGANZ) {
            // All three fixed modes use the parent's naming; only sub-slot modes get custom names.
            return super.getModeName(instance, mode);
        } else if (mode == MODE_ALTERATION) {
            return super.getModeName(instance, mode);
        } else if (mode == MODE_ABYSS_WEAPON) {
            return super.getModeName(instance, mode);
        } else {
            List<AbilitySlot> slots = ISubAbilityModeHolder.getSubSlots(instance);
            int index = mode - this.getSubModeOffset(instance);
            if (index >= 0 && index < slots.size()) {
                AbilitySlot abSlot = slots.get(index);
                ManasSkill manasSkill = abSlot.getSkill();
                if (manasSkill instanceof TensuraSkill tensuraSkill) {
                    Map<ManasSkill, ManasSkillInstance> subInstances = instance.getSubInstances();
                    ManasSkillInstance subInstance = subInstances.get(abSlot.getSkill());
                    if (subInstance != null) {
                        // A sub-slot mode whose id is "default" is shown by the skill's plain name
                        // rather than its mode name.
                        return Objects.equals(tensuraSkill.getModeId(subInstance, abSlot.getMode()), "default") ? tensuraSkill.getName() : tensuraSkill.getModeName(subInstance, abSlot.getMode());
                    } else {
                        return tensuraSkill.getName();
                    }
                } else {
                    // A non-Tensura skill shows only its name. A null skill falls through to the
                    // parent's mode name.
                    if (manasSkill != null) {
                        return manasSkill.getName();
                    }
                }
            }
            return super.getModeName(instance, mode);
        }
    }

    @Override
    public void onLearnSkill(ManasSkillInstance instance, LivingEntity entity) {
        super.onLearnSkill(instance, entity);
        LuciferNodensCopyHelper.luci$CopyStorage(instance, UltimateSkills.LUCIFER.get(), entity);
        LuciferNodensCopyHelper.ensureNodensCommandGrantSubmodes(entity, instance);
        // Temporary instances skip consumeAllCopiedOnObtainment; only a permanent learn runs it.
        if (!instance.isTemporarySkill()) {
            ArroganzHelper.consumeAllCopiedOnObtainment(entity, instance);
        }
    }

    @Override
    public boolean canLearnSkill(ManasSkillInstance instance, LivingEntity entity) {
        // With a non-empty allowedSkillIds list, learning requires at least one listed skill to be
        // present and mastered. A null or empty list allows learning unconditionally.
        var cfg = ConfigRegistry.getConfig(NightmareExtraSkillConfig.class).UltimateArroganz;
        if (cfg.allowedSkillIds != null && !cfg.allowedSkillIds.isEmpty()) {
            for (String sid : cfg.allowedSkillIds) {
                var rid = ResourceLocation.tryParse(sid);
                // Ids that cannot be parsed, or that match no registered skill, are skipped rather
                // than failing the check.
                if (rid == null) {
                    continue;
                }
                var ms = SkillAPI.getSkillRegistry().get(rid);
                if (ms == null) {
                    continue;
                }
                Optional<ManasSkillInstance> present = SkillAPI.getSkillsFrom(entity).getSkill(ms);
                if (present.map(inst -> inst.isMastered(entity)).orElse(false)) {
                    return true;
                }
            }
            // This is reached when every listed id was checked and none was mastered.
            return false;
        }
        return true;
    }

    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {
        // Only server players react to the key; for any other entity the press does nothing.
        if (entity instanceof ServerPlayer player) {
            List<ResourceLocation> list = new ArrayList<>();
            List<ResourceLocation> categories;
            switch (mode) {
                case MODE_ARROGANZ -> categories = ArroganzHelper.listArroganzMenu(player, instance);
                case MODE_ALTERATION -> categories = NodensHelper.listAlterationMenu(player, instance);
                case MODE_ABYSS_WEAPON -> categories = ArroganzHelper.listAbyssWeaponMenu(player, instance);
                // Sub-slot modes collect no categories and are handed to the parent's onPressed
                // below.
                default -> categories = List.of();
            }
            list.addAll(categories);
            if (mode == MODE_ALTERATION || mode == MODE_ARROGANZ) {
                // Sync the shared copy stomach with Lucifer before opening the menu; Alteration opens menu mode 4.
                LuciferNodensCopyHelper.syncSharedCopyStomach(player, instance, UltimateSkills.LUCIFER.get());
                openMenu(instance, player, mode == MODE_ALTERATION ? 4 : mode, list);
            } else if (mode == MODE_ABYSS_WEAPON) {
                // Messages are chosen in order: success first, then the first unmet precondition
                // (Material Creation, then the Abyss Weapon check), otherwise a generic failure.
                if (NodensHelper.tryAbyssWeaponAlteration(player, instance)) {
                    player.displayClientMessage(Component.translatable("trnightmare.skill.nodens.weapon_altered").withStyle(ChatFormatting.DARK_PURPLE), true);
                } else if (!SkillUtils.hasSkill(player, IntrinsicSkills.MATERIAL_CREATION.get())) {
                    player.displayClientMessage(Component.translatable("trnightmare.skill.nodens.weapon_need_material_creation").withStyle(ChatFormatting.RED), true);
                } else if (!NodensHelper.canUseAbyssWeaponAlteration(player, instance)) {
                    player.displayClientMessage(Component.translatable("trnightmare.skill.nodens.weapon_need_imaginary_blade").withStyle(ChatFormatting.RED), true);
                } else {
                    player.displayClientMessage(Component.translatable("trnightmare.skill.nodens.weapon_alter_failed").withStyle(ChatFormatting.RED), true);
                }
            } else {
                super.onPressed(instance, entity, keyNumber, mode);
            }
        }
    }

    @Override
    public double copyOnDamage(LivingEntity owner, ManasSkillInstance instance, ManasSkillInstance sourceAbility, DamageSource source) {
        // A mastered instance returns a fixed 100 in place of the parent's chance.
        if (instance.isMastered(owner)) {
            return 100.0D;
        }
        return super.copyOnDamage(owner, instance, sourceAbility, source);
    }

    @Override
    public boolean onBeingDamaged(ManasSkillInstance instance, LivingEntity entity, DamageSource source, float amount) {
        // Only a sub-slot veto can make this method return false. Every plunder path below returns
        // true, so copying never rejects the damage on its own.
        if (!delegateSubslotOnBeingDamaged(instance, entity, source, amount)) {
            return false;
        } else if (!TensuraSkillCompat.isSkillInSlot(entity, ExtraSkills.ULTIMATE_ARROGANZ.get())) {
            return true;
        } else if (instance.onCoolDown(0)) {
            return true;
        } else if (source.getEntity() == entity) {
            return true;
        } else if (source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) {
            return true;
        } else {
            Entity damagingEntity = source.getEntity();
            // Attackers whose entity type carries the NO_SKILL_PLUNDER tag are never copied from.
            if (damagingEntity != null && damagingEntity.getType().is(TensuraEntityTags.NO_SKILL_PLUNDER)) {
                return true;
            } else if (source instanceof TensuraDamageSource tensuraSource) {
                // Tensura sources with a barrier bypass level of 1.75 or more are not plundered.
                if (tensuraSource.tensura$getBarrierBypassLevel() >= 1.75F) {
                    return true;
                } else {
                    ManasSkillInstance targetInstance = tensuraSource.tensura$getAbilityInstance();
                    int hitMode = tensuraSource.tensura$getAbilityMode();
                    // Copying requires a permanent ability other than this one and a non-negative
                    // mode. Any other source is passed through untouched.
                    if (targetInstance != null && !targetInstance.isTemporarySkill() && hitMode >= 0 && targetInstance.getSkill() != this) {
                        // An attacking player with the invulnerable ability flag is not copied
                        // from.
                        if (source.getEntity() instanceof Player p && p.getAbilities().invulnerable) {
                            return true;
                        }
                        // If the source entity is not living, the owner itself is passed in as the
                        // attacker.
                        LivingEntity attacker = source.getEntity() instanceof LivingEntity le ? le : entity;
                        // The chance comes from copyOnDamage, so a mastered instance passes 100
                        // here.
                        LuciferNodensCopyHelper.copyPlunderModes(instance, entity, targetInstance, attacker, hitMode, this.copyOnDamage(entity, instance, targetInstance, source), false);
                        return true;
                    } else {
                        return true;
                    }
                }
            } else {
                return true;
            }
        }
    }

    /**
     * Calls onBeingDamaged on each sub instance in slot order and stops at the first one that
     * returns false. Slots without a sub instance are skipped, and an empty slot list returns
     * true.
     */
    private boolean delegateSubslotOnBeingDamaged(ManasSkillInstance instance, LivingEntity entity, DamageSource source, float amount) {
        List<AbilitySlot> slots = ISubAbilityModeHolder.getSubSlots(instance);
        Map<ManasSkill, ManasSkillInstance> subInstances = instance.getSubInstances();

        for (AbilitySlot slot : slots) {
            ManasSkillInstance sub = subInstances.get(slot.getSkill());
            if (sub != null && !sub.onBeingDamaged(entity, source, amount)) {
                return false;
            }
        }

        return true;
    }

    @Override
    public boolean onEffectAdded(ManasSkillInstance instance, LivingEntity entity, @Nullable Entity source, Changeable<MobEffectInstance> effect) {
        if (!delegateSubslotOnEffectAdded(instance, entity, source, effect)) {
            return false;
        }
        // Countermeasures are checked against the canonical copy holder when one exists, otherwise
        // against this instance. A block rejects the effect before any plunder is attempted.
        ManasSkillInstance counterHolder = LuciferNodensCopyHelper.getCanonicalCopyHolder(entity).orElse(instance);
        if (LuciferCountermeasureHelper.blocksEffect(entity, counterHolder, effect.get())) {
            return false;
        }
        MobEffectInstance eff = effect.get();
        // A null effect, a self-applied effect, or this skill not being slotted accepts the effect
        // without plunder.
        if (eff == null || source == entity || !TensuraSkillCompat.isSkillInSlot(entity, ExtraSkills.ULTIMATE_ARROGANZ.get())) {
            return true;
        }
        if (source != null && source.getType().is(TensuraEntityTags.NO_SKILL_PLUNDER)) {
            return true;
        }
        // Only Tensura effect instances record the ability that applied them, so other effects
        // cannot be copied.
        if (!(eff instanceof TensuraMobEffectInstance tensura)) {
            return true;
        }
        AbilitySlot slot = tensura.tensura$getSourceAbility();
        // Copying needs a recorded source skill other than this one and a non-negative mode.
        if (slot == null || slot.getSkill() == null || slot.getMode() < 0 || slot.getSkill() == this) {
            return true;
        }
        if (source instanceof Player p && p.getAbilities().invulnerable) {
            return true;
        }
        // If the source is not living, for example null, the owner is searched for the source
        // skill instead.
        LivingEntity skillOwner = source instanceof LivingEntity living ? living : entity;
        // A mastered instance uses 100. Otherwise copyOnEffect supplies the configured chance, or
        // 0 for magic that is not copiable.
        double chance = instance.isMastered(entity) ? 100.0D : copyOnEffect(entity, instance, slot.getSkill());
        // Nothing is copied if the skill owner no longer holds the source skill.
        SkillAPI.getSkillsFrom(skillOwner)
            .getSkill(slot.getSkill())
            .ifPresent(targetInst -> LuciferNodensCopyHelper.copyPlunderModes(instance, entity, targetInst, skillOwner, slot.getMode(), chance, false));
        return true;
    }

    /**
     * Mirrors delegateSubslotOnBeingDamaged: the first sub instance that rejects the effect stops
     * the loop and rejects it here.
     */
    private boolean delegateSubslotOnEffectAdded(ManasSkillInstance instance, LivingEntity entity, @Nullable Entity source, Changeable<MobEffectInstance> effect) {
        List<AbilitySlot> slots = ISubAbilityModeHolder.getSubSlots(instance);
        Map<ManasSkill, ManasSkillInstance> subInstances = instance.getSubInstances();
        for (AbilitySlot slot : slots) {
            ManasSkillInstance sub = subInstances.get(slot.getSkill());
            if (sub != null && !sub.onEffectAdded(entity, source, effect)) {
                return false;
            }
        }
        return true;
    }

    private double copyOnEffect(LivingEntity owner, ManasSkillInstance instance, ManasSkill sourceAbility) {
        // A default instance of the source skill is created only so that its tags can be checked.
        ManasSkillInstance copy = sourceAbility.createDefaultInstance();
        // Magic that lacks the COPIABLE_MAGIC tag cannot be copied at all.
        if (copy.is(TensuraSkillTags.MAGIC) && !copy.is(TensuraSkillTags.COPIABLE_MAGIC)) {
            return 0.0D;
        } else {
            var luciferCfg = ConfigRegistry.getConfig(NightmareUltSkillConfig.class).Lucifer;
            // When called from onEffectAdded, the instance is never mastered at this point, so the
            // copyChance branch is the one used there.
            return instance.isMastered(owner) ? luciferCfg.copyChanceMastered : luciferCfg.copyChance;
        }
    }

    private void openMenu(ManasSkillInstance instance, ServerPlayer player, int mode, List<ResourceLocation> list) {
        // The Arroganz mode opens through a custom network payload. Every other mode, which from
        // onPressed can only be 4, opens a SkillCreationMenu.
        if (mode == MODE_ARROGANZ) {
            NightmareNetwork.sendTo(new TrNightmarePayloads.OpenArroganzMenu(player.getId(), getRegistryName()), player);
        } else {
            MenuRegistry.openExtendedMenu(player, new SimpleMenuProvider(
                (i, inv, pl) -> new SkillCreationMenu(i, instance.getSkill(), mode, list),
                instance.getDisplayName()
            ), buf -> {
                // The buffer carries the skill id, then the mode, then the category list, in that
                // order.
                buf.writeResourceLocation(instance.getSkillId());
                buf.writeInt(mode);
                buf.writeCollection(list, FriendlyByteBuf::writeResourceLocation);
            });
            // The sound plays only for the SkillCreationMenu path, not for the Arroganz payload.
            player.playNotifySound(TensuraSoundEvents.SPATIAL_STORAGE.get(), SoundSource.PLAYERS, 0.75F, 1.0F);
        }
    }

    /**
     * Creating an ability through this skill has no effect.
     */
    public void onCreateAbility(ManasSkillInstance manasSkillInstance, Player player, ManasSkillInstance manasSkillInstance1) {
    }

    /**
     * A cooldown of 0 means creation is never delayed by this skill.
     */
    public int getCreationCooldown(ManasSkillInstance manasSkillInstance, Player player) {
        return 0;
    }

    /**
     * A created-skill timer of 0 is reported for every instance and player.
     */
    public int getCreatedSkillTimer(ManasSkillInstance manasSkillInstance, Player player) {
        return 0;
    }

    /**
     * Gaining creation mastery triggers nothing here.
     */
    public void onGainingCreatingMastery(ManasSkillInstance manasSkillInstance, Player player) {
    }
}
