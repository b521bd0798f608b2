package com.github.ixrotro.trnightmare.feature.ego.api;

import com.github.ixrotro.trnightmare.ability.skill.unique.WitchsGluttonyHelper;
import com.github.ixrotro.trnightmare.feature.ego.Ego;
import com.github.ixrotro.trnightmare.registry.PersonalityRegistry;
import com.github.ixrotro.trnightmare.registry.UltimateSkills;

import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.skill.Skill;

import java.io.IOException;
import java.util.Objects;
import java.util.UUID;
import java.util.regex.Pattern;

import lombok.Generated;

import net.minecraft.core.Holder;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.TagKey;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.ApiStatus;
import org.jetbrains.annotations.Nullable;

public class EgoInstance {
    protected final Holder<Ego> egoHolder;
    private int socialPoints = 0;
    private int animosity = 0;
    private int admiration = 0;
    private int maxSocial = 0;
    private UUID owner = null;
    private String label = null;
    private ResourceLocation skill = null;
    private boolean dirty = false;
    private IEgos dataHolder = null;
    @Nullable
    private CompoundTag tag = null;

    public static final String MANAS_SKILL_NAME_TAG = "trnightmare_manas_skill_name";
    public static final String MANAS_NO_PLUNDER_TAG = "no_plundering";
    private static final String TALK_COOLDOWN_UNTIL_TAG = "egoTalkCooldownUntil";
    private static final String TALK_BYPASS_TAG = "egoTalkBypass";
    public static final String POINT_GAIN_COOLDOWN_TAG = "egoPointGainCooldown";
    public static final String ANIMOSITY_GAIN_COOLDOWN_TAG = "egoAnimosityGainCooldown";
    public static final int POINT_GAIN_COOLDOWN_TICKS = 20 * 60 * 3;
    private static final Pattern FORMATTING_CODE_PATTERN = Pattern.compile("(?i)§[0-9A-FK-OR]");
    private static final Pattern CONTROL_CHARACTER_PATTERN = Pattern.compile("[\\p{Cntrl}]");

    public EgoInstance(Ego ego, @Nullable ManasSkill instance, @Nullable UUID owner) {
        this.egoHolder = EgoAPI.getEgoRegistry().wrapAsHolder(ego);
        this.maxSocial = Math.max(this.getEgo().DefaultConfig().finalThreshold(), 500);
        if (instance != null) {
            this.skill = instance.getRegistryName();
            if (instance instanceof Skill tensuraSkill) if (tensuraSkill.getType() == Skill.SkillType.ULTIMATE) this.maxSocial = Math.max(this.getEgo().DefaultConfig().finalThreshold(), 500);
        }
        this.owner = owner;
    }

    public double getNameCost() {
        if (this.getSkill() == null) return 1000000;
        if (((Skill) this.getSkill()).getDefaultAcquiringMagiculeCost() > 1000000) return ((Skill) this.getSkill()).getDefaultAcquiringMagiculeCost();
        return 1000000;
    }

    @Nullable
    public ManasSkillInstance getSkillInstance(LivingEntity entity) {
        if (this.skill != null) {
            if (SkillAPI.getSkillsFrom(entity).getSkill(this.skill).isPresent()) return SkillAPI.getSkillsFrom(entity).getSkill(this.skill).get();
            else if (this.skill.equals(UltimateSkills.LUCIFER.getId())) {
                ManasSkillInstance nodens = SkillAPI.getSkillsFrom(entity).getSkill(UltimateSkills.NODENS.get()).orElse(null);
                if (nodens != null) {
                    this.setSkill(nodens);
                    this.markDirty();
                    return nodens;
                }
            }
        }

        if (this.skill == null && this.getEgo() == PersonalityRegistry.PRIDE.get()) {
            ManasSkillInstance nodens = SkillAPI.getSkillsFrom(entity).getSkill(UltimateSkills.NODENS.get()).orElse(null);
            if (nodens != null) {
                this.setSkill(nodens);
                this.markDirty();
                return nodens;
            }
        }
        return null;
    }

    @Nullable
    public ManasSkill getSkill(){
        if (SkillAPI.getSkillRegistry().get(skill) != null) return SkillAPI.getSkillRegistry().get(skill);
        else return null;
    }

