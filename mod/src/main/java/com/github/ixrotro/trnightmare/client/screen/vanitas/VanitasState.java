package com.github.ixrotro.trnightmare.client.screen.vanitas;

import com.github.ixrotro.trnightmare.ability.skill.unique.vanity.VanityActions;
import com.github.ixrotro.trnightmare.ability.skill.unique.vanity.VanityCasting;
import com.github.ixrotro.trnightmare.ability.skill.unique.vanity.VanityComponents;
import com.github.ixrotro.trnightmare.ability.skill.unique.vanity.VanityData;
import com.github.ixrotro.trnightmare.ability.skill.unique.vanity.VanityDesign;
import com.github.ixrotro.trnightmare.ability.skill.unique.vanity.VanityModes;
import com.github.ixrotro.trnightmare.ability.skill.unique.vanity.VanityTier;
import com.github.ixrotro.trnightmare.network.NightmareNetwork;
import com.github.ixrotro.trnightmare.network.play2server.VanityActionPacket;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.SkillAPI;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.Nullable;

/**
 * The one source of truth behind every Vanitas dialogue.
 * Holds the last mirror snapshot, the in-progress editor selections, the Ego line
 * with its speaker, and the multi-click confirmation latch.
 *
 * <p>Everything DERIVED from the inputs — the sanitised design, its instability, the verdict,
 * the two compiled casts — is cached against a {@code stamp} and recomputed only when an input
 * changes.
 */
public final class VanitasState {
    public CompoundTag snapshot = new CompoundTag();
    public VanityData data = VanityData.wrap(new CompoundTag());

    public VanityComponents.Set5 picks = VanityComponents.Set5.defaults();
    public VanityDesign design = new VanityDesign();

    public String name = "";

    @Nullable public String selectedSource;
    /** The recorded creation (design) picked in the forge, null when a fresh form is composed. */
    @Nullable public String selectedCreation;
    /** The creation (design) being EDITED in place: its id, or null when a new one is composed. */
    @Nullable public String editingCreation;
    /** The saved template picked in the forge, or -1 when none is. */
    public int selectedTemplate = -1;
    /** Wall-clock of the last forge action sent; the forge stays inert until it round-trips. */
    private long sentAt;

    public Component egoLine = Component.empty();
    public Component egoSpeaker = Component.empty();
    public boolean egoBad;
    /** Wall-clock of when the line currently on show first appeared. */
    public long egoStamp;

    /** The last fact an action reported, kept alongside the Ego's own words. */
    public Component notice = Component.empty();
    public boolean noticeBad;
    public long noticeStamp;

    public int designVersion;

    /**
     * This is how long a first click stays armed, waiting for the confirming second click.
     */
    private static final long CONFIRM_MS = 2500;
    @Nullable private String armed;
    private long armedAt;
    private boolean armTouched;

    private int stamp;
    private int cacheVersion = -1;
    private CompoundTag cacheSnapshot;
    private VanityComponents.Set5 cachePicks;
    private VanityDesign cacheDesign;
    @Nullable private String cacheSource;
    private VanityDesign cachedActive;
    private VanityComponents.Instability cachedInstability;
    private Verdict cachedVerdict;
    private final Map<String, Object> memo = new HashMap<>();
    private int preparedStamp = -1;
    private String preparedName;
    private VanityCasting.Prepared prepared;
    private VanityCasting.Prepared preparedSpell;

    /** Set when the name was replaced from outside the name field (a creation was loaded). */
    public boolean nameDirty;

    public void accept(CompoundTag s) {
        this.snapshot = s;
        this.data = VanityData.wrap(s.getCompound("data"));
        this.memo.clear();
        invalidate();
        // Without a loaded level the notice and Ego fields are left unchanged, since decoding
        // needs its registries.
        if (s.contains("notice") && Minecraft.getInstance().level != null) {
            var reg = Minecraft.getInstance().level.registryAccess();
            notice = VanityActions.decode(s.get("notice"), reg);
            noticeBad = s.getBoolean("noticeBad");
            noticeStamp = System.currentTimeMillis();
        }
        if (s.contains("ego") && Minecraft.getInstance().level != null) {
            var reg = Minecraft.getInstance().level.registryAccess();
            var line = VanityActions.decode(s.get("ego"), reg);
            // The stamp resets only when the text changes, so a line the server repeats keeps its
            // original age.
            if (!line.getString().equals(egoLine.getString())) egoStamp = System.currentTimeMillis();
            egoLine = line;
            egoSpeaker = VanityActions.decode(s.get("speaker"), reg);
            egoBad = s.getBoolean("egoBad");
        }
        // Selections that point at records the new snapshot no longer holds are cleared, and so is
        // a template index now past the end of the list.
        if (selectedCreation != null && data.creation(selectedCreation) == null) selectedCreation = null;
        if (editingCreation != null && data.creation(editingCreation) == null) editingCreation = null;
        // With sentAt at zero, ready() turns true at once instead of waiting out the 1500 ms
        // timeout.
        sentAt = 0;   // the server's answer arrived; the forge is free to speak again
        if (selectedTemplate >= data.templates().size()) selectedTemplate = -1;
    }

