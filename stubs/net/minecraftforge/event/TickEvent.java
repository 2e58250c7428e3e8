// Stand-in for Forge's tick events: the host posts a RenderTickEvent at the START and END of each frame.
package net.minecraftforge.event;

public class TickEvent {

    public enum Phase {
        START,
        END
    }

    public final Phase phase;

    protected TickEvent(Phase phase) {
        this.phase = phase;
    }

    public static class RenderTickEvent extends TickEvent {

        public RenderTickEvent(Phase phase) {
            super(phase);
        }
    }
}
