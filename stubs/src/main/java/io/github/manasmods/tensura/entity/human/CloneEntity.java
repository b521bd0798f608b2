// Stand-in for Tensura's CloneEntity: a body double of its owner that copies stats, skills, effects and gear.
package io.github.manasmods.tensura.entity.human;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.entity.template.PlayerLikeEntity;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;
import java.util.EnumMap;
import java.util.Map;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.ResolvableProfile;
import net.minecraft.world.level.Level;
import org.jetbrains.annotations.Nullable;

public class CloneEntity extends PlayerLikeEntity {
    public enum CopySkill { NONE, INTRINSIC, ALL }

    private @Nullable ManasSkillInstance skill;
    private @Nullable ResolvableProfile profile;
    private int life = -1;
    private boolean isStatic, chunkLoader, illusion;
    private final Map<EquipmentSlot, ItemStack> fakeItems = new EnumMap<>(EquipmentSlot.class);

    public CloneEntity(EntityType<? extends CloneEntity> type, Level level) { super(type, level); }

    public @Nullable ManasSkillInstance getSkill() { return skill; }
    public void setSkill(@Nullable ManasSkillInstance skill) { this.skill = skill; }
    public @Nullable ResolvableProfile getProfile() { return profile; }
    public void setProfile(@Nullable ResolvableProfile profile) { this.profile = profile; }
    public int getLife() { return life; }
    public void setLife(int life) { this.life = life; }
    public boolean isStatic() { return isStatic; }
    public void setStatic(boolean isStatic) { this.isStatic = isStatic; }
    public void setChunkLoader(boolean chunkLoader) { this.chunkLoader = chunkLoader; }
    /** Chunk tickets need a server chunk map; the stand-in keeps only the flag. */
    public void loadChunkHandler() {}
    public boolean isIllusion() { return illusion; }
    public void setIllusion(boolean illusion) { this.illusion = illusion; }
    public void addFakeItem(EquipmentSlot slot, ItemStack stack) { fakeItems.put(slot, stack); setItemSlot(slot, stack); }

    public static void copyRotation(LivingEntity from, LivingEntity to) {
        to.setYRot(from.getYRot());
        to.setXRot(from.getXRot());
        to.setYHeadRot(from.getYHeadRot());
        to.yBodyRot = from.yBodyRot;
    }

    public static void copyEffects(LivingEntity from, LivingEntity to) {
        for (MobEffectInstance effect : from.getActiveEffects()) to.addEffect(new MobEffectInstance(effect));
    }

    /** Copies effects (and, per {@code copy}, energy) from one body to the other. */
    public static void copyStatusEffect(LivingEntity from, LivingEntity to, CopySkill copy, boolean clear) {
        if (clear) to.removeAllEffects();
        copyEffects(from, to);
        if (copy != CopySkill.NONE) {
            IExistence a = TensuraStorages.getExistenceFrom(from), b = TensuraStorages.getExistenceFrom(to);
            b.setMagicule(a.getMagicule());
            b.setAura(a.getAura());
            b.markDirty();
        }
    }

    public void copyInventory(Player player) {
        for (int i = 0; i < Math.min(inventory.getContainerSize(), player.getInventory().getContainerSize()); i++) inventory.setItem(i, player.getInventory().getItem(i).copy());
    }

    /** Gives the clone's inventory back to the player; {@code clear} empties the clone's. */
    public void copyInventoryOntoOwner(Player player, boolean clear) {
        for (int i = 0; i < Math.min(inventory.getContainerSize(), player.getInventory().getContainerSize()); i++) {
            player.getInventory().setItem(i, inventory.getItem(i).copy());
            if (clear) inventory.setItem(i, ItemStack.EMPTY);
        }
    }

    public void copyEquipments(LivingEntity from) {
        for (EquipmentSlot slot : EquipmentSlot.values()) setItemSlot(slot, from.getItemBySlot(slot).copy());
    }

    /** Gives the clone's gear back to the owner; {@code clear} empties the clone's slots. */
    public void copyEquipmentsOntoOwner(LivingEntity owner, boolean clear) {
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            if (fakeItems.containsKey(slot)) continue;
            owner.setItemSlot(slot, getItemBySlot(slot).copy());
            if (clear) setItemSlot(slot, ItemStack.EMPTY);
        }
    }

    /** Copies health, existence values and (per {@code copy}) skills from the source. */
    public void copyStatsAndSkills(LivingEntity source, CopySkill copy, boolean copyEnergy) {
        setHealth(Math.min(source.getHealth(), getMaxHealth()));
        if (copyEnergy) {
            IExistence from = TensuraStorages.getExistenceFrom(source), to = TensuraStorages.getExistenceFrom(this);
            to.setMagicule(from.getMagicule());
            to.setAura(from.getAura());
            to.setSpiritualHealth(from.getSpiritualHealth());
            to.markDirty();
        }
        if (copy == CopySkill.NONE) return;
        for (ManasSkillInstance instance : SkillAPI.getSkillsFrom(source).getLearnedSkills()) {
            if (copy == CopySkill.INTRINSIC && !(instance.getSkill() instanceof Skill s && s.getType() == Skill.SkillType.INTRINSIC)) continue;
            SkillAPI.getSkillsFrom(this).learnSkill(instance.copy());
        }
    }

    @Override public void tick() {
        super.tick();
        if (life > 0 && tickCount >= life && !level().isClientSide()) discard();
    }

    /** Removes the clone from the world. */
    public void remove() { discard(); }
}
