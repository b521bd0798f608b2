/*
 * Lists the states of a leader job, each with a fixed numeric id; byId maps an id back and returns
 * IDLE for any unknown id.
 */
package com.github.ixrotro.trnightmare.feature.leader;

public enum JobState {
    IDLE(0),
    WORKING(1),
    RETURNING(2),
    WAITING(3),
    FAILED(4),
    CANCELLED(5);

    private final int id;

    JobState(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    public static JobState byId(int id) {
        for (JobState s : values()) {
            if (s.id == id) return s;
        }
        return IDLE;
    }
}
