/*
 * Saves dev-studio scenes as indented JSON files under the game directory, lists and loads them
 * again, and turns element lists into Java source text ready to paste. save, load and saved all
 * derive their paths from dir and file, so names are cleaned the same way each time. The export
 * methods walk the elements, get a snippet from each element's preset (VfxPresets, UiPresets or
 * ItemStudio) and join the snippets with fixed boilerplate. Preset export code runs while the
 * shared static VfxPresets.exportFrame holds a value: exportVfx sets it to null and
 * exportVfxPreset sets it to a frame for the length of its loop, so the two must not run
 * interleaved. The small helpers at the end format number literals, line wrapping and indentation,
 * and derive identifiers from free-form names.
 */
package com.github.ixrotro.trnightmare.client.dev.studio;

import com.github.ixrotro.trnightmare.client.dev.UIBuilder;
import com.github.ixrotro.trnightmare.client.vfx.VFXHelper;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Stream;

import net.minecraft.client.Minecraft;
import net.minecraft.world.phys.Vec3;

/** Saves/loads a dev scene to {@code <game>/trnightmare_dev/<kind>/<name>.json},
 *  and exports the working set as Java code. */
public final class DevStorage {
    /**
     * Pretty printing writes each saved scene as indented, multi-line JSON rather than one long
     * line.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    private DevStorage() {}

    /**
     * Only resolves the path and never creates the folder; save and saveExport create it before
     * writing.
     */
    private static Path dir(String kind) {
        return Minecraft.getInstance().gameDirectory.toPath()
                .resolve("trnightmare_dev").resolve(kind);
    }

    private static Path file(String kind, String name) {
        // Every character other than ASCII letters, digits, underscore and hyphen becomes an
        // underscore, so "my scene.v2" maps to my_scene_v2.json. Names that differ only in such
        // characters ("a b" and "a.b") map to the same file.
        return dir(kind).resolve(name.replaceAll("[^a-zA-Z0-9_\\-]", "_") + ".json");
    }

    /**
     * Writes id, preset, anchor and facing as [x, y, z] arrays, the visible flag and the values
     * map for each element, in list order. The whole file is replaced, and the resolved path is
     * returned.
     */
    public static Path save(String kind, String name, List<DevElement> elements) throws IOException {
        JsonArray arr = new JsonArray();
        for (DevElement el : elements) {
            JsonObject o = new JsonObject();
            o.addProperty("id", el.id);
            o.addProperty("preset", el.preset);
            o.add("anchor", vec(el.anchor));
            o.add("facing", vec(el.facing));
            o.addProperty("visible", el.visible);
            JsonObject vals = new JsonObject();
            el.values.forEach(vals::addProperty);
            o.add("values", vals);
            arr.add(o);
        }
        JsonObject root = new JsonObject();
        root.add("elements", arr);
        Path path = file(kind, name);
        // Creates the kind folder and any missing parents on the first save, and does nothing if
        // they already exist.
        Files.createDirectories(path.getParent());
        Files.writeString(path, GSON.toJson(root), StandardCharsets.UTF_8);
        return path;
    }

    /**
     * The inverse of save. Reading throws IOException if no file matches the cleaned name, and the
     * elements, values, id, preset, anchor and facing keys must be present for each entry to be
     * rebuilt.
     */
    public static List<DevElement> load(String kind, String name) throws IOException {
        JsonObject root = GSON.fromJson(Files.readString(file(kind, name), StandardCharsets.UTF_8),
                JsonObject.class);
        List<DevElement> out = new ArrayList<>();
        for (JsonElement je : root.getAsJsonArray("elements")) {
            JsonObject o = je.getAsJsonObject();
            Map<String, String> values = new LinkedHashMap<>();
            // Each value is read back with getAsString, so a JSON number comes back as its string
            // form. LinkedHashMap keeps the order the file lists them in.
            o.getAsJsonObject("values").entrySet()
                    .forEach(e -> values.put(e.getKey(), e.getValue().getAsString()));
            DevElement el = new DevElement(o.get("id").getAsString(), o.get("preset").getAsString(),
                    vec(o.getAsJsonArray("anchor")), vec(o.getAsJsonArray("facing")), values);
            // A missing visible key counts as visible, so files written without it load with every
            // element shown.
            el.visible = !o.has("visible") || o.get("visible").getAsBoolean();
            out.add(el);
        }
        return out;
    }

