/*
 * Implements an ultimate skill whose behaviour depends on the selected mode index. A key press can
 * restore a backup and open a skill-creation menu built from config lists, grant a memory weapon,
 * or run material analysis or manifestation. Holding in Bodily Recreation charges MP once per
 * second and then attempts a race evolution. Each tick toggles two attribute modifiers and adds
 * mastery while an Astral-created temporary skill exists. Mode indices also serve as cooldown slot
 * indices, and the skill's own config section is read lazily and cached on first use.
 */
package com.github.ixrotro.trnightmare.ability.skill.ultimate;

import com.github.ixrotro.trnightmare.ability.evolution.EvolutionConditions;
import com.github.ixrotro.trnightmare.ability.evolution.UltimateEvolutionHelper;
import com.github.ixrotro.trnightmare.compat.TextAnimatorCompat;
import com.github.ixrotro.trnightmare.compat.tensura.SkillInstanceCompat;
import com.github.ixrotro.trnightmare.config.ability.skill.NightmareUltSkillConfig;
import com.github.ixrotro.trnightmare.feature.ego.api.EgoAPI;
import com.github.ixrotro.trnightmare.feature.materialcreation.MaterialCreationHelper;
import com.github.ixrotro.trnightmare.main.ultimates.AstralLightHelper;
import com.github.ixrotro.trnightmare.menu.AstralLightCreationMenu;
import com.github.ixrotro.trnightmare.registry.PersonalityRegistry;
import com.github.ixrotro.trnightmare.registry.UltimateSkills;
import com.github.ixrotro.trnightmare.world.TRNightmareGamerules;

import dev.architectury.registry.menu.MenuRegistry;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.race.api.RaceAPI;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.SkillUtils;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.ability.subclass.IAbilityCreator;
import io.github.manasmods.tensura.config.ability.skill.UniqueSkillConfig;
import io.github.manasmods.tensura.race.RaceHelper;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.registry.skill.UniqueSkills;
import io.github.manasmods.tensura.registry.sound.TensuraSoundEvents;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ability.IAbility;
import io.github.manasmods.tensura.storage.ep.IExistence;

import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.core.Holder;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.player.Player;

import org.jetbrains.annotations.Nullable;

/**
 * "Astral Light", evolved from Creator.
 *
 * <p>Modes:</p>
 * <ol>
 *   <li>Skill Creation — restore the Astral backup, then open the creation menu</li>
 *   <li>Tachyon Processing — attribute bonuses while active</li>
 *   <li>Bodily Recreation — hold to attempt a race evolution, then cooldown</li>
 *   <li>Material Creation — shift: instant analysis; otherwise open manifestation menu</li>
 *   <li>Memory Restoration — named Amnesiac personality required, grants the memory weapon</li>
 *   <li>Directive Imprint</li>
 * </ol>
 */
public class AstralLightSkill extends UltimateSkill implements IAbilityCreator {
    /**
     * Besides naming modes, these values are passed as cooldown slot indices to onCoolDown and
     * setCoolDown, so each mode keeps its own cooldown.
     */
    public static final int MODE_SKILL_CREATION = 0;
    public static final int MODE_TACHYON_PROCESSING = 1;
    public static final int MODE_BODILY_RECREATION = 2;
    public static final int MODE_MATERIAL_CREATION = 3;
    public static final int MODE_MEMORY_RESTORATION = 4;
    public static final int MODE_DIRECTIVE_IMPRINT = 5;

    /** Number of per-mode cooldown slots, see {@link #ensureModeSlots}. */
    private static final int MODE_SLOT_COUNT = 6;

    /**
     * Fixed modifier ids let addOrReplacePermanentModifier overwrite the previous tick's modifier
     * instead of stacking a new one, and let removeModifier find it again.
     */
    private static final ResourceLocation TACHYON_M = ResourceLocation.fromNamespaceAndPath("trnightmare",
            "astral_light_tachyon_mastery");
    private static final ResourceLocation TACHYON_L = ResourceLocation.fromNamespaceAndPath("trnightmare",
            "astral_light_tachyon_learning");

    private static final ResourceLocation ICON = ResourceLocation.fromNamespaceAndPath("trnightmare",
            "textures/ability/skill/ultimate/astral_light.png");

    /**
     * Not cached: every call asks ConfigRegistry for the Creator section, which supplies the
     * unique-skill list, creation cooldown, vanish timer and mastery multiplier.
     */
    private static UniqueSkillConfig.Creator creatorCfg() {
        return ConfigRegistry.getConfig(UniqueSkillConfig.class).Creator;
    }

