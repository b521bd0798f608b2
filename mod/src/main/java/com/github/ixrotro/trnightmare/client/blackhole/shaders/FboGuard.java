/*
 * Snapshots the current OpenGL draw, read and combined framebuffer bindings, the viewport and the
 * scissor state, then puts them back later. Each instance holds one snapshot, so save must run
 * before restore on the same instance and GL context. A second save overwrites the first. restore
 * without any save binds framebuffer 0, sets a zero-sized viewport and disables scissoring.
 */
package com.github.ixrotro.trnightmare.client.blackhole.shaders;

import static org.lwjgl.opengl.GL11.GL_SCISSOR_BOX;
import static org.lwjgl.opengl.GL11.GL_SCISSOR_TEST;
import static org.lwjgl.opengl.GL11.GL_VIEWPORT;
import static org.lwjgl.opengl.GL11.glDisable;
import static org.lwjgl.opengl.GL11.glEnable;
import static org.lwjgl.opengl.GL11.glGetIntegerv;
import static org.lwjgl.opengl.GL11.glIsEnabled;
import static org.lwjgl.opengl.GL11.glScissor;
import static org.lwjgl.opengl.GL11.glViewport;
import static org.lwjgl.opengl.GL30.GL_DRAW_FRAMEBUFFER;
import static org.lwjgl.opengl.GL30.GL_DRAW_FRAMEBUFFER_BINDING;
import static org.lwjgl.opengl.GL30.GL_FRAMEBUFFER;
import static org.lwjgl.opengl.GL30.GL_FRAMEBUFFER_BINDING;
import static org.lwjgl.opengl.GL30.GL_READ_FRAMEBUFFER;
import static org.lwjgl.opengl.GL30.GL_READ_FRAMEBUFFER_BINDING;
import static org.lwjgl.opengl.GL30.glBindFramebuffer;
import static org.lwjgl.opengl.GL30.glGetInteger;

/** Guarda/restaura estado del FBO y viewport alrededor de passes que cambian bindings. */
public final class FboGuard {
    /**
     * Framebuffer names as read back from GL; 0 means the default framebuffer.
     */
    int draw, read, fb;
    final int[] vp = new int[4];
    /**
     * Filled only when scissor testing was on; restore reads it only in that case.
     */
    final int[] sc = new int[4];
    boolean hadScissor;

    public void save() {
        draw = glGetInteger(GL_DRAW_FRAMEBUFFER_BINDING);
        read = glGetInteger(GL_READ_FRAMEBUFFER_BINDING);
        fb   = glGetInteger(GL_FRAMEBUFFER_BINDING);
        glGetIntegerv(GL_VIEWPORT, vp);
        hadScissor = glIsEnabled(GL_SCISSOR_TEST);
        if (hadScissor) {
            glGetIntegerv(GL_SCISSOR_BOX, sc);
        }
    }

    public void restore() {
        // GL_FRAMEBUFFER sets both targets, so it goes first to keep the separate read binding
        glBindFramebuffer(GL_FRAMEBUFFER, fb);
        glBindFramebuffer(GL_DRAW_FRAMEBUFFER, draw);
        glBindFramebuffer(GL_READ_FRAMEBUFFER, read);
        // Viewport order is x, y, width, height, as glGetIntegerv stored it.
        glViewport(vp[0], vp[1], vp[2], vp[3]);
        if (hadScissor) {
            glEnable(GL_SCISSOR_TEST);
            glScissor(sc[0], sc[1], sc[2], sc[3]);
        } else {
            glDisable(GL_SCISSOR_TEST);
        }
    }
}
