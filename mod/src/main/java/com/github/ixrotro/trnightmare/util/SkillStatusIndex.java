/*
 * Collects the harmful status effects each skill can inflict, merged from three sources: a
 * bytecode scan of the skill's classes, skill=effect lines from the config, and effects seen being
 * applied, kept in world saved data. inflicts() combines whichever sources the config allows and
 * drops any id that is not a registered harmful effect, and observe() adds to the saved
 * observations. Scan results are cached per skill class and field lookups per owner and field
 * name. Neither cache is ever cleared. The scan reads class files with ASM breadth-first from a
 * work queue, capped by depth and by a target budget, and follows calls only into classes that
 * share the skill's package root.
 */
package com.github.ixrotro.trnightmare.util;

import com.github.ixrotro.trnightmare.config.ability.skill.SkillStatusConfig;

import dev.architectury.registry.registries.RegistrySupplier;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.SkillAPI;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayDeque;
import java.util.Collection;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.level.saveddata.SavedData;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

import org.jetbrains.annotations.Nullable;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.Handle;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

/**
 * Maps skill -> harmful status effects it can inflict. Sources:
 *
 * <ol>
 *   <li><b>Static scan</b> (when {@code scanSkillCode} is on or there is no config): reads
 *       the skill class, its superclasses and the methods they call into, finds the
 *       effect field read right after a {@code new MobEffectInstance(...)}, and resolves
 *       it via reflection.</li>
 *   <li><b>Configured links</b> ({@code extraLinks}): lines of the form
 *       {@code skill_id=effect_id} for effects the scanner cannot see.</li>
 *   <li><b>Observed</b> (when {@code learnFromObservation} is on or there is no config):
 *       effects a skill has actually applied, saved with the world.</li>
 * </ol>
 */
public final class SkillStatusIndex {

    /** Field descriptors that may hold a MobEffect reference. */
    private static final Set<String> EFFECT_FIELD_DESCS = Set.of(
            "Lnet/minecraft/core/Holder;",
            "Lnet/minecraft/core/Holder$Reference;",
            "Ldev/architectury/registry/registries/RegistrySupplier;",
            "Lnet/neoforged/neoforge/registries/DeferredHolder;",
            "Lnet/minecraft/world/effect/MobEffect;"
    );

    /**
     * Call-following depth limit. Seed class targets are depth 0 and each followed call adds one,
     * so depth-2 methods are still visited but enqueue no further calls.
     */
    private static final int MAX_DEPTH = 2;
    /**
     * Caps how many targets one scan polls from the queue. The budget is spent before the seen
     * check, so duplicate targets also use it up.
     */
    private static final int MAX_TARGETS = 96;

    /** Superclasses where the class walk stops. */
    private static final Set<String> STOP_CLASSES = Set.of(
            "io.github.manasmods.tensura.ability.skill.Skill",
            "io.github.manasmods.tensura.ability.TensuraSkill",
            "io.github.manasmods.tensura.ability.magic.Magic",
            "io.github.manasmods.tensura.ability.battlewill.Battlewill",
            "com.github.ixrotro.trnightmare.ability.skill.ultimate.UltimateSkill"
    );

    /**
     * Scan result per skill class, computed once and reused even if the config later changes.
     */
    private static final Map<Class<?>, Set<ResourceLocation>> SCANNED = new ConcurrentHashMap<>();
    /**
     * Field resolution per "owner#name". Failures are cached as empty, so a field that fails to
     * resolve is never tried again.
     */
    private static final Map<String, Optional<ResourceLocation>> FIELDS = new ConcurrentHashMap<>();

    private SkillStatusIndex() {
    }

    /** Effects a skill can inflict -- scan + configured links + observed, non-harmful effects removed. */
    public static Set<ResourceLocation> inflicts(ManasSkill skill) {
        // Insertion order is kept: scanned effects first, then configured links, then observed
        // ones.
        Set<ResourceLocation> out = new LinkedHashSet<>();
        if (skill == null) {
            return out;
        }
        // A missing config enables every source.
        SkillStatusConfig cfg = SkillStatusConfig.get();
        if (cfg == null || cfg.scanSkillCode) {
            out.addAll(SCANNED.computeIfAbsent(skill.getClass(), SkillStatusIndex::scan));
        }
        // Without a registry name only the scan can contribute, because both configured and
        // observed links are keyed by skill id.
        ResourceLocation id = skill.getRegistryName();
        if (id != null) {
            out.addAll(links(cfg).getOrDefault(id, Set.of()));
            if (cfg == null || cfg.learnFromObservation) {
                Store store = store();
                if (store != null) {
                    // Observed ids are stored as strings. Any that no longer parse are skipped.
                    for (String effect : store.links.getOrDefault(id.toString(), Set.of())) {
                        ResourceLocation e = ResourceLocation.tryParse(effect);
                        if (e != null) {
                            out.add(e);
                        }
                    }
                }
            }
        }
        // Only registered harmful effects count.
        out.removeIf(effectLoc -> !harmful(effectLoc));
        return out;
    }