    /**
     * Null until cfg() first runs; after that the cached section is returned without asking
     * ConfigRegistry again.
     */
    private NightmareUltSkillConfig.AstralLight cfg;

    private NightmareUltSkillConfig.AstralLight cfg() {
        if (this.cfg == null) {
            NightmareUltSkillConfig full = ConfigRegistry.getConfig(NightmareUltSkillConfig.class);
            this.cfg = full.AstralLight;
        }
        return this.cfg;
    }

    public AstralLightSkill() {
        super(Skill.SkillType.ULTIMATE);
    }

    /** Ensure 6 mode-cooldown slots exist. */
    public static void ensureModeSlots(ManasSkillInstance instance) {
        // Pads the instance's cooldown list to six entries so every mode index, up to 5, has a
        // slot.
        SkillInstanceCompat.ensureCooldownListSize(instance, MODE_SLOT_COUNT);
    }

    @Override
    public ResourceLocation getSkillIcon() {
        return ICON;
    }

    @Nullable
    @Override
    public MutableComponent getColoredName() {
        MutableComponent name = this.getName();
        // A null name propagates as a null coloured name; otherwise the animated form is used only
        // when the compat layer reports client support, else plain white.
        if (name == null) return null;
        if (TextAnimatorCompat.useOnClient()) {
            return TextAnimatorCompat.skillAnimatedDisplayName(name,
                    ResourceLocation.fromNamespaceAndPath("trnightmare", "astral_light"));
        }
        return name.withStyle(ChatFormatting.WHITE);
    }

    @Override
    public double getDefaultAcquiringMagiculeCost() { return cfg().mpAcquirement; }

    @Override
    public int getMaxMastery() {
        // Max mastery comes from the shared ultimate mastery section, not from this skill's own
        // config section.
        return ConfigRegistry.getConfig(NightmareUltSkillConfig.class).ultMasteryConfig.masterySinUlt;
    }

    @Override
    public int getAcquirementMastery(LivingEntity entity) { return -100; }

    @Override
    protected boolean canActivateInRaceLimit(ManasSkillInstance instance, int mode) {
        // Under a race limit only Skill Creation, Tachyon Processing and Memory Restoration may
        // activate; every other mode index is refused.
        return mode == MODE_SKILL_CREATION
                || mode == MODE_TACHYON_PROCESSING
                || mode == MODE_MEMORY_RESTORATION;
    }

    @Override
    public boolean canLearnSkill(ManasSkillInstance instance, LivingEntity entity) {
        // Learning requires the parent checks, the nightmare-ultimates game rule and the config's
        // evolution switch, all three.
        if (!super.canLearnSkill(instance, entity)) return false;
        if (!entity.level().getGameRules().getBoolean(TRNightmareGamerules.NIGHTMARE_ULTS)) return false;
        if (!cfg().enableUltimateEvolution) return false;
        if (instance.getMastery() < 0) return true;
        return true;
    }

    @Override
    public boolean checkAcquiringRequirement(Player entity, double newEP) {
        // Checks run cheapest-first and each failure returns false before the evolution helper is
        // called: automatic-evolution rule, not already learned, Creator held fully, ultimates
        // rule, config switch, then a non-null evolution condition.
        if (!entity.level().getGameRules().getBoolean(TRNightmareGamerules.AUTOMATIC_EVOLUTION)) return false;
        if (SkillAPI.getSkillsFrom(entity).getLearnedSkills().stream()
                .map(ManasSkillInstance::getSkill).toList().contains(this)) return false;
        if (!SkillUtils.hasSkillFully(entity, UniqueSkills.CREATOR.get())) return false;
        if (!entity.level().getGameRules().getBoolean(TRNightmareGamerules.NIGHTMARE_ULTS)) return false;
        if (!cfg().enableUltimateEvolution) return false;
        if (EvolutionConditions.CREATOR_TO_ASTRAL_LIGHT == null) return false;
        // The helper's boolean is returned unchanged, so the evolution attempt itself happens
        // inside this requirement check.
        return UltimateEvolutionHelper.tryEvolveFromUnique(entity, UltimateSkills.ASTRAL_LIGHT.get(),
                EvolutionConditions.CREATOR_TO_ASTRAL_LIGHT,
                Component.translatable("trnightmare.evolution.astral_light",
                        Component.translatable("trnightmare.skill.astral_light.animated")),
                UniqueSkills.CREATOR.get());
    }