    public void setSkill(@Nullable ManasSkillInstance instance) {
        if (instance != null) {
            this.skill = instance.getSkill().getRegistryName();;
            if (instance.getSkill() instanceof Skill tensuraSkill) if (tensuraSkill.getType() == Skill.SkillType.ULTIMATE) this.maxSocial = Math.max(this.getEgo().DefaultConfig().finalThreshold(), 500);
        } else {
            skill = null;
        }
    }

    public void setSkill(@Nullable ManasSkill instance) {
        if (instance != null) {
            this.skill = instance.getRegistryName();;
            if (instance instanceof Skill tensuraSkill) if (tensuraSkill.getType() == Skill.SkillType.ULTIMATE) this.maxSocial = Math.max(this.getEgo().DefaultConfig().finalThreshold(), 500);
        } else {
            skill = null;
        }
    }

    public Ego getEgo() {
        return this.egoHolder.value();
    }

    public ResourceLocation getId() {
        return Objects.requireNonNull(this.egoHolder.getKey()).location();
    }

    public UUID getOwner() {
        return this.owner;
    }

    public EgoInstance copy() {
        EgoInstance clone = new EgoInstance(this.getEgo(), this.getSkill(), this.getOwner());
        clone.socialPoints = this.socialPoints;
        clone.animosity = this.animosity;
        clone.admiration = this.admiration;
        clone.label = this.label;
        clone.dirty = this.dirty;
        clone.owner = this.owner;
        clone.skill = this.skill;
        clone.maxSocial = this.maxSocial;
        if (this.tag != null) clone.tag = this.tag.copy();
        return clone;
    }

    public final CompoundTag toNBT() {
        CompoundTag nbt = new CompoundTag();
        nbt.putString("ego", this.getId().toString());
        this.serialize(nbt);
        return nbt;
    }

    public CompoundTag serialize(CompoundTag nbt) {
        nbt.putInt("socialPoints", socialPoints);
        nbt.putInt("animosity", animosity);
        nbt.putInt("admiration", admiration);
        nbt.putString("label", sanitizeLabel(label));
        if (owner != null) nbt.putUUID("owner", owner);
        else nbt.remove("owner");
        if (skill != null) nbt.putString("skill", skill.toString());
        else nbt.putString("skill", "none");
        if (this.tag != null) nbt.put("tag", this.tag.copy());
        else nbt.remove("tag");
        nbt.putInt("maxSocial", maxSocial);
        return nbt;
    }

    public void deserialize(CompoundTag tag) {
        this.socialPoints = tag.getInt("socialPoints");
        this.label = sanitizeLabel(tag.contains("label", Tag.TAG_STRING) ? tag.getString("label") : "");
        this.admiration = tag.getInt("admiration");
        this.animosity = tag.getInt("animosity");
        this.owner = null;

        if (tag.contains("owner")) {
            try {
                UUID uuid = tag.getUUID("owner");
                this.owner = uuid;
            } catch (Exception e) {
                this.owner = null;
            }
        }

        this.maxSocial = tag.getInt("maxSocial");

        this.skill = null;
        if (tag.contains("skill", Tag.TAG_STRING)) {
            String skillValue = tag.getString("skill");
            if (skillValue != null && !skillValue.isBlank() && !"none".equals(skillValue)) {
                try {
                    ResourceLocation rl = ResourceLocation.parse(skillValue);
                    this.skill = rl;
                } catch (Exception e) {
                    this.skill = null;
                }
            }
        }

        this.tag = null;
        if (tag.contains("tag", Tag.TAG_COMPOUND)) {
            this.tag = tag.getCompound("tag").copy();
        }
    }

    public static EgoInstance fromNBT(CompoundTag tag) throws NullPointerException {
        ResourceLocation id = ResourceLocation.tryParse(tag.getString("ego"));
        Ego ego = EgoAPI.getEgoRegistry().get(id);
        if (ego != null) {
            EgoInstance instance = ego.createDefaultInstance();
            instance.deserialize(tag);
            return instance;
        } else {
            throw new IllegalArgumentException("Ego not located in Registry: " + id);
        }
    }

    public void markDirty() {
        this.dirty = true;
    }

    @ApiStatus.Internal
    public void resetDirty() {
        this.dirty = false;
    }

