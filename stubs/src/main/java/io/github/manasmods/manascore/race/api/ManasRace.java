// Stand-in for ManasCore's ManasRace: a registered race and the attribute modifiers it grants.
package io.github.manasmods.manascore.race.api;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.core.Holder;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;

public class ManasRace {
    public enum Difficulty { EASY, INTERMEDIATE, HARD }

    private final Difficulty difficulty;
    private final Map<Holder<Attribute>, AttributeModifier> attributeModifiers = new LinkedHashMap<>();

    public ManasRace() { this(Difficulty.INTERMEDIATE); }
    public ManasRace(Difficulty difficulty) { this.difficulty = difficulty; }

    public Difficulty getDifficulty() { return difficulty; }

    /** A modifier an entity of this race carries while it has the race. */
    public void addAttributeModifier(Holder<Attribute> attribute, ResourceLocation id, double amount, AttributeModifier.Operation operation) {
        attributeModifiers.put(attribute, new AttributeModifier(id, amount, operation));
    }
    public Map<Holder<Attribute>, AttributeModifier> getAttributeModifiers() { return attributeModifiers; }

    public ManasRaceInstance createDefaultInstance() { return new ManasRaceInstance(this); }

    public ResourceLocation getRegistryName() { return RaceAPI.getRaceRegistry().getId(this); }

    public MutableComponent getName() {
        ResourceLocation id = getRegistryName();
        return id == null ? Component.literal(getClass().getSimpleName()) : Component.translatable(id.getNamespace() + ".race." + id.getPath().replace('/', '.'));
    }

    public java.util.List<ManasSkill> getIntrinsicSkills(ManasRaceInstance instance, LivingEntity entity) { return java.util.List.of(); }
    public java.util.List<ManasRace> getNextEvolutions(ManasRaceInstance instance, LivingEntity entity) { return java.util.List.of(); }
    public java.util.List<ManasRace> getPreviousEvolutions(ManasRaceInstance instance, LivingEntity entity) { return java.util.List.of(); }
    public ManasRace getDefaultEvolution(ManasRaceInstance instance, LivingEntity entity) { return null; }

    public void onRaceSet(ManasRaceInstance instance, LivingEntity entity) {}
    public void onRaceRemoved(ManasRaceInstance instance, LivingEntity entity) {}
    public boolean canTick(ManasRaceInstance instance, LivingEntity entity) { return false; }
    public void onTick(ManasRaceInstance instance, LivingEntity entity) {}
}