    @Override
    public int getModes(ManasSkillInstance instance) {
        // The tag flag widens the cycle from indices 0–3 to 0–4; Directive Imprint's index 5 lies
        // outside both counts.
        return instance.getOrCreateTag().getBoolean("AstralMemoryModeUnlocked")
                ? 5
                : 4;
    }

    @Override
    public int nextMode(LivingEntity entity, ManasSkillInstance instance, int mode, boolean reverse) {
        // Wraps at both ends: with four modes max is 3, so forward from 3 gives 0 and reverse from
        // 0 gives 3.
        int modes = getModes(instance);
        int max = modes - 1;
        if (reverse) {
            return mode == 0 ? max : mode - 1;
        }
        return mode == max ? 0 : mode + 1;
    }

    @Override
    public String getModeId(ManasSkillInstance instance, int mode) {
        return switch (mode) {
            case MODE_SKILL_CREATION -> "astral_light.skill_creation";
            case MODE_TACHYON_PROCESSING -> "astral_light.tachyon";
            case MODE_BODILY_RECREATION -> "astral_light.bodily_recreation";
            case MODE_MATERIAL_CREATION -> "astral_light.material_creation";
            case MODE_MEMORY_RESTORATION -> "astral_light.memory_restoration";
            case MODE_DIRECTIVE_IMPRINT -> "astral_light.directive_imprint";
            // Indices with no case here fall back to the parent's mode id.
            default -> super.getModeId(instance, mode);
        };
    }

    @Override
    public Component getModeName(ManasSkillInstance instance, int mode) {
        // The translation key is the mode id prefixed, e.g.
        // "trnightmare.skill.mode.astral_light.tachyon".
        return Component.translatable("trnightmare.skill.mode." + this.getModeId(instance, mode));
    }

    // -------------------------------------------------------------------- //
    //  Tick / modes
    // -------------------------------------------------------------------- //

    @Override
    public boolean canTick(ManasSkillInstance instance, LivingEntity entity) {
        return instance.getMastery() >= 0;
    }

    @Override
    public void onTick(ManasSkillInstance instance, LivingEntity entity) {
        // Tachyon modifiers are refreshed before creation mastery is added on the same tick.
        updateTachyon(instance, entity);
        tickCreationMastery(instance, entity);
    }

    private void updateTachyon(ManasSkillInstance instance, LivingEntity entity) {
        IAbility ability = TensuraStorages.getAbilityFrom(entity);
        // Tachyon bonuses follow whether the mode sits in the active preset, not the currently
        // selected mode.
        boolean on = ability.isAbilityInActivePreset(instance.getSkill(), MODE_TACHYON_PROCESSING);
        Holder<Attribute> learningH = TensuraAttributes.ABILITY_LEARNING_GAIN;
        Holder<Attribute> masteryH = TensuraAttributes.ABILITY_MASTERY_GAIN;
        AttributeInstance learning = entity.getAttribute(learningH);
        AttributeInstance mastery = entity.getAttribute(masteryH);
        // Re-applied every tick with current config values, so a changed bonus takes effect on the
        // next tick; either attribute may be absent on the entity and is then skipped.
        if (on) {
            double l = cfg().tachyonLearningBonus;
            double m = cfg().tachyonMasteryBonus;
            if (learning != null) {
                learning.addOrReplacePermanentModifier(
                        new AttributeModifier(TACHYON_L, l, AttributeModifier.Operation.ADD_VALUE));
            }
            if (mastery != null) {
                mastery.addOrReplacePermanentModifier(
                        new AttributeModifier(TACHYON_M, m, AttributeModifier.Operation.ADD_VALUE));
            }
        } else {
            if (learning != null) learning.removeModifier(TACHYON_L);
            if (mastery != null) mastery.removeModifier(TACHYON_M);
        }
    }

