package com.github.ixrotro.trnightmare.entity.ai.mind;

/**
 * One reason for a creature to act. Drives are tried in priority order; the first
 * whose {@link #canStart} passes is started with {@link #start}. A live drive is
 * asked {@link #tick} every mind tick and returns false once it is finished.
 *
 * <p>{@link #urgent} drives may run even while the body is busy;
 * {@link #interruptible} drives yield to a newly startable higher-priority drive;
 * {@link #claimsMovement} drives take control of the body's movement.
 */
public abstract class Drive {

    /**
     * Reported by activeDrive as a trace of the current intent.
     */
    public abstract String id();

    public boolean urgent() {
        return false;
    }

    /**
     * Return false to run without setting the mind's claimed flag.
     */
    public boolean claimsMovement() {
        return true;
    }

    public boolean interruptible() {
        return true;
    }

    /**
     * Asked only on scan ticks, every 5 ticks, including while another drive runs, which lets it
     * preempt that drive.
     */
    public abstract boolean canStart(MindContext ctx);

    /**
     * Called once the drive becomes current, just before its first tick in the same mind tick.
     */
    public void start(MindContext ctx) {
    }

    /** @return false when the drive has nothing left to do. */
    public abstract boolean tick(MindContext ctx);

    /** Called whenever the drive stops driving, however that happened. */
    public void stop(MindContext ctx) {
    }
}