    /** Something changed out of band (an editor nudge); drop the design cache and compiled casts. */
    public void invalidate() {
        // Setting cacheVersion to -1 forces the next validate to refill the design cache even when
        // none of its inputs moved.
        stamp++;
        cacheVersion = -1;
    }

    /** Recompute the design cache iff the design or the values it is written against moved. */
    private void validate() {
        // Fields are compared by reference, not equals, so assigning a new but equal snapshot,
        // picks or design object still counts as a change and clears the cache.
        if (cacheVersion == designVersion && cacheSnapshot == snapshot
                && cachePicks == picks && cacheDesign == design
                && Objects.equals(cacheSource, selectedSource)) return;
        // A cache that was still valid bumps the stamp here, so the compiled casts recompile too.
        // When invalidate already set cacheVersion to -1, it also bumped the stamp, so bumping
        // again is skipped.
        if (cacheVersion != -1) stamp++;
        cacheVersion = designVersion;
        cacheSnapshot = snapshot;
        cachePicks = picks;
        cacheDesign = design;
        cacheSource = selectedSource;
        cachedActive = null;
        cachedInstability = null;
        cachedVerdict = null;
    }

    /**
     * Memoise a value until the next snapshot arrives, so derived panel content is computed once
     * per snapshot rather than on every redraw.
     */
    public <T> T memo(String key, Supplier<T> compute) {
        Object hit = memo.get(key);
        // A null result is never stored, so a supplier that returns null runs again on every call.
        if (hit == null) {
            memo.put(key, hit = compute.get());
        }
        @SuppressWarnings("unchecked")
        T cast = (T) hit;
        return cast;
    }

    /** Whether {@link #confirm} currently holds an arm for this key. */
    public boolean armed(String key) {
        // An expired arm stays in the field but reads as unarmed, so the next click on that key
        // arms it again instead of running the action.
        return key.equals(armed) && System.currentTimeMillis() - armedAt < CONFIRM_MS;
    }

    /** The label to show for a confirmable button: the confirm prompt while armed. */
    public Component confirmLabel(String key, Component label) {
        return armed(key) ? Component.translatable("trnightmare.vanity.button.confirm") : label;
    }

    /** Wraps an action so the first click arms it and a second click within the window runs it. */
    public Runnable confirm(String key, Runnable action) {
        return () -> {
            armTouched = true;
            if (armed(key)) {
                armed = null;
                action.run();
            } else {
                armed = key;
                armedAt = System.currentTimeMillis();
            }
        };
    }

    public void beginClick() {
        armTouched = false;
    }

    /** A click that touched no confirmable button disarms the latch. */
    public void endClick() {
        // beginClick must run before the click is dispatched and endClick after it. Otherwise a
        // click elsewhere could not cancel a pending confirmation.
        if (!armTouched) armed = null;
    }

    // ---- derived facts, each reading the single snapshot mirror field they belong to ----
    public boolean vainglory() { return snapshot.getBoolean("vainglory"); }
    public boolean luzbel() { return snapshot.getBoolean("luzbel"); }
    public boolean mastered() { return snapshot.getBoolean("mastered"); }
    public int powerCap() { return snapshot.getInt("powerCap"); }

    /** Sends a forge action to the server and marks the forge busy until the answer arrives. */
    public void send(int op, CompoundTag payload) {
        sentAt = System.currentTimeMillis();
        NightmareNetwork.sendToServer(new VanityActionPacket(op, payload));
    }

    /** Whether the forge may speak to the server now: the last action has had time to round-trip. */
    public boolean ready() {
        // After 1500 ms the forge unlocks even if no answer has arrived, so one lost reply cannot
        // stall it.
        return System.currentTimeMillis() - sentAt > 1500;
    }

    /** The current composition as an NBT payload. */
    public CompoundTag payload() {
        CompoundTag p = new CompoundTag();
        p.putString("name", name);
        p.put("c", picks.save());
        // The design is sanitised against the current form, and "d" is left out entirely when the
        // result is the default design.
        VanityDesign clean = design.sanitized(picks.formValue());
        if (!clean.isDefault()) p.put("d", clean.save());
        return p;
    }

    /** A payload carrying a single record id. */
    public static CompoundTag idPayload(@Nullable String id) {
        CompoundTag p = new CompoundTag();
        // A null id is sent as an empty string, because the tag cannot hold null.
        p.putString("id", id == null ? "" : id);
        return p;
    }

