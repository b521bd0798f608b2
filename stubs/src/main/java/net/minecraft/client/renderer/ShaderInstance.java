// Stand-in for Minecraft's ShaderInstance: a named shader keeping its uniforms and samplers; no GL.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.shaders.Uniform;
import com.mojang.blaze3d.vertex.VertexFormat;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceProvider;

public class ShaderInstance {
    private final String name;
    private final VertexFormat format;
    private final Map<String, Uniform> uniforms = new HashMap<>();
    private final Map<String, Object> samplers = new HashMap<>();

    /**
     * The provider is ignored and nothing is loaded, unlike Minecraft, which reads the shader's
     * definition and programs through it.
     */
    public ShaderInstance(ResourceProvider provider, ResourceLocation id, VertexFormat format) throws IOException { this(id.toString(), format); }
    public ShaderInstance(ResourceProvider provider, String name, VertexFormat format) throws IOException { this(name, format); }
    ShaderInstance(String name, VertexFormat format) { this.name = name; this.format = format; }
    public String getName() { return name; }
    public Uniform getUniform(String n) { return uniforms.get(n); }
    public Uniform safeGetUniform(String n) { return uniforms.computeIfAbsent(n, Uniform::new); }
    public void setSampler(String n, Object texture) { samplers.put(n, texture); }
    public void apply() {}
    public void clear() {}
}
