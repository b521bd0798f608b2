/*
 * Implements a unique skill with three modes, cycled by nextMode. Mode 0 is held: once the
 * magicule pool is full, it banks regeneration into the instance tag "storedMagicule" every 20
 * ticks. Mode 1 is pressed: it opens a menu listing the learned skills of a targeted subordinate.
 * Mode 2 is also pressed and opens the family magicule service. Separately, the constructor
 * registers a held regeneration bonus, and onTick adds or removes an abundance bonus depending on
 * how full the pool is. The static shareFamily helper lets other code redirect a subordinate to a
 * nearby owner who has this skill toggled.
 */
package com.github.ixrotro.trnightmare.ability.skill.unique;

import com.github.ixrotro.trnightmare.compat.OwnershipCompatHelper;
import com.github.ixrotro.trnightmare.config.ability.skill.NightmareUniqueSkillConfig;
import com.github.ixrotro.trnightmare.feature.family.FamilyMagiculeService;
import com.github.ixrotro.trnightmare.menu.SentientBeingMenu;
import com.github.ixrotro.trnightmare.registry.UniqueSkills;

import dev.architectury.registry.menu.MenuRegistry;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.SkillUtils;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.registry.sound.TensuraSoundEvents;
import io.github.manasmods.tensura.storage.AreaMagiculeHelper;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;
import io.github.manasmods.tensura.util.EnergyHelper;
import io.github.manasmods.tensura.util.ObjectSelectionHelper;

import java.text.DecimalFormat;
import java.util.List;
import java.util.Objects;

import net.minecraft.ChatFormatting;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.player.Player;

import org.jetbrains.annotations.Nullable;

public class SentientBeingSkill extends Skill {
    /**
     * Formats values to at most one decimal place, for example 12.34 becomes "12.3". It is passed
     * into holdSnack for the charge message.
     */
    protected final DecimalFormat roundDouble = new DecimalFormat("#.#");

    /**
     * Looks the config up on every call, so onTick always uses the current abundanceMultiplier.
     */
    private NightmareUniqueSkillConfig.SentientBeing cfg() {
        return ConfigRegistry.getConfig(NightmareUniqueSkillConfig.class).SentientBeing;
    }

    /**
     * Both ids modify the same attribute, and because they differ the two modifiers can sit on it
     * at once without replacing each other.
     */
    public static ResourceLocation SENTIENT_SNACK = ResourceLocation.fromNamespaceAndPath("trnightmare", "sentient_snack");
    public static ResourceLocation SENTIENT_ABUNDANCE = ResourceLocation.fromNamespaceAndPath("trnightmare", "sentient_abundance");

    public SentientBeingSkill() {
        super(SkillType.UNIQUE);
        // ADD_MULTIPLIED_TOTAL scales the final value by (1 + amount), so passing snackmultiplier
        // - 1 yields a plain factor; a snackmultiplier of 1.5 gives +0.5, which is ×1.5. The value
        // is read once, when the skill object is built.
        this.addHeldAttributeModifier(TensuraAttributes.MAGICULE_REGENERATION_MULTIPLIER, SentientBeingSkill.SENTIENT_SNACK,
                cfg().snackmultiplier - 1, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
    }

    @Nullable
    @Override
    public ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("trnightmare","textures/ability/skill/unique/sb.png");
    }

    //0 = Store Magicule / 1 = Family Bonds / 2 = Family Magicule

    @Override
    public int getModes(ManasSkillInstance instance) {
        // Must agree with the cases in getModeId and with the wrap-around in nextMode.
        return 3;
    }

    @Override
    public String getModeId(ManasSkillInstance instance, int mode) {
        return switch (mode) {
            case 0 -> "sentient_being.snack";
            case 1 -> "sentient_being.family_bonds";
            case 2 -> "sentient_being.family";
            default -> super.getModeId(instance, mode);
        };
    }