    /**
     * Returns the cleaned base names, sorted, in the form load accepts. Returns an empty list when
     * the folder does not exist yet or listing it fails.
     */
    public static List<String> saved(String kind) {
        Path d = dir(kind);
        if (!Files.isDirectory(d)) return List.of();
        // try-with-resources closes the directory stream that Files.list keeps open.
        try (Stream<Path> files = Files.list(d)) {
            // Keeps only .json entries and cuts the last five characters, so "fire.json" becomes
            // "fire".
            return files.map(p -> p.getFileName().toString())
                    .filter(n -> n.endsWith(".json"))
                    .map(n -> n.substring(0, n.length() - 5))
                    .sorted().toList();
        } catch (IOException e) {
            return List.of();
        }
    }

    /**
     * Stores a vector as a three-number array; the overload below reads indices 0, 1 and 2 back in
     * the same order.
     */
    private static JsonArray vec(Vec3 v) {
        JsonArray a = new JsonArray();
        a.add(v.x); a.add(v.y); a.add(v.z);
        return a;
    }

    private static Vec3 vec(JsonArray a) {
        return new Vec3(a.get(0).getAsDouble(), a.get(1).getAsDouble(), a.get(2).getAsDouble());
    }

    /** Builder-style export: each effect as a {@code vfx.seed(n)...} call, in the
     *  layer it renders (world / item / emitOn), in one ready-to-paste block. */
    public static String exportVfx(List<DevElement> elements) {
        // The generated text refers to world, camPos, t, itemMatrix, buffers, poseStack and model,
        // so the paste site has to provide those names.
        StringBuilder sb = new StringBuilder();
        sb.append("VFXBuilder vfx = VFXBuilder.create().matrix(world).camera(camPos).time(t);\n");
        // uWorld asks for the closing emit/flush, uBody for emitOn against the body, and uShape
        // makes sure the shape preamble is written only once.
        boolean uWorld = false;
        boolean uBody = false;
        boolean uShape = false;
        // No export frame here: shapes are exported in plain world space.
        // Shape elements write into a Layers-space preamble instead of the vfx chain.
        com.github.ixrotro.trnightmare.client.dev.studio.VfxPresets.exportFrame = null;
        // Every element with a known preset is exported here, whether visible or not.
        for (DevElement el : elements) {
            VfxPresets.Preset p = VfxPresets.get(el.preset);
            // An element whose preset name is not registered is skipped without any output.
            if (p == null) continue;
            String body = p.export().code(new VfxPresets.Ctx(null, el.params(), el, 0f, p));
            // Each effect is pinned to its element's studio seed as a long literal, for example
            // vfx.seed(42L).
            String call = "vfx.seed(" + VfxStudio.seed(el) + "L)";
            // Shape code is written as plain statements rather than as a builder call. It relies
            // on the layers, m, cam and seed locals, which are declared just before the first
            // shape, and it sets uWorld so the world emit follows.
            if (p.category() == VfxPresets.Category.SHAPE) {
                if (!uShape) {
                    sb.append("VFXHelper.Layers layers = vfx.layers();\nMatrix4f m = world;\nVec3 cam = camPos;\nlong seed = 0L;\n");
                    uShape = true;
                }
                sb.append(body).append('\n');
                uWorld = true;
                continue;
            }
            switch (p.category()) {
                // Item-layer effects set no flag, so they add no emit or emitOn line by
                // themselves.
                case ITEM -> { sb.append(call).append(".matrix(itemMatrix).").append(body).append(";\n"); }
                case BODY -> { sb.append(call).append(".matrix(null).").append(body).append(";\n"); uBody = true; }
                default -> { sb.append(call).append(".matrix(world).").append(body).append(";\n"); uWorld = true; }
            }
        }
        // A single emit and flush follow all the world-layer calls and shapes. No emit lines are
        // added if nothing used that layer.
        if (uWorld) sb.append("vfx.emit(buffers, world);\nvfx.flush(buffers);\n");
        if (uBody) sb.append("vfx.emitOn(poseStack, buffers, model.body);\n");
        return sb.toString();
    }

