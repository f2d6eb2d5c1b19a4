package ozl.startup;

/** Maps a nanosecond clock onto the local timeline of the current scene. */
public final class AnimationClock {
    /**
     * Long.MIN_VALUE as a sentinel makes the first call reset the origin for any real epoch.
     */
    private long epoch = Long.MIN_VALUE;
    private long origin;
    private String scene = "";

    /**
     * Returns seconds since the epoch or scene last changed, e.g. origin 1_000_000_000 and nanos
     * 2_500_000_000 give 1.5.
     */
    public double seconds(long startEpoch, String scene, long nanos) {
        // Restart the timeline whenever the epoch or the scene changes.
        if (epoch != startEpoch || !this.scene.equals(scene)) {
            epoch = startEpoch;
            this.scene = scene;
            origin = nanos;
        }
        // Never report negative elapsed time.
        return Math.max(0, (nanos - origin) / 1_000_000_000D);
    }
}