    /** A payload carrying a single index. */
    public static CompoundTag indexPayload(int index) {
        CompoundTag p = new CompoundTag();
        p.putInt("index", index);
        return p;
    }

    public void setPicks(VanityComponents.Set5 next) {
        if (!next.equals(picks)) {
            picks = next;
            // designVersion moves only when the value really changes, so setting an equal value
            // keeps every cache.
            designVersion++;
            invalidate();
        }
    }

    public void setDesign(VanityDesign next) {
        if (!next.equals(design)) {
            design = next;
            designVersion++;
            invalidate();
        }
    }

    /** Lift a recorded creation into the composing form, ready to drive or edit. */
    public void loadCreation(CompoundTag rec) {
        picks = VanityComponents.Set5.load(rec.getCompound("c"));
        design = VanityDesign.load(rec.getCompound("d"), picks.formValue());
        name = rec.getString("name");
        nameDirty = true;
        designVersion++;
        invalidate();
        String id = rec.getString("id");
        // Editing in place only targets an id that exists in the current data. Any other record is
        // loaded as a fresh composition.
        editingCreation = id.isEmpty() || data.creation(id) == null ? null : id;
    }

    /** Whether the current composition may overwrite the given creation in place. */
    public boolean updatable(CompoundTag rec) {
        // A record flagged "mod" may be overwritten only while its components stay exactly as
        // recorded.
        if (rec.getBoolean("mod")
                && !VanityComponents.Set5.load(rec.getCompound("c")).equals(picks)) return false;
        if (data.matchingSource(picks) != null) return false;   // copies are fixed — never overwritten
        // An empty "origin" string is read as no origin.
        String origin = rec.getString("origin").isEmpty() ? null : rec.getString("origin");
        return data.buildable(picks, vainglory(), origin, powerCap()) && designProblem(origin) == null;
    }

    /** The soul currently chosen as the seed source while Vainglory shapes the creation (else null). */
    @Nullable public String origin() {
        if (!vainglory() || selectedSource == null) return null;
        VanityData.Source src = data.source(selectedSource);
        return src != null && src.complete() ? selectedSource : null;
    }

    /**
     * The values actually pickable in this editor for a slot. With a source origin the Power ladder
     * is capped at 5, otherwise at the power cap; Vainglory-only forms are hidden without Vainglory.
     */
    public List<String> values(VanityComponents.Category c, @Nullable String origin) {
        List<String> values = new ArrayList<>(data.available(c, vainglory(), origin));
        if (c == VanityComponents.Category.POWER) {
            int cap = origin != null ? 5 : powerCap();
            values.removeIf(v -> {
                try {
                    // Power values are compared as numbers. Any value that does not parse is
                    // removed, not kept.
                    return Integer.parseInt(v) > cap;
                } catch (NumberFormatException e) {
                    return true;
                }
            });
        }
        if (c == VanityComponents.Category.FORM && !vainglory()) values.removeIf(VanityComponents::vaingloryOnly);
        return values;
    }

    /** The set made of the first available value for each slot, derived locally from the mirror. */
    public VanityComponents.Set5 firstBuildable() {
        VanityComponents.Set5 set = VanityComponents.Set5.defaults();
        for (VanityComponents.Category c : VanityComponents.Category.values()) {
            List<String> values = new ArrayList<>(data.available(c, vainglory(), null));
            if (c == VanityComponents.Category.FORM && !vainglory()) values.removeIf(VanityComponents::vaingloryOnly);
            // A slot with nothing available keeps its default value.
            if (!values.isEmpty()) set = set.with(c, values.get(0));
        }
        return set;
    }

    // ---- derived, cached against stamp: these walk every channel or compile a tag ----

    public VanityDesign activeDesign() {
        validate();
        if (cachedActive == null) cachedActive = design.sanitized(picks.formValue());
        return cachedActive;
    }

    public VanityComponents.Instability instability() {
        validate();
        if (cachedInstability == null) cachedInstability = activeDesign().instability(picks, vainglory());
        return cachedInstability;
    }

    public VanityCasting.Prepared prepared() {
        ensurePrepared();
        return prepared;
    }

    /** The cast compiled as a Spell under Vainglory; otherwise the same as {@link #prepared()}. */
    public VanityCasting.Prepared preparedSpell() {
        ensurePrepared();
        return preparedSpell;
    }