    /** The UI half of the export: every element as a code snippet placed at its origin. */
    public static String exportUi(List<DevElement> elements) {
        // Exports every element whose preset is known, visible or not. Each element gets one
        // snippet, followed by a newline.
        StringBuilder sb = new StringBuilder();
        for (DevElement el : elements) {
            UiPresets.Preset p = UiPresets.get(el.preset);
            if (p == null) continue;
            DevParams prm = el.params();
            // The two origin expressions from UiStudio.originCode are passed to the preset's
            // exporter along with the element's params.
            String[] o = UiStudio.originCode(prm);
            sb.append(p.export().code(prm, o[0], o[1], p)).append('\n');
        }
        return sb.toString();
    }

    /** A drop-in {@code public static void <method>(Layers, m, cam, o, facing, t, size, seed)}
     *  {@link VFXHelper.Firing} method that renders every visible shape and effect element,
     *  placed round {@code origin} and turned with its facing, plus the matching
     *  {@code VFXBuilder.Effects} method and {@code VfxPresets} registration line. */
    public static String exportVfxPreset(String name, List<DevElement> elements, DevElement origin) {
        // The same method name is used for the Firing method, the Effects wrapper and the
        // registration line below.
        String method = methodName(name);
        // A facing with squared length under 1e-6 (length under 0.001) is replaced by +Z before
        // Basis.of sees it. The generated preamble at 185 repeats the same fallback.
        Vec3 facing = origin.facing.lengthSqr() < 1.0e-6 ? new Vec3(0, 0, 1) : origin.facing;
        // Sets the shared static frame from the origin's anchor and basis while presets generate
        // their code. The finally block below resets it.
        VfxPresets.exportFrame = new VfxPresets.Frame(origin.anchor, VFXHelper.MathHelper.Basis.of(facing));
        StringBuilder sb = new StringBuilder();
        int shapes = 0;
        int effects = 0;
        try {
        for (DevElement el : elements) {
            VfxPresets.Preset p = VfxPresets.get(el.preset);
            // Only visible shape and effect elements are exported. Unknown presets and BODY or
            // ITEM presets are left out, because the generated method has a single layers/matrix
            // target.
            if (p == null || !el.visible || p.category() == VfxPresets.Category.BODY || p.category() == VfxPresets.Category.ITEM) continue;
            var prm = el.params();
            String body = p.export().code(new VfxPresets.Ctx(null, prm, el, 0f, p));
            if (p.category() == VfxPresets.Category.SHAPE) {
                sb.append(body).append('\n'); shapes++;
            } else {
                // Each effect gets its own seed offset from the method's seed.
                sb.append("vfx.seed(seed + ").append(effects + 1).append("L).").append(body).append(";\n");
                effects++;
            }
        }
        } finally {
            // Cleared even if an export throws midway.
            VfxPresets.exportFrame = null;
        }
        String shapeCode = sb.toString();
        // Locals the exported body may reference.
        StringBuilder preamble = new StringBuilder();
        // Always declares b, whether or not the exported body uses it.
        preamble.append("MathHelper.Basis b = MathHelper.Basis.of(facing.lengthSqr() < 1.0E-6D ? new Vec3(0.0D, 0.0D, 1.0D) : facing);\n");
        // vfx is declared only when at least one effect line refers to it. A shapes-only export
        // gets no builder.
        if (effects > 0) preamble.append("com.github.ixrotro.trnightmare.client.dev.VFXBuilder vfx = com.github.ixrotro.trnightmare.client.dev.VFXBuilder.on(layers).matrix(m).camera(cam).time(t).seed(seed);\n");
        // This is a plain substring test, so any text containing "age" or "level", not only the
        // variable itself, adds the matching local.
        if (shapeCode.contains("age")) preamble.append("float age = t;\n");
        if (shapeCode.contains("level")) preamble.append("net.minecraft.world.level.BlockGetter level = null;\n");
        // The snake form of the method name is used for the registry id and the comment title;
        // dragonFire2 becomes dragon_fire2.
        String pref = snake(method);
        StringBuilder out = new StringBuilder();
        // The result has three sections, each marked with a ===== header: the Firing method, the
        // Effects wrapper and the VfxPresets registration.
        out.append("===== VFXHelper.Firing =====\n");
        out.append("/**\n * ").append(UIBuilder.prettyId(pref)).append(" (world space), made in the Nightmare Dev Studio from ")
                .append(shapes).append(" shape(s)");
        if (effects > 0) out.append(" and ").append(effects).append(" preset(s)");
        out.append(". Everything is placed\n * round {@code o} and turned with {@code facing}; {@code size} scales it and {@code t} is its age in ticks.\n */\n");
        out.append("public static void ").append(method).append("(Layers layers, @Nullable Matrix4f m, Vec3 cam, Vec3 o, Vec3 facing, float t, float size, long seed) {\n");
        // The preamble comes first so its locals are declared before any shape or effect line uses
        // them; indent shifts the whole body one level into the method.
        out.append(indent(preamble + shapeCode)).append("}\n\n");
        out.append("===== VFXBuilder.Effects =====\n");
        out.append("public Effects ").append(method).append("(Vec3 origin, Vec3 facing, float size) {\n");
        // The wrapper passes the builder's layers, matrix, camera, time and seed fields through,
        // together with the caller's origin, facing and size.
        out.append("    VFXHelper.Firing.").append(method).append("(layers, matrix, camera, origin, facing, time, size, seed);\n    return this;\n}\n\n");
        out.append("===== VfxPresets (static block) =====\n");
        // Registers the export as an EFFECT preset with a size spec defaulting to 1.0 and a loop
        // spec defaulting to 0.0. It is drawn at the element's anchor and facing, and it exports
        // as an effects() call.
        out.append("add(\"").append(pref).append("\", Category.EFFECT, specs(Spec.num(\"size\", 1.0D), Spec.num(\"loop\", 0.0D)),\n");
        out.append("        c -> c.timed().effects().").append(method).append("(c.e().anchor, c.e().facing, c.p().f(\"size\")),\n");
        out.append("        c -> \"effects().").append(method).append("(\" + c.pos() + \", \" + c.dir() + \", \" + c.a(\"size\") + \")\");\n");
        return out.toString();
    }

