package eu.telnoro.manta.thesis.ljarrah.rules.engine.model.manta;

/**
 * Interval of revisions [start, end]; the values are kept exactly as given.
 */
public class RevisionInterval {
    private final double start;
    private final double end;

    /**
     * Interval holding the single revision [revision, revision].
     */
    public RevisionInterval(double revision) {
        this(revision, revision);
    }

    public RevisionInterval(double start, double end) {
        this.start = start;
        this.end = end;
    }

    public double getStart() {
        return start;
    }

    public double getEnd() {
        return end;
    }

    @Override
    public String toString() {
        return "[" + start + ", " + end + "]";
    }
}
