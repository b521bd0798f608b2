/*
 * Extends the law manipulation skill so that, while toggled on, it strips a configurable list of
 * mob effects every server tick and reports that same list as effects the entity is immune to. The
 * list is read through cfg() on each use, and each entry is trimmed, parsed and looked up in the
 * effect registry before use. Both acquisition checks return false. Mode names are built from the
 * last dotted segment of the inherited mode id.
 */
package com.github.ixrotro.trnightmare.main.extras;

import com.github.ixrotro.trnightmare.config.ability.skill.NightmareExtraSkillConfig;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.skill.extra.LawManipulationSkill;
import io.github.manasmods.tensura.data.TensuraTags;
import io.github.manasmods.tensura.effect.template.TensuraMobEffect;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.Predicate;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

import org.jetbrains.annotations.NotNull;

public class LawDominationSkill extends LawManipulationSkill {

  /**
   * Default settings used when the registry has no config or the config has no LawDomination
   * section, so cfg() never returns null.
   */
  private static final NightmareExtraSkillConfig.LawDomination FALLBACK = new NightmareExtraSkillConfig.LawDomination();

  /**
   * Looked up on every call and never cached, so the tick, the immunity query and the mode name
   * all see the current config.
   */
  private static NightmareExtraSkillConfig.LawDomination cfg() {
    NightmareExtraSkillConfig root = ConfigRegistry.getConfig(NightmareExtraSkillConfig.class);
    return root != null && root.LawDomination != null ? root.LawDomination : FALLBACK;
  }

  /**
   * Neither this check nor canLearnSkill ever passes, so the skill cannot be gained through EP or
   * through the learning check.
   */
  public boolean checkAcquiringRequirement(Player entity, double newEP) {
    return false;
  }

  public boolean canLearnSkill(ManasSkillInstance instance, LivingEntity entity) {
    return false;
  }

  public void onTick(ManasSkillInstance instance, LivingEntity entity) {
    // Runs only on the server and only while toggled on. The configured effects are removed first,
    // then any effect that matches the cleansing predicate.
    if (!entity.level().isClientSide() && instance.isToggled()) {
      cleanseConfiguredEffects(entity);
      TensuraMobEffect.removePredicateEffect(entity, getCleansingEffect());
    }
  }

  @NotNull
  public List<Holder<MobEffect>> getImmuneEffects(ManasSkillInstance instance, LivingEntity entity) {
    // When toggled off, no immunities are reported. Otherwise the list keeps the config order,
    // with duplicates and unknown ids already dropped.
    if (!instance.isToggled()) return List.of();
    return new ArrayList<>(resolveConfiguredEffectHolders());
  }

  public static Predicate<Holder<MobEffect>> getCleansingEffect() {
    // Matches the magic interference effect itself, or any effect carrying the law manipulation
    // tag.
    return effect -> effect.equals(TensuraMobEffects.getReference(TensuraMobEffects.MAGIC_INTERFERENCE))
        || effect.is(TensuraTags.MobEffects.AFFECTED_BY_LAW_MANIPULATION);
  }

  @Override
  public Component getModeName(ManasSkillInstance instance, int mode) {
    String modeId = super.getModeId(instance, mode);
    if (modeId == null || modeId.isBlank()) {
      return super.getModeName(instance, mode);
    }

    // Example: "a.b.law_break" gives the token "law_break", which becomes "Law Break". If the id
    // ends in '.', the whole id is used as the token.
    int idx = modeId.lastIndexOf('.');
    String token = idx >= 0 && idx + 1 < modeId.length() ? modeId.substring(idx + 1) : modeId;
    return Component.literal(humanizeModeToken(token));
  }

  private static Set<Holder<MobEffect>> resolveConfiguredEffectHolders() {
    // A LinkedHashSet keeps the first-seen order and collapses repeated ids. Ids that fail to
    // parse or are not registered are skipped without notice.
    Set<Holder<MobEffect>> holders = new LinkedHashSet<>();
    for (String raw : cfg().immuneEffectIds) {
      ResourceLocation id = parseEffectId(raw);
      if (id == null) continue;
      BuiltInRegistries.MOB_EFFECT.getHolder(id).ifPresent(holders::add);
    }
    return holders;
  }

  private static void cleanseConfiguredEffects(LivingEntity entity) {
    for (Holder<MobEffect> effect : resolveConfiguredEffectHolders()) {
      entity.removeEffect(effect);
    }
  }

  private static ResourceLocation parseEffectId(String raw) {
    // Null or blank entries yield null. tryParse also yields null for malformed ids, so the caller
    // skips both cases.
    if (raw == null || raw.isBlank()) return null;
    String normalized = raw.trim();
    if ("tensura:infinite_inprisonment".equals(normalized)) {
      // Accept the misspelled id as an alias of the correct one.
      normalized = "tensura:infinite_imprisonment";
    }
    return ResourceLocation.tryParse(normalized);
  }

  private static String humanizeModeToken(String token) {
    // Hyphens count as underscores, and runs of underscores split the words. Example: "DEEP--scan"
    // becomes "DEEP__scan", splits into "DEEP" and "scan", and comes out as "Deep Scan".
    String normalized = token.replace('-', '_').trim();
    if (normalized.isEmpty()) return "Mode";
    String[] parts = normalized.split("_+");
    StringBuilder out = new StringBuilder();
    for (String part : parts) {
      // A leading underscore produces an empty first part, which is skipped here so that no stray
      // space is added.
      if (part.isBlank()) continue;
      if (!out.isEmpty()) out.append(' ');
      String lower = part.toLowerCase(Locale.ROOT);
      out.append(Character.toUpperCase(lower.charAt(0))).append(lower.substring(1));
    }
    // Input made only of separators leaves the builder empty, so the result falls back to "Mode".
    return out.isEmpty() ? "Mode" : out.toString();
  }
}