    /** A drop-in {@code Screen} subclass carrying the visible ui elements:
     *  widgets added in {@code init()}, everything else drawn in {@code render()}. */
    public static String exportUiScreen(String name, List<DevElement> elements) {
        // For example, "my menu" produces the class MyMenuScreen.
        String cls = className(name) + "Screen";
        StringBuilder widgets = new StringBuilder();
        StringBuilder render = new StringBuilder();
        for (DevElement el : elements) {
            UiPresets.Preset p = UiPresets.get(el.preset);
            // Hidden elements and unknown presets are left out of the screen.
            if (p == null || !el.visible) continue;
            DevParams prm = el.params();
            String[] o = UiStudio.originCode(prm);
            // Widgets register in init(); draws/strings run every frame in render().
            String snippet = p.export().code(prm, o[0], o[1], p);
            (snippet.startsWith("addRenderableWidget(") ? widgets : render).append(snippet).append('\n');
        }
        StringBuilder sb = new StringBuilder();
        sb.append("import com.github.ixrotro.trnightmare.client.dev.UIBuilder;\n");
        sb.append("import net.minecraft.client.gui.GuiGraphics;\n");
        sb.append("import net.minecraft.client.gui.screens.Screen;\n");
        sb.append("import net.minecraft.network.chat.Component;\n");
        sb.append("import net.minecraft.resources.ResourceLocation;\n\n");
        sb.append("public class ").append(cls).append(" extends Screen {\n");
        sb.append("    public ").append(cls).append("() {\n        super(Component.literal(\"")
                .append(UIBuilder.prettyId(snake(name))).append("\"));\n    }\n\n");
        // Indented twice, eight spaces, so the widget lines sit inside init() within the class
        // body.
        sb.append("    @Override\n    protected void init() {\n").append(indent(indent(widgets.toString()))).append("    }\n\n");
        sb.append("    @Override\n    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {\n");
        // The render snippets are written after super.render, so they run after the screen's
        // default rendering each frame.
        sb.append("        super.render(graphics, mouseX, mouseY, partialTick);\n").append(indent(indent(render.toString()))).append("    }\n}\n");
        return sb.toString();
    }