    /** Does any of {@code skills} inflict {@code effect} per the index? */
    public static boolean anyInflicts(Collection<ManasSkill> skills, ResourceLocation effect) {
        // Recomputes inflicts() for each skill and stops at the first match. An empty collection
        // gives false.
        for (ManasSkill skill : skills) {
            if (inflicts(skill).contains(effect)) {
                return true;
            }
        }
        return false;
    }

    /** Records that a skill applied a harmful effect. */
    public static void observe(ManasSkill skill, Holder<MobEffect> effect) {
        SkillStatusConfig cfg = SkillStatusConfig.get();
        // Same rule as inflicts(): with no config, observation is on.
        if (skill == null || (cfg != null && !cfg.learnFromObservation)) {
            return;
        }
        ResourceLocation skillId = skill.getRegistryName();
        // A holder without a resource key has no id to record, so it is ignored.
        ResourceLocation effectId = effect.unwrapKey().map(ResourceKey::location).orElse(null);
        if (skillId == null || effectId == null || !harmful(effectId)) {
            return;
        }
        Store store = store();
        // add() returns false for a skill/effect pair already stored, so the data is marked dirty
        // and resaved only when a new pair appears.
        if (store != null && store.links.computeIfAbsent(skillId.toString(), k -> new LinkedHashSet<>()).add(effectId.toString())) {
            store.setDirty();
        }
    }

    /** True if the effect is registered and harmful. */
    public static boolean harmful(ResourceLocation effect) {
        // Unregistered ids give null here and so count as not harmful.
        MobEffect value = BuiltInRegistries.MOB_EFFECT.get(effect);
        return value != null && value.getCategory() == MobEffectCategory.HARMFUL;
    }

    // ------------------------------------------------------------------
    // Configured links (re-parsed only when the list instance changes) + observed store
    // ------------------------------------------------------------------

    private static List<String> parsedFrom;
    /**
     * Starts empty. parsedFrom starts null, so the first call always parses.
     */
    private static Map<ResourceLocation, Set<ResourceLocation>> parsedLinks = Map.of();

    /**
     * Synchronized so that parsedFrom and parsedLinks are always updated together. The list is
     * compared by identity, not content, so it is re-parsed only when the config supplies a
     * different list object.
     */
    private static synchronized Map<ResourceLocation, Set<ResourceLocation>> links(@Nullable SkillStatusConfig cfg) {
        List<String> raw = cfg == null ? List.<String>of() : cfg.extraLinks;
        if (raw == parsedFrom) {
            return parsedLinks;
        }
        Map<ResourceLocation, Set<ResourceLocation>> out = new HashMap<>();
        for (String line : raw) {
            // Null lines, lines without '=', and lines whose '=' is the first character are
            // skipped. Example: " a:b = c:d " splits at the first '=' and trims both parts to
            // skill a:b and effect c:d.
            int split = line == null ? -1 : line.indexOf('=');
            if (split <= 0) {
                continue;
            }
            ResourceLocation skill = ResourceLocation.tryParse(line.substring(0, split).trim());
            ResourceLocation effect = ResourceLocation.tryParse(line.substring(split + 1).trim());
            if (skill != null && effect != null) {
                out.computeIfAbsent(skill, k -> new LinkedHashSet<>()).add(effect);
            }
        }
        // Remember which list produced this map for the identity check above.
        parsedFrom = raw;
        parsedLinks = out;
        return out;
    }

    /**
     * Key under which the observed links are saved in the overworld's data storage.
     */
    private static final String DATA_NAME = "trnightmare_skill_status";