    @Override
    public boolean onHeld(ManasSkillInstance instance, LivingEntity living, int heldTicks, int mode) {
        if (mode == 0) {
            //Snack - Stores regenerated magicule while the magicule pool is full
            SentientBeingSkill.holdSnack(instance, living, heldTicks, this.roundDouble);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns early on the client, and also unless the pool is at or above max and heldTicks is a
     * multiple of 20. Each pulse takes the area regeneration rate times the regeneration
     * multiplier attribute, adds any magicule above max, and clamps the pool back to max. Example:
     * max 1000, pool 1030, rate 5, multiplier 2 gives 10 + 30 = 40 banked and a pool of 1000. A
     * negative rate is floored to 0, so the stored total never drops here.
     */
    public static void holdSnack(ManasSkillInstance instance, LivingEntity living, int heldTicks, DecimalFormat roundDouble) {
        if (living.level().isClientSide()) return;
        IExistence existence = TensuraStorages.getExistenceFrom(living);
        double maxMagicule = EnergyHelper.getMaxMagicule(living);
        double magicule = existence.getMagicule();
        if (magicule < maxMagicule || heldTicks % 20 != 0) return;
        double restored = AreaMagiculeHelper.getMagiculeRegenerationRate(living) * living.getAttributeValue(TensuraAttributes.MAGICULE_REGENERATION_MULTIPLIER);
        if (magicule > maxMagicule) {
            restored += magicule - maxMagicule;
            existence.setMagicule(maxMagicule);
            existence.markDirty();
        }
        // A missing "storedMagicule" key reads as 0.0, so the first pulse starts the total from
        // zero.
        double newCharge = instance.getOrCreateTag().getDouble("storedMagicule") + Math.max(0, restored);
        instance.getOrCreateTag().putDouble("storedMagicule", newCharge);
        instance.markDirty();
        // One mastery point is granted per pulse that banks something, not per held tick.
        instance.addMasteryPoint(living);
        living.level().playSound(null, living.getX(), living.getY(), living.getZ(), SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.PLAYERS, 1, 1);
        if (living instanceof Player player) {
            // The true flag shows the running total on the action bar instead of in chat.
            player.displayClientMessage(Component.translatable("trnightmare.sentient_being.charge", roundDouble.format(newCharge)).setStyle(Style.EMPTY.withColor(ChatFormatting.AQUA)), true);
        }
    }

    @Override public boolean canBeToggled(ManasSkillInstance instance, LivingEntity entity) {
        return instance.getMastery() >= 0;
    }

    @Override
    public int nextMode(LivingEntity entity, ManasSkillInstance instance, int mode, boolean reverse) {
        // With 3 modes maxModes is 2, so going forward from 2 wraps to 0 and going back from 0
        // wraps to 2.
        int maxModes = this.getModes(instance) - 1;
        if (reverse) {
            return mode == 0 ? maxModes : mode - 1;
        } else {
            return mode == maxModes ? 0 : mode + 1;
        }
    }

    @Override public boolean canTick(ManasSkillInstance instance, LivingEntity entity) {
        return instance.getMastery() >= 0;
    }

    @Override
    public void onTick(ManasSkillInstance instance, LivingEntity living) {
        // The threshold is 85% of max, for example below 850 when max is 1000.
        // addOrUpdateTransientModifier replaces the modifier that has the same id, so reapplying
        // it every tick does not stack. At or above the threshold the modifier is removed only if
        // it is present. requireNonNull throws if the entity lacks the attribute.
        if (TensuraStorages.getExistenceFrom(living).getMagicule() < EnergyHelper.getMaxMagicule(living) * 0.85) {
            double multiplier = cfg().abundanceMultiplier - 1.0;
            Objects.requireNonNull(living.getAttribute(TensuraAttributes.MAGICULE_REGENERATION_MULTIPLIER))
                    .addOrUpdateTransientModifier(new AttributeModifier(SENTIENT_ABUNDANCE, multiplier, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
        } else if (living.getAttribute(TensuraAttributes.MAGICULE_REGENERATION_MULTIPLIER) != null
                && living.getAttribute(TensuraAttributes.MAGICULE_REGENERATION_MULTIPLIER).getModifier(SENTIENT_ABUNDANCE) != null) {
            living.getAttribute(TensuraAttributes.MAGICULE_REGENERATION_MULTIPLIER).removeModifier(SENTIENT_ABUNDANCE);
        }
    }

    /**
     * Searches a 15.0 radius for an owner who has this skill toggled. It falls back to the
     * subordinate itself, so callers get a non-null entity whenever they pass one in.
     */
    public static LivingEntity shareFamily(LivingEntity subordinate) {
        // Getting the nearby owner with this skill toggled
        LivingEntity owner = OwnershipCompatHelper.findNearbyOwnerWithToggle(
                subordinate, 15.0, owner2 -> SkillUtils.isSkillToggled(owner2, UniqueSkills.SENTIENT_BEING.get())
        );

        return owner != null ? owner : subordinate;
    }

    /**
     * Has the same value as the "sentient_being.family" case in getModeId.
     */
    public static final int
            FAMILY_MODE = 2;
    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {
        // Only server players open the service, and the return stops family mode from reaching the
        // mode 1 branch.
        if (mode == SentientBeingSkill.FAMILY_MODE) {
            if (entity instanceof ServerPlayer serverPlayer) {
                FamilyMagiculeService.open(serverPlayer);
            }
            return;
        }
        if (mode == 1) {
            // The target must be within range 5 and a subordinate of the user; otherwise nothing
            // happens.
            LivingEntity live2 = ObjectSelectionHelper.getTargetingEntity(entity, 5, false);
            if (live2 == null) return;
            if (!OwnershipCompatHelper.isSubordinate(entity, live2)) return;
            // Keeps only Skill entries that are neither resistance nor ultimate and are not
            // temporary. Unique skills pass only once this instance is mastered. The result is the
            // list of registry names.
            List<ResourceLocation> skills = SkillAPI.getSkillsFrom(live2).getLearnedSkills().stream()
                    .filter(pre -> pre.getSkill() instanceof Skill)
                    .filter(pre -> !((Skill) pre.getSkill()).getType().equals(Skill.SkillType.RESISTANCE))
                    .filter(pre -> !((Skill) pre.getSkill()).getType().equals(SkillType.ULTIMATE))
                    .filter(pre -> !((Skill)pre.getSkill()).getType().equals(SkillType.UNIQUE) || instance.isMastered(entity))
                    .filter(pre -> !pre.isTemporarySkill())
                    .map(pre -> pre.getSkill().getRegistryName()).toList();
            if (!(entity instanceof ServerPlayer serverPlayer)) return;
            // The server builds the menu directly, while the buffer carries the same four values
            // (skill id, mode, target UUID, skill list) in this order for the client side.
            MenuRegistry.openExtendedMenu(serverPlayer, new SimpleMenuProvider((i, inventory, player)
                            -> new SentientBeingMenu(i, instance.getSkill(), mode, live2.getUUID(), skills),
                    instance.getDisplayName()), buf -> {
                buf.writeResourceLocation(instance.getSkillId());
                buf.writeInt(mode);
                buf.writeUUID(live2.getUUID());
                buf.writeCollection(skills, FriendlyByteBuf::writeResourceLocation);
            });
            serverPlayer.playNotifySound(TensuraSoundEvents.SPATIAL_STORAGE.get(), SoundSource.PLAYERS, 0.75F, 1.0F);
        }
    }
}