    /** The parts block only: one {@link VFXHelper.Firing#meshPart} call per visible part. */
    public static String exportItemParts(List<DevElement> parts) {
        // Hidden parts are skipped. Each visible part inlines its baked vertex and quad arrays as
        // literals and uses the fully qualified look constants, because the call is pasted outside
        // Firing.
        StringBuilder sb = new StringBuilder();
        for (DevElement p : parts) {
            if (!p.visible) continue;
            ItemStudio.Baked b = ItemStudio.baked(p);
            sb.append("VFXHelper.Firing.meshPart(layers, m, new double[]{").append(String.join(", ", numbers(b.verts())))
                    .append("}, new int[]{").append(String.join(", ", numbers(b.quads())))
                    .append("}, ").append(itemLook(p, "VFXHelper.Firing.")).append(");\n");
        }
        return sb.toString();
    }

    /** A full item recipe: vertex/face arrays, a {@code Firing.<method>} that
     *  draws them, the {@code Items.<method>} one-liner that reaches it, the
     *  {@code VfxPresets} registration line, the renderer class, the client
     *  extension registration and the model JSON. */
    public static String exportItem(String name, List<DevElement> parts) {
        // pref names the registry id and the model file, cls names the renderer class, and upper
        // prefixes the array constants.
        String method = methodName(name);
        String pref = snake(method);
        String cls = className(name);
        String upper = pref.toUpperCase(Locale.ROOT);
        StringBuilder arrays = new StringBuilder();
        StringBuilder draws = new StringBuilder();
        int i = 0;
        for (DevElement p : parts) {
            if (!p.visible) continue;
            ItemStudio.Baked b = ItemStudio.baked(p);
            // i only advances for visible parts, so the constants run DRAGON_FIRE2_0,
            // DRAGON_FIRE2_1 and so on, with no gaps.
            String k = upper + "_" + i++;
            // Each part gets a vertex array (_V) and a face array (_F), wrapped twelve values per
            // line.
            arrays.append("private static final double[] ").append(k).append("_V = {\n").append(wrap(numbers(b.verts()))).append("};\n");
            arrays.append("private static final int[] ").append(k).append("_F = {\n").append(wrap(numbers(b.quads()))).append("};\n");
            // An empty prefix is used because this call sits inside the generated Firing method,
            // where the material constant resolves unqualified.
            draws.append("meshPart(layers, m, ").append(k).append("_V, ").append(k).append("_F, ")
                    .append(itemLook(p, "")).append(");\n");
        }
        StringBuilder sb = new StringBuilder();
        sb.append("===== VFXHelper.Firing =====\n");
        sb.append(arrays).append('\n');
        sb.append("public static void ").append(method).append("(Layers layers, @Nullable Matrix4f m) {\n").append(indent(draws.toString())).append("}\n\n");
        sb.append("===== VFXBuilder.Items =====\n");
        sb.append("public Items ").append(method).append("() {\n    VFXHelper.Firing.").append(method).append("(layers, matrix);\n    return this;\n}\n\n");
        sb.append("===== VfxPresets (static block) =====\n");
        // Registers the item as an ITEM preset, both drawn and exported through items().
        sb.append("add(\"").append(pref).append("\", Category.ITEM, item(), c -> c.vfx().items().").append(method).append("(), c -> \"items().").append(method).append("()\");\n\n");
        sb.append("===== ").append(cls).append("Renderer.java =====\n");
        sb.append("public class ").append(cls).append("Renderer extends BlockEntityWithoutLevelRenderer {\n");
        sb.append("    public ").append(cls).append("Renderer() {\n");
        sb.append("        super(Minecraft.getInstance().getBlockEntityRenderDispatcher(), Minecraft.getInstance().getEntityModels());\n    }\n\n");
        // The generated renderer draws through the builder's items() call for every display
        // context; the context argument is not used.
        sb.append("    @Override\n    public void renderByItem(ItemStack stack, ItemDisplayContext context, PoseStack poseStack, MultiBufferSource buffers, int light, int overlay) {\n");
        sb.append("        VFXBuilder.create().items().").append(method).append("().done().emit(poseStack, buffers);\n    }\n}\n\n");
        sb.append("===== Client extensions (RegisterClientExtensionsEvent) =====\n");
        // The generated extension creates its renderer the first time it is asked for one and
        // reuses it after that.
        sb.append("event.registerItem(new IClientItemExtensions() {\n    private ").append(cls).append("Renderer renderer;\n\n");
        sb.append("    @Override\n    public BlockEntityWithoutLevelRenderer getCustomRenderer() {\n");
        sb.append("        if (this.renderer == null) {\n            this.renderer = new ").append(cls).append("Renderer();\n        }\n        return this.renderer;\n    }\n");
        sb.append("}, YOUR_ITEM.get());\n\n");
        // The model file is named after the snake id. Its builtin/entity parent lets the custom
        // item renderer draw the item.
        sb.append("===== assets/trnightmare/models/item/").append(pref).append(".json =====\n");
        sb.append("{\n");
        sb.append("  \"parent\": \"minecraft:builtin/entity\",\n");
        sb.append("  \"gui_light\": \"front\",\n");
        sb.append("  \"textures\": {\n    \"particle\": \"minecraft:block/iron_block\"\n  },\n");
        sb.append("  \"display\": {\n");
        sb.append("    \"thirdperson_righthand\": {\"rotation\": [0, -90, 55], \"translation\": [0, 6.75, 0.5], \"scale\": [1.25, 1.25, 1.25]},\n");
        sb.append("    \"thirdperson_lefthand\": {\"rotation\": [0, 90, -55], \"translation\": [0, 6.75, 0.5], \"scale\": [1.25, 1.25, 1.25]},\n");
        sb.append("    \"firstperson_righthand\": {\"rotation\": [0, -90, 25], \"translation\": [1.13, 3.2, 1.13], \"scale\": [1.0, 1.0, 1.0]},\n");
        sb.append("    \"firstperson_lefthand\": {\"rotation\": [0, 90, -25], \"translation\": [1.13, 3.2, 1.13], \"scale\": [1.0, 1.0, 1.0]},\n");
        sb.append("    \"ground\": {\"rotation\": [0, 0, 0], \"translation\": [0, 4.5, 0], \"scale\": [1.025, 1.025, 1.025]},\n");
        sb.append("    \"head\": {\"rotation\": [0, 180, 0], \"translation\": [0, 13, 7], \"scale\": [1, 1, 1]},\n");
        sb.append("    \"fixed\": {\"rotation\": [0, 180, 0], \"translation\": [0, 0, 0], \"scale\": [1, 1, 1]},\n");
        sb.append("    \"gui\": {\"rotation\": [0, 0, 0], \"translation\": [0, 0, 0], \"scale\": [1, 1, 1]}\n");
        sb.append("  }\n}\n");
        return sb.toString();
    }