    private void ensurePrepared() {
        validate();
        // The name is not a validate input, so a rename recompiles only the casts and leaves the
        // sanitised design, instability and verdict cached.
        if (prepared != null && preparedStamp == stamp && name.equals(preparedName)) return;
        CompoundTag probe = new CompoundTag();
        // A blank name compiles as "Vanitas", so the preview still has a name to show.
        probe.putString("name", name.isBlank() ? "Vanitas" : name);
        probe.put("c", picks.save());
        VanityData.putDesign(probe, activeDesign());
        VanityTier tier = VanityTier.of(vainglory(), luzbel(), mastered());
        prepared = VanityCasting.prepare(tier, mastered(), new VanityModes.Entry(VanityModes.Kind.CREATION, probe));
        // Without Vainglory both fields hold the same Prepared. With it, the Spell cast gets its
        // own copy of the probe so neither compile sees the other's tag.
        preparedSpell = vainglory()
                ? VanityCasting.prepare(tier, mastered(), new VanityModes.Entry(VanityModes.Kind.SPELL, probe.copy()))
                : prepared;
        preparedStamp = stamp;
        preparedName = name;
    }

    /** The nature of the verdict Summon would hand down for the current composition. */
    public enum Verdict { OK, REFUSE, LOCKED, MODIFY_ONLY, DESIGN }

    public Verdict verdict() {
        validate();
        if (cachedVerdict == null) cachedVerdict = computeVerdict();
        return cachedVerdict;
    }

    private Verdict computeVerdict() {
        // A soul the library already holds cannot be copied again.
        if (data.matchingSource(picks) != null) return Verdict.REFUSE;
        String origin = origin();
        boolean exact = data.buildable(picks, vainglory(), null, powerCap());
        // Reaching past a complete source origin is judged against a Power cap of 5, the same cap
        // values() offers with an origin.
        boolean reaching = origin != null && data.buildable(picks, vainglory(), origin, 5);
        if (!exact && !reaching) return Verdict.LOCKED;
        // The design is checked against the origin only when the exact build fails and the source
        // is what makes it reachable.
        if (designProblem(exact ? null : origin) != null) return Verdict.DESIGN;
        return exact ? Verdict.OK : Verdict.MODIFY_ONLY;
    }

    /** Why no template can be saved now, or null when one can. */
    @Nullable public Component templateBlock() {
        int cap = snapshot.getInt("templateCap");
        if (data.templates().size() >= cap) {
            return Component.translatable("trnightmare.vanity.error.templates", cap);
        }
        double save = snapshot.getDouble("saveCost");
        // The 1e-6 margin keeps rounding error from blocking a save. For example, a surplus of
        // 9.9999999 against a cost of 10 still passes.
        if (data.surplus() + 1e-6 < save) {
            return Component.translatable("trnightmare.vanity.tooltip.template_poor",
                    Math.round(save), Math.round(data.surplus()));
        }
        return null;
    }

    /** Why the forge cannot take a SKILL now, or null when it can. */
    @Nullable public Component forgeSkillBlock() {
        // Only one custom skill may exist, so one already owned or already queued as "skill"
        // blocks the forge.
        if (!data.custom().isEmpty()) return Component.translatable("trnightmare.vanity.forge.custom_taken");
        ListTag queue = snapshot.getList("queue", Tag.TAG_COMPOUND);
        for (int i = 0; i < queue.size(); i++) {
            if ("skill".equals(queue.getCompound(i).getString("type"))) {
                return Component.translatable("trnightmare.vanity.forge.custom_taken");
            }
        }
        // A missing queueCap reads as 0 and is raised to 1, so the queue always allows at least
        // one entry.
        int cap = Math.max(1, snapshot.getInt("queueCap"));
        if (queue.size() >= cap) return Component.translatable("trnightmare.vanity.forge.full");
        return null;
    }

    /** The problem with the design under this selection — null when it will compile. */
    @Nullable public Component designProblem(@Nullable String origin) {
        return activeDesign().problem(picks, data, origin, vainglory());
    }

    /** A skill's presentation name, or its id when the skill is unknown. */
    public static Component skillName(String id) {
        ManasSkill s = SkillAPI.getSkillRegistry().get(ResourceLocation.tryParse(id));
        // An unknown id, or a skill with no name, falls back to the raw id as literal text.
        return s == null || s.getName() == null ? Component.literal(id) : s.getName();
    }

    /** Minecraft's clock rendered as in-game days and real minutes — nobody thinks in ticks. */
    public static String time(int ticks) {
        // There are 24000 ticks in an in-game day and 1200 ticks in a real minute at 20 ticks per
        // second. For example, 36000 ticks reads as 1.50 days and 30 minutes.
        double days = ticks / 24000.0;
        // Negative ticks show 0 minutes, but the day figure is not clamped.
        int minutes = Math.max(0, ticks / 1200);
        return Component.translatable("trnightmare.vanity.time", String.format(Locale.ROOT, "%.2f", days), minutes).getString();
    }
}