    public boolean equals(Object object) {
        if (this == object) {
            return true;
        } else if (object != null && this.getClass() == object.getClass()) {
            EgoInstance instance = (EgoInstance)object;
            if (this.egoHolder.unwrapKey().isPresent() && instance.egoHolder.unwrapKey().isPresent()) {
                return this.getId().equals(instance.getId()) && this.egoHolder.unwrapKey().get().equals(instance.egoHolder.unwrapKey().get());
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    @Nullable
    public String getName() {
        if (this.getTag() != null) return this.getTag().getString("name");
        return null;
    }

    public boolean hasName() {
        if (this.getTag() != null) return this.getTag().getBoolean("isNamed");
        return false;
    }

    public void setName(String name) {
        String resolvedName = name == null ? "" : name;
        String previousName = this.getOrCreateTag().getString("name");
        boolean wasNamed = this.getOrCreateTag().getBoolean("isNamed");
        String previousLabel = this.label;
        this.getOrCreateTag().putString("name", resolvedName);
        this.getOrCreateTag().putBoolean("isNamed", true);
        this.setLabel(resolvedName);
        if (!wasNamed || !Objects.equals(previousName, resolvedName) || !Objects.equals(previousLabel, this.label)) {
            this.markDirty();
        }
    }

    @Nullable
    public CompoundTag getTag() {
        return this.tag;
    }

    public CompoundTag getOrCreateTag() {
        if (this.tag == null) {
            this.setTag(new CompoundTag());
            this.markDirty();
        }

        return this.tag;
    }

    public void setTag(@Nullable CompoundTag tag) {
        this.tag = tag;
        this.markDirty();
    }

    private static boolean silenced(LivingEntity host) {
        return WitchsGluttonyHelper.isForgotten(host);
    }

    public void onTick(LivingEntity host) {
        if (silenced(host)) return;
        this.getEgo().onTick(this, this.getSkillInstance(host), host);
    }
    public void onLearnSkill(LivingEntity host, ManasSkillInstance skillInstance) {
        if (silenced(host)) return;
        this.getEgo().onLearnSkill(this, skillInstance, host);
        this.getEgo().speak(false, this, host, 12);
    }
    public void onLoseSkill(LivingEntity host, ManasSkillInstance skillInstance) {
        if (silenced(host)) return;
        this.getEgo().onLoseSkill(this, skillInstance.getSkill(), host);
        this.getEgo().speak(false, this, host, 13);
    }
    public boolean onKill(LivingEntity host, LivingEntity killed, DamageSource cause) {
        if (silenced(host)) return true;
        boolean out = this.getEgo().onKill(this, this.getSkillInstance(host), cause, killed, host);
        this.getEgo().speak(!out, this, host, 10);
        return out;
    }
    public boolean onDamageEntity(LivingEntity host, LivingEntity damaging, DamageSource cause, Changeable<Float> amount) {
        if (silenced(host)) return true;
        boolean out = this.getEgo().onDamageEntity(this, this.getSkillInstance(host), host, damaging, cause, amount);
        this.getEgo().speak(!out, this, host, 2);
        return out;
    }
    public boolean onDamageTaken(LivingEntity owner, DamageSource cause, Changeable<Float> amount) {
        if (silenced(owner)) return true;
        boolean out = this.getEgo().onDamageTaken(this, this.getSkillInstance(owner), cause, owner, amount);
        this.getEgo().speak(!out, this, owner, 14);
        return out;
    }
    public boolean onDeath(LivingEntity owner, DamageSource cause) {
        if (silenced(owner)) return true;
        boolean out = this.getEgo().onDeath(this, this.getSkillInstance(owner), cause, owner);
        this.getEgo().speak(!out, this, owner, 6);
        return out;
    }
    public boolean onSubordinateDeath(LivingEntity owner, DamageSource cause, LivingEntity subordinate) throws IOException {
        if (silenced(owner)) return true;
        boolean out = this.getEgo().onSubordinateDeath(this, this.getSkillInstance(owner), cause, subordinate);
        this.getEgo().speak(!out, this, owner, 9);
        return out;
    }
    public void onRespawn(ServerPlayer host) {
        if (silenced(host)) return;
        this.getEgo().onRespawn(this, this.getSkillInstance(host), host);
        this.getEgo().speak(false, this, host, 4);
    }
    public void onTameEntity(LivingEntity owner, LivingEntity tamed, boolean firstTime) {
        if (silenced(owner)) return;
        this.getEgo().onTameEntity(this, this.getSkillInstance(owner), owner, tamed, firstTime);
        this.getEgo().speak(false, this, owner, 11);
    }
    public void onConsumeItem(ItemStack itemStack, LivingEntity owner) {
        if (silenced(owner)) return;
        this.getEgo().onConsumeItem(itemStack, this, this.getSkillInstance(owner), owner);
        this.getEgo().speak(false, this, owner, 5);
    }
    public void onSleep(LivingEntity owner) {
        if (silenced(owner)) return;
        this.getEgo().onSleep(this, this.getSkillInstance(owner), owner);
        this.getEgo().speak(false, this, owner, 1);
    }
    public void onWeatherChange(LivingEntity owner, ServerLevel level) {
        if (silenced(owner)) return;
        this.getEgo().onWeatherChange(this, this.getSkillInstance(owner), owner, level);
        this.getEgo().speak(false, this, owner, 3);
    }
    public boolean onEffectAdded(LivingEntity owner, Changeable<MobEffectInstance> effectInstance) {
        if (silenced(owner)) return true;
        boolean out = this.getEgo().onEffectAdded(this, owner, effectInstance);
        this.getEgo().speak(!out, this, owner, 8);
        return out;
    }

    public boolean is(TagKey<Ego> tag) {
        return this.egoHolder.is(tag);
    }

    public void setSocialPoints(int socialPoints) {
        int newValue = socialPoints >= 0 ? Math.min(socialPoints, this.maxSocialPoints()) : 0;
        if (this.socialPoints == newValue) {
            return;
        } else {
            this.socialPoints = newValue;
            this.markDirty();
        }
    }

    public int getSocialPoints() {
        return this.socialPoints;
    }

    public void increaseSocialPoints(int socialPoints) {
        this.setSocialPoints(this.socialPoints + socialPoints);
        if (this.getEgo().developmentThreshold(this)>=1) {
            this.getOrCreateTag().putInt("talkGate2", 6);
            markDirty();
        }
        markTalkBypass();
    }

    public void increaseSocialPoints() {
        this.increaseSocialPoints(3);
    }

    public int maxSocialPoints() {
        return this.maxSocial;
    }

    public void setAnimosity(int animosity) {
        int newValue;
        if (animosity >= 0) {
            newValue = Math.min(animosity, this.getEgo().DefaultConfig().maxAnimosity());
        } else {
            newValue = 0;
        }
        if (this.animosity == newValue) {
            return;
        } else {
            this.animosity = newValue;
            this.markDirty();
        }
    }

    public int getAnimosity() {
        return this.animosity;
    }

    public void gainAnimosity(int animosity) {
        if (animosity <= 0) return;
        if (this.canGain(ANIMOSITY_GAIN_COOLDOWN_TAG)) {
            this.setAnimosity(this.animosity + animosity);
            this.startGainCooldown(ANIMOSITY_GAIN_COOLDOWN_TAG);
            markTalkBypass();
        }
    }

    public void gainAnimosity() {
        this.gainAnimosity(this.getEgo().DefaultConfig().animosityGain());
    }

    public void setAdmiration(int admiration) {
        int newValue;
        if (admiration >= 0) {
            newValue = Math.min(admiration, this.getEgo().DefaultConfig().maxAdmiration());
        } else {
            newValue = 0;
        }

        if (this.admiration == newValue) {
            return;
        } else {
            this.admiration = newValue;
            this.markDirty();
        }
    }

    public int getAdmiration() {
        return this.admiration;
    }

    public void gainAdmiration(int admiration) {
        if (admiration <= 0) return;
        if (this.canGain(POINT_GAIN_COOLDOWN_TAG)) {
            int before = this.admiration;
            this.setAdmiration(this.admiration + admiration);
            this.soothe(this.admiration - before);
            this.getOrCreateTag().putInt("talkGate1", 4);
            this.startGainCooldown(POINT_GAIN_COOLDOWN_TAG);
            markTalkBypass();
        }
    }

    public void addAdmirationDirect(int admiration) {
        if (admiration <= 0) return;
        int before = this.admiration;
        this.setAdmiration(this.admiration + admiration);
        this.soothe(Math.max(1, this.admiration - before));
    }

    public void soothe(int admirationGained) {
        if (admirationGained <= 0 || this.animosity <= 0) return;
        double rate = EgoData.CONFIG.admirationSoothing;
        if (rate <= 0.0) return;
        int reduction = Math.max(1, (int) Math.round(admirationGained * rate));
        this.setAnimosity(this.animosity - reduction);
    }

    public void gainAdmiration() {
        this.gainAdmiration(this.getEgo().DefaultConfig().admirationGain());
    }

    public void gainAdmiration(LivingEntity user) {
        if (this.getEgo().developmentThreshold(this, user) >= 1) this.gainAdmiration(this.getEgo().DefaultConfig().admirationGain());
        else this.increaseSocialPoints();
    }

    public void gainAnimosity(LivingEntity user) {
        if (this.getEgo().developmentThreshold(this, user) >= 1) this.gainAnimosity(this.getEgo().DefaultConfig().animosityGain());
        else this.increaseSocialPoints();
    }

    public boolean canSpeak(LivingEntity owner, long cooldownTicks) {
        return owner == null || owner.level().getGameTime() >= this.getOrCreateTag().getLong(TALK_COOLDOWN_UNTIL_TAG);
    }

    public void startTalkCooldown(LivingEntity owner, long cooldownTicks) {
        if (owner == null) return;
        this.getOrCreateTag().putLong(TALK_COOLDOWN_UNTIL_TAG, owner.level().getGameTime() + cooldownTicks);
        this.markDirty();
    }

    public boolean consumeTalkBypass() {
        if (!this.getOrCreateTag().getBoolean(TALK_BYPASS_TAG)) return false;
        this.getOrCreateTag().remove(TALK_BYPASS_TAG);
        this.markDirty();
        return true;
    }

    private void markTalkBypass() {
        this.getOrCreateTag().putBoolean(TALK_BYPASS_TAG, true);
        this.markDirty();
    }

    public void tickPointGainCooldown(int ticks) {
        if (ticks <= 0) return;
        for (String key : new String[] { POINT_GAIN_COOLDOWN_TAG, ANIMOSITY_GAIN_COOLDOWN_TAG }) {
            int remaining = this.getOrCreateTag().getInt(key);
            if (remaining > 0) {
                this.getOrCreateTag().putInt(key, Math.max(0, remaining - ticks));
                this.markDirty();
            }
        }
    }

    public void clearPointGainCooldowns() {
        this.getOrCreateTag().putInt(POINT_GAIN_COOLDOWN_TAG, 0);
        this.getOrCreateTag().putInt(ANIMOSITY_GAIN_COOLDOWN_TAG, 0);
        this.markDirty();
    }

    private boolean canGain(String key) {
        return this.getOrCreateTag().getInt(key) <= 0;
    }

    private void startGainCooldown(String key) {
        this.getOrCreateTag().putInt(key, POINT_GAIN_COOLDOWN_TICKS);
        this.markDirty();
    }

    @Generated
    public boolean isDirty() {
        return this.dirty;
    }

    @Nullable
    public IEgos getDataHolder() {
        return this.dataHolder;
    }

    public boolean hasDataHolder() {
        return this.dataHolder != null;
    }

    @ApiStatus.Internal
    public void setDataHolder(IEgos dataHolder) {
        this.dataHolder = dataHolder;
    }

    public MutableComponent getDisplayName() {
        String parsedName = this.getName();
        if (parsedName != null && !parsedName.isBlank()) {
            return Component.literal(parsedName);
        } else {
            if (this.getSkill() != null) {
                if (this.getSkill() instanceof Skill tensuraSkill) {
                    if (tensuraSkill.getType() == Skill.SkillType.UNIQUE) return Component.literal(this.getSkill().getName().getString());
                    if (tensuraSkill.getType() == Skill.SkillType.ULTIMATE) return Component.literal(Objects.requireNonNull(this.getSkill().getRegistryName()).getPath());
                }
            }
            return this.getEgo().getDisplayName();
        }
    }

    public String getLabel() {
        return this.label;
    }

    public void setLabel(String label) {
        this.label = sanitizeLabel(label);
    }

    private static String sanitizeLabel(String label) {
        if (label == null) return "";
        String sanitized = FORMATTING_CODE_PATTERN.matcher(label).replaceAll("");
        sanitized = CONTROL_CHARACTER_PATTERN.matcher(sanitized).replaceAll("");
        return sanitized.trim();
    }
}