    /** The trailing literals of a {@code meshPart} call: colour, shade, alpha,
     *  material, outline width and ink colour. {@code call} is
     *  {@code "VFXHelper.Firing."} inline and {@code ""} inside a Firing itself. */
    private static String itemLook(DevElement p, String call) {
        // Colour and shade become six hex digits and ink eight. Alpha is clamped to [0, 1] and
        // outline to at least 0, then divided by 16: alpha 1.4 gives 1.0F and outline 2 gives
        // 0.125F.
        DevParams prm = p.params();
        // The material name is looked up by ItemStudio's index in DevParams.MATERIALS, uppercased
        // and given a MESH_ prefix, so "x" becomes MESH_X.
        String material = "MESH_" + DevParams.MATERIALS.get(ItemStudio.material(p)).toUpperCase(Locale.ROOT);
        String hatch = call + material;
        return String.format(Locale.ROOT, "0x%06X, 0x%06X, %sF, %s, %sF, 0x%08X",
                prm.rgb("color"), prm.rgb("shade"), number(Math.max(0, Math.min(1, prm.d("alpha")))),
                hatch, number(Math.max(0, prm.d("outline")) / 16.0), prm.argb("ink"));
    }

    private static List<String> numbers(double[] v) {
        List<String> out = new ArrayList<>(v.length);
        for (double d : v) out.add(number(d));
        return out;
    }