    @Override
    public void onForgetSkill(ManasSkillInstance instance, LivingEntity entity) {
        // Once the skill is forgotten, ticks no longer clear the modifiers, so they are removed
        // here directly.
        super.onForgetSkill(instance, entity);
        Holder<Attribute> learningH = TensuraAttributes.ABILITY_LEARNING_GAIN;
        Holder<Attribute> masteryH = TensuraAttributes.ABILITY_MASTERY_GAIN;
        AttributeInstance learning = entity.getAttribute(learningH);
        AttributeInstance mastery = entity.getAttribute(masteryH);
        if (learning != null) learning.removeModifier(TACHYON_L);
        if (mastery != null) mastery.removeModifier(TACHYON_M);
        // Server players have the current imprint reverted when the helper finds an Astral
        // instance; otherwise, and for every non-player, directive egos are cleared.
        if (entity instanceof ServerPlayer sp) {
            ManasSkillInstance astral = AstralLightHelper.astralInstance(entity);
            if (astral != null) {
                AstralLightHelper.revertCurrentImprint(sp, astral);
            } else {
                AstralLightHelper.clearDirectiveEgos(entity);
            }
        } else {
            AstralLightHelper.clearDirectiveEgos(entity);
        }
    }

    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {
        // All press handling is server-side; client-side calls return immediately.
        if (!(entity instanceof ServerPlayer player)) return;
        if (mode == MODE_SKILL_CREATION) {
            // The backup is restored before the list is built, and an empty list yields an
            // action-bar message instead of a menu.
            AstralLightHelper.restoreFromAstralBackup(player, instance);
            List<ResourceLocation> list = buildCreationIdList(player, instance);
            if (list.isEmpty()) {
                player.displayClientMessage(
                        Component.translatable("trnightmare.astral_light.skill_creation.empty"), true);
                return;
            }
            openSkillCreationMenu(instance, player, MODE_SKILL_CREATION, list);
        } else if (mode == MODE_MEMORY_RESTORATION) {
            // Requires an Amnesiac personality that has a name.
            if (EgoAPI.getFrom(entity).getEgos().stream()
                    .anyMatch(ego -> ego.getEgo() == PersonalityRegistry.AMNESIAC.get() && ego.hasName())) {
                // Mastery is awarded only when the helper reports the weapon was granted; this
                // mode sets no cooldown.
                if (AkashicRecordsHelper.grantMemoryWeapon(player)) {
                    instance.addMasteryPoint(player);
                }
            }
        } else if (mode == MODE_MATERIAL_CREATION) {
            // Shift: instant analysis. Otherwise: open manifestation menu.
            if (player.isShiftKeyDown()) {
                // Analysis honours its own cooldown slot, and the cooldown starts only when
                // analysis succeeds.
                if (instance.onCoolDown(MODE_MATERIAL_CREATION)) return;
                if (MaterialCreationHelper.analyzeInstantly(
                        player, instance, MaterialCreationHelper.Source.ASTRAL_LIGHT)) {
                    // Ticks become whole seconds by integer division, e.g. 100 ticks gives 5 and
                    // 30 ticks gives 1; max keeps a negative setting at 0.
                    instance.setCoolDown(Math.max(0, MaterialCreationHelper.settings().analysisCooldownTicks / 20),
                            MODE_MATERIAL_CREATION);
                    instance.markDirty();
                }
            } else {
                // Opening the manifestation menu checks no cooldown.
                MaterialCreationHelper.openManifestation(player, MaterialCreationHelper.Source.ASTRAL_LIGHT);
            }
        }
    }

    public void openSkillCreationMenu(ManasSkillInstance instance, ServerPlayer player, int mode,
                                      List<ResourceLocation> list) {
        ResourceLocation currentCreated = null;
        // A malformed stored id makes tryParse return null, so the menu then gets no current
        // creation.
        if (instance.getOrCreateTag().contains("CreatedSkill")) {
            currentCreated = ResourceLocation.tryParse(instance.getOrCreateTag().getString("CreatedSkill"));
        }
        // Copied into a final local so both lambdas can capture it.
        final ResourceLocation currentCreatedId = currentCreated;
        // The server menu is built directly from these values, while the client receives them
        // through the buffer: skill id, mode, id list, a presence flag, then the optional id. The
        // reader must consume them in that order.
        MenuRegistry.openExtendedMenu(player,
                new SimpleMenuProvider((id, inv, p) -> new AstralLightCreationMenu(id, instance.getSkill(), mode, list, currentCreatedId),
                        Component.translatable("trnightmare.skill.astral_light.creation_title")),
                (FriendlyByteBuf buf) -> {
                    buf.writeResourceLocation(SkillAPI.getSkillRegistry().getId(instance.getSkill()));
                    buf.writeInt(mode);
                    buf.writeCollection(list, FriendlyByteBuf::writeResourceLocation);
                    buf.writeBoolean(currentCreatedId != null);
                    if (currentCreatedId != null) buf.writeResourceLocation(currentCreatedId);
                });
        player.playNotifySound(TensuraSoundEvents.SPATIAL_STORAGE.get(), net.minecraft.sounds.SoundSource.PLAYERS, 0.75F, 1.0F);
    }