    @Nullable
    private static Store store() {
        // With no running server there is no world data, and callers then skip observed links.
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) {
            return null;
        }
        // Loads the saved data if it exists, otherwise creates an empty Store, and returns the
        // same instance afterwards.
        return server.overworld().getDataStorage().computeIfAbsent(
                new SavedData.Factory<>(Store::new, Store::load, null), DATA_NAME);
    }

    private static final class Store extends SavedData {
        /**
         * Skill id string mapped to effect id strings. load() and observe() both use
         * LinkedHashSet, so effects keep first-recorded order.
         */
        final Map<String, Set<String>> links = new HashMap<>();

        static Store load(CompoundTag tag, HolderLookup.Provider provider) {
            Store store = new Store();
            // A world without saved links yields an empty compound and so an empty store.
            CompoundTag links = tag.getCompound("Links");
            for (String skill : links.getAllKeys()) {
                Set<String> effects = new LinkedHashSet<>();
                // Reads list entries as string tags, matching the StringTag entries that save()
                // writes.
                for (Tag t : links.getList(skill, 8)) {
                    effects.add(t.getAsString());
                }
                store.links.put(skill, effects);
            }
            return store;
        }

        @Override
        public CompoundTag save(CompoundTag tag, HolderLookup.Provider provider) {
            // Layout: a "Links" compound with one key per skill id, each holding a list of effect
            // id strings.
            CompoundTag links = new CompoundTag();
            for (Map.Entry<String, Set<String>> e : this.links.entrySet()) {
                ListTag list = new ListTag();
                e.getValue().forEach(effect -> list.add(StringTag.valueOf(effect)));
                links.put(e.getKey(), list);
            }
            tag.put("Links", links);
            return tag;
        }
    }

    // ------------------------------------------------------------------
    // Static scan
    // ------------------------------------------------------------------

    private static Set<ResourceLocation> scan(Class<?> type) {
        Set<ResourceLocation> out = new LinkedHashSet<>();
        try {
            // Classes with a null loader fall back to the thread context loader to find class
            // files.
            ClassLoader loader = type.getClassLoader() != null ? type.getClassLoader() : Thread.currentThread().getContextClassLoader();
            String internal = type.getName().replace('.', '/');
            int cut = nthSlash(internal, 3);
            // The root is the package prefix through the third slash; for this class that is
            // "com/github/ixrotro/". Calls are followed only into classes under it. Names with
            // fewer than three slashes use the whole class name as the root.
            String root = cut > 0 ? internal.substring(0, cut + 1) : internal;
            // FIFO queue, so seed classes are read before the methods they call.
            Deque<Target> work = new ArrayDeque<>();
            // Seeds one whole-class target per class up the superclass chain. The walk stops at
            // Object, at a listed base class, or at any manascore class, so shared base code is
            // not scanned.
            for (Class<?> c = type; c != null && c != Object.class
                    && !STOP_CLASSES.contains(c.getName())
                    && !c.getName().startsWith("io.github.manasmods.manascore"); c = c.getSuperclass()) {
                work.add(new Target(c.getName().replace('.', '/'), null, null, 0));
            }
            // A whole-class target's key ends in "nullnull", so it never collides with a method
            // target's key.
            Set<String> seen = new HashSet<>();
            int budget = MAX_TARGETS;
            // At most MAX_TARGETS polls per scan. Work left in the queue after that is dropped.
            while (!work.isEmpty() && budget-- > 0) {
                Target target = work.poll();
                if (!seen.add(target.key())) {
                    continue;
                }
                visit(loader, target, root, work, out);
            }
        } catch (Throwable ignored) {
            // never let an index scan break skill execution
        }
        // After an exception this returns whatever was found before it, and that partial set is
        // what gets cached.
        return out;
    }

    /**
     * Index of the n-th '/', or -1 if there are fewer. Example: "a/b/c/D" with n=3 gives 5, while
     * "a/b" gives -1.
     */
    private static int nthSlash(String s, int n) {
        int at = -1;
        for (int i = 0; i < n; i++) {
            at = s.indexOf('/', at + 1);
            if (at < 0) {
                return -1;
            }
        }
        return at;
    }

    /**
     * A null name and desc mean the whole class: every method in it is visited.
     */
    private record Target(String owner, @Nullable String name, @Nullable String desc, int depth) {
        String key() {
            return owner + "#" + name + desc;
        }
    }

    /**
     * Reads the class file through the loader as a resource. A missing file or a read error makes
     * the target contribute nothing.
     */
    private static void visit(ClassLoader loader, Target target, String root, Deque<Target> work, Set<ResourceLocation> out) {
        byte[] bytes;
        try (InputStream in = loader.getResourceAsStream(target.owner() + ".class")) {
            if (in == null) {
                return;
            }
            bytes = in.readAllBytes();
        } catch (Exception e) {
            return;
        }
        new ClassReader(bytes).accept(new ClassVisitor(Opcodes.ASM9) {
            @Override
            public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
                // Method targets visit only the method whose name and descriptor both match.
                // Whole-class targets visit every method.
                if (target.name() != null && (!target.name().equals(name) || !target.desc().equals(desc))) {
                    return null;
                }
                return new MethodVisitor(Opcodes.ASM9) {
                    // Countdown window opened by a new MobEffectInstance. Only the overridden
                    // instruction callbacks call step(), so jumps, labels, switches and the like
                    // do not shorten the window. It is per method, because each method gets a
                    // fresh visitor.
                    private int pending;

                    private void step() {
                        if (pending > 0) {
                            pending--;
                        }
                    }

                    @Override
                    public void visitTypeInsn(int opcode, String type) {
                        if (opcode == Opcodes.NEW && type.endsWith("MobEffectInstance")) {
                            // Opens a window of twelve counted instructions in which the effect
                            // field is expected to be read.
                            pending = 12;
                        } else {
                            step();
                        }
                    }

                    @Override
                    public void visitFieldInsn(int opcode, String owner, String fieldName, String fieldDesc) {
                        // Only static reads of an effect-typed field count. If the field does not
                        // resolve to a mob effect, the window keeps counting down.
                        if (opcode == Opcodes.GETSTATIC && pending > 0 && EFFECT_FIELD_DESCS.contains(fieldDesc)) {
                            ResourceLocation effect = resolve(loader, owner, fieldName);
                            if (effect != null) {
                                out.add(effect);
                                // Closing the window records at most one effect per constructed
                                // instance.
                                pending = 0;
                                return;
                            }
                        }
                        step();
                    }

                    @Override
                    public void visitMethodInsn(int opcode, String owner, String methodName, String methodDesc, boolean isInterface) {
                        step();
                        // Calls into a class already being scanned whole are not followed, since
                        // all its methods are visited anyway.
                        boolean sameWhole = target.name() == null && owner.equals(target.owner());
                        // A call is not followed when the depth limit is reached, when it leaves
                        // the package root, when it targets a registry package, or when it is a
                        // constructor or static initializer (names starting with "<").
                        if (sameWhole
                                || target.depth() >= MAX_DEPTH
                                || !owner.startsWith(root)
                                || owner.contains("/registry/")
                                || methodName.startsWith("<")) {
                            return;
                        }
                        // Duplicate method targets are dropped later by the seen set, but they
                        // still use up budget.
                        work.add(new Target(owner, methodName, methodDesc, target.depth() + 1));
                    }

                    @Override
                    public void visitInvokeDynamicInsn(String dynName, String dynDesc, Handle bootstrap, Object... args) {
                        step();
                        // In a whole-class visit, lambda bodies of the same class are already
                        // visited as ordinary methods.
                        if (target.name() == null) {
                            return;
                        }
                        for (Object arg : args) {
                            // follow lambdas and method references into the same class
                            if (arg instanceof Handle handle && handle.getOwner().equals(target.owner())) {
                                // Lambdas and method references keep the caller's depth, since
                                // they count as part of the same method.
                                work.add(new Target(handle.getOwner(), handle.getName(), handle.getDesc(), target.depth()));
                            }
                        }
                    }

                    // These plain instructions each close the window by one step.
                    @Override public void visitInsn(int opcode) { step(); }
                    @Override public void visitVarInsn(int opcode, int var) { step(); }
                    @Override public void visitIntInsn(int opcode, int operand) { step(); }
                    @Override public void visitLdcInsn(Object value) { step(); }
                };
            }
        }, ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
    }

    @Nullable
    private static ResourceLocation resolve(ClassLoader loader, String owner, String name) {
        // Class.forName with initialize=true runs the owner's static initializers so that the
        // field holds its value.
        return FIELDS.computeIfAbsent(owner + "#" + name, k -> {
            try {
                Class<?> c = Class.forName(owner.replace('/', '.'), true, loader);
                Field field = c.getDeclaredField(name);
                field.setAccessible(true);
                // Reads a static field. Instance fields throw here and resolve to empty.
                return Optional.ofNullable(effectId(field.get(null)));
            } catch (Throwable e) {
                return Optional.empty();
            }
        }).orElse(null);
    }

    @Nullable
    private static ResourceLocation effectId(Object value) {
        if (value instanceof RegistrySupplier<?> supplier) {
            // Only suppliers from the mob effect registry name an effect.
            return supplier.getRegistryKey().equals(Registries.MOB_EFFECT) ? supplier.getId() : null;
        }
        if (value instanceof Holder<?> holder) {
            return holder.unwrapKey().filter(key -> key.isFor(Registries.MOB_EFFECT))
                    .map(ResourceKey::location).orElse(null);
        }
        if (value instanceof MobEffect effect) {
            return BuiltInRegistries.MOB_EFFECT.getKey(effect);
        }
        // A plain Supplier is checked last, after the more specific types. An exception from get()
        // is caught in resolve() and cached as empty.
        if (value instanceof Supplier<?> plainSupplier && plainSupplier.get() instanceof MobEffect plainEffect) {
            return BuiltInRegistries.MOB_EFFECT.getKey(plainEffect);
        }
        return null;
    }

    /** Convenience for callers holding skill-id strings. */
    public static Set<ManasSkill> skillsFromIds(Collection<String> ids) {
        // Unparseable and unregistered ids are dropped, and duplicates collapse into one entry.
        Set<ManasSkill> out = new LinkedHashSet<>();
        for (String raw : ids) {
            ResourceLocation id = ResourceLocation.tryParse(raw);
            ManasSkill skill = id == null ? null : SkillAPI.getSkillRegistry().get(id);
            if (skill != null) {
                out.add(skill);
            }
        }
        return out;
    }
}