    private static List<String> numbers(int[] v) {
        List<String> out = new ArrayList<>(v.length);
        for (int d : v) out.add(String.valueOf(d));
        return out;
    }

    /** Compact literal — 1.0 not 1.00000, rounded to 5 decimals. */
    private static String number(double d) {
        // Rounds to five decimals, strips trailing zeros, then puts back a lone ".0": 1.0 gives
        // "1.00000", then "1.", then "1.0", and 0.125 gives "0.125". A tiny negative such as
        // -0.000001 rounds to "-0.0" and is returned as "0.0".
        String s = String.format(Locale.ROOT, "%.5f", d)
                .replaceAll("0+$", "").replaceAll("\\.$", ".0");
        return s.equals("-0.0") ? "0.0" : s;
    }

    /**
     * Writes twelve values per line with an eight-space indent and a comma after every line but
     * the last: 25 values give lines of 12, 12 and 1. An empty list gives an empty string.
     */
    private static String wrap(List<String> xs) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < xs.size(); i += 12) {
            sb.append("        ").append(String.join(", ", xs.subList(i, Math.min(xs.size(), i + 12))));
            sb.append(i + 12 < xs.size() ? ",\n" : "\n");
        }
        return sb.toString();
    }

    /** Writes an export snippet beside the scenes; returns {@code trnightmare_dev/exports/<name>.txt}. */
    public static Path saveExport(String name, String code) throws IOException {
        // Cleans the name the same way as file, but uses a .txt extension in the exports folder
        // and overwrites any earlier export with that name.
        Path path = dir("exports").resolve(name.replaceAll("[^a-zA-Z0-9_\\-]", "_") + ".txt");
        Files.createDirectories(path.getParent());
        Files.writeString(path, code, StandardCharsets.UTF_8);
        return path;
    }

    /**
     * Adds four spaces to non-empty lines only, so blank lines stay empty. split drops trailing
     * empty pieces, so the output always ends with exactly one newline.
     */
    private static String indent(String code) {
        StringBuilder sb = new StringBuilder();
        for (String line : code.split("\n")) sb.append(line.isEmpty() ? "" : "    " + line).append('\n');
        return sb.toString();
    }

    private static String snake(String name) {
        // Splits words of the PascalCase name wherever a lowercase letter or digit is followed by
        // a capital, then lowercases everything: "Dragon Fire! 2" gives dragon_fire2.
        return className(name).replaceAll("([a-z0-9])([A-Z])", "$1_$2").toLowerCase(Locale.ROOT);
    }

    /** {@code dragonFire2} from {@code "Dragon Fire! 2"} — the name the helper and builder share. */
    private static String methodName(String name) {
        String cls = className(name);
        // A name with no letters or digits has an empty class form and falls back to studioEffect.
        return cls.isEmpty() ? "studioEffect"
                : Character.toLowerCase(cls.charAt(0)) + cls.substring(1);
    }

    /**
     * Every run of letters or digits becomes a word with its first character uppercased and the
     * rest unchanged; all other characters are dropped and start a new word.
     */
    private static String className(String name) {
        StringBuilder sb = new StringBuilder();
        boolean up = true;
        for (char c : name.toCharArray()) {
            if (Character.isLetterOrDigit(c)) { sb.append(up ? Character.toUpperCase(c) : c); up = false; }
            else up = true;
        }
        // Adds a leading X so a name starting with a digit still gives a legal Java identifier:
        // "3d box" becomes X3dBox.
        if (!sb.isEmpty() && Character.isDigit(sb.charAt(0))) sb.insert(0, 'X');
        return sb.toString();
    }
}