    /** Unique (and optional ultimate) list per config; ultimates only once mastered. */
    private List<ResourceLocation> buildCreationIdList(ServerPlayer player, ManasSkillInstance instance) {
        // A LinkedHashSet merges the Creator list, the extra uniques and, once mastered, the
        // configured ultimates, keeping the first occurrence of duplicates; ResourceLocation.parse
        // throws on a malformed config string.
        Set<ResourceLocation> ids = new LinkedHashSet<>();
        for (String s : creatorCfg().uniqueSkills) ids.add(ResourceLocation.parse(s));
        for (String s : cfg().astralExtraUniqueSkills) ids.add(ResourceLocation.parse(s));
        if (instance.isMastered(player)) {
            for (String s : cfg().astralMasteredCreationUltimates) ids.add(ResourceLocation.parse(s));
        }
        // Sorting compares only the path, so ids from different namespaces with equal paths keep
        // their insertion order, since sorted is stable on this ordered stream.
        Set<ResourceLocation> masteredUlts = astralMasteredUltimateIdSet();
        return ids.stream()
                .filter(id -> canCreateIncoming(id, player, instance, masteredUlts))
                .sorted(Comparator.comparing(ResourceLocation::getPath))
                .toList();
    }

    /**
     * Rebuilt from the config on each call; canCreateIncoming uses it to allow only ultimates
     * listed for mastered creation.
     */
    private Set<ResourceLocation> astralMasteredUltimateIdSet() {
        Set<ResourceLocation> out = new LinkedHashSet<>();
        for (String s : cfg().astralMasteredCreationUltimates) out.add(ResourceLocation.parse(s));
        return out;
    }

    private boolean canCreateIncoming(ResourceLocation location, ServerPlayer serverPlayer,
                                      ManasSkillInstance instance, Set<ResourceLocation> masteredUlts) {
        ManasSkill skill = SkillAPI.getSkillRegistry().get(location);
        // Ids missing from the registry, or naming a non-Tensura skill, are rejected.
        if (skill == null || !(skill instanceof Skill ts)) return false;
        if (ts.getType() == Skill.SkillType.ULTIMATE) {
            // An ultimate needs both a mastered instance and a place in the mastered-ultimate
            // list.
            if (!instance.isMastered(serverPlayer) || !masteredUlts.contains(location)) return false;
        }
        // A skill the player already owns can only be created again if that copy is temporary.
        Optional<ManasSkillInstance> optional = SkillAPI.getSkillsFrom(serverPlayer).getSkill(skill);
        if (optional.isPresent()) {
            ManasSkillInstance existing = optional.get();
            if (!existing.isTemporarySkill()) return false;
            // Once mastered, any temporary copy may be re-created; before that,
            // only the skill this instance last created.
            if (instance.isMastered(serverPlayer)) return true;
            // getTag is used here, unlike the menu code, so a missing tag is handled by the null
            // check instead of creating one.
            CompoundTag tag = instance.getTag();
            if (tag != null && tag.contains("CreatedSkill")) {
                ResourceLocation created = ResourceLocation.parse(tag.getString("CreatedSkill"));
                return created.equals(location);
            }
            return false;
        }
        // Skills the player does not own yet always pass.
        return true;
    }

    /**
     * Both values come straight from the Creator config; the instance and player arguments are
     * ignored.
     */
    public int getCreationCooldown(ManasSkillInstance instance, Player player) { return creatorCfg().creationCooldown; }

    public int getCreatedSkillTimer(ManasSkillInstance instance, Player player) { return creatorCfg().creationVanishTimer; }

    /**
     * Intentionally empty: creating adds no mastery here, which comes from tickCreationMastery
     * instead.
     */
    public void onGainingCreatingMastery(ManasSkillInstance instance, Player player) {
    }

    /**
     * While an Astral-created temporary skill exists, gains mastery scaled by
     * the Creator config's mastery gain multiplier.
     */
    private void tickCreationMastery(ManasSkillInstance instance, LivingEntity entity) {
        if (!(entity instanceof ServerPlayer player)) return;
        // Scans all learned skills every tick, so mastery accrues for as long as any temporary
        // Astral-created skill remains.
        boolean hasCreatedTempSkill = SkillAPI.getSkillsFrom(player).getLearnedSkills().stream()
                .anyMatch(skill -> skill.isTemporarySkill() && AstralLightHelper.isAstralCreated(skill));
        if (!hasCreatedTempSkill) return;
        // The gain is the Skill Creation mode's default increment times the Creator multiplier,
        // e.g. an increment of 1 with a multiplier of 0.5 adds 0.5 per tick.
        addMasteryPoint(instance, player,
                getDefaultMasteryIncrement(instance, player, MODE_SKILL_CREATION) * creatorCfg().masteryGainMultiplier);
    }

    public void onCreateAbility(ManasSkillInstance creator, Player player, ManasSkillInstance created) {
        // Restore any saved snapshot onto the created skill, then record the creation.
        AstralLightHelper.restoreSkillSnapshot(creator, created);
        // Recording and syncing the backup require a server player; the snapshot restore above
        // runs for any player.
        if (player instanceof ServerPlayer sp) {
            AstralLightHelper.recordCreatedSkill(creator, created.getSkillId());
            AstralLightHelper.syncCreatedBackup(sp, creator);
        }
        // Mastered Astral Light: a created Anti Skill starts at max mastery.
        if (!creator.isMastered(player)) return;
        if (!created.getSkill().equals(UniqueSkills.ANTI_SKILL.get())) return;
        // Adds points equal to the created skill's maximum, which puts an instance starting at
        // zero or more at its maximum.
        UniqueSkills.ANTI_SKILL.get().addMasteryPoint(created, player, created.getMaxMastery());
    }

    public boolean allowToCreateDuplicateAbility(ManasSkillInstance creator, Player player, ManasSkill created) {
        // Duplicate creation is allowed exactly when this instance is mastered.
        return creator.isMastered(player);
    }

    /**
     * Bodily Recreation: holding for the configured number of seconds attempts
     * a race evolution (see {@link RaceHelper#evolveRace}), then starts the
     * configured cooldown. MP is charged once per whole second held.
     */
    @Override
    public boolean onHeld(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int mode) {
        // Other modes and non-players keep the hold alive without effect.
        if (mode != MODE_BODILY_RECREATION || !(entity instanceof Player player)) {
            return true;
        }
        // During cooldown the hold continues but nothing is charged or attempted.
        if (instance.onCoolDown(MODE_BODILY_RECREATION)) return true;
        // heldTicks is the cumulative hold time. Charge the MP cost once per
        // whole second so `bodilyMpPerTickSecond` means MP per second held.
        if (heldTicks % 20 != 0) return true;
        IExistence ex = TensuraStorages.getExistenceFrom(entity);
        double cost = cfg().bodilyMpPerTickSecond;
        // Too little MP ends the hold without setting a cooldown.
        if (ex.getMagicule() < cost) return false;
        ex.setMagicule(ex.getMagicule() - cost);
        ex.markDirty();
        // With bodilyHoldSeconds at 5, MP is charged at ticks 20, 40, 60, 80 and 100, and the
        // attempt happens at 100, after that second's cost is paid.
        int seconds = heldTicks / 20;
        if (seconds >= cfg().bodilyHoldSeconds) {
            // The cooldown list is padded before its slot is written.
            ensureModeSlots(instance);
            // Cooldown is spent regardless of outcome.
            instance.setCoolDown(cfg().bodilyCooldownSeconds, MODE_BODILY_RECREATION);
            if (player instanceof ServerPlayer sp) {
                boolean evolved = false;
                try {
                    // Evolution is tried only when the player has a race; any exception counts as
                    // no evolution, and a message is sent either way.
                    if (RaceAPI.getRaceFrom(sp).getRace().isPresent()) {
                        evolved = RaceHelper.evolveRace(sp, true);
                    }
                } catch (Exception ignored) {
                    evolved = false;
                }
                if (evolved) {
                    sp.sendSystemMessage(Component.translatable("trnightmare.astral_light.bodily_recreation.done"));
                } else {
                    sp.sendSystemMessage(Component.translatable("trnightmare.astral_light.bodily_recreation.no_evo"));
                }
            }
            // Returning false ends the hold once the threshold has been reached.
            return false;
        }
        return true;
    }

    @Override
    public NightmareUltSkillConfig.Default DefaultConfig() {
        // Reads the section from the registry on each call rather than using the cached cfg field.
        return ConfigRegistry.getConfig(NightmareUltSkillConfig.class).AstralLight;
    }
}
