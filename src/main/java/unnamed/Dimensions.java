package unnamed;

/**
 * A report window in minutes since midnight: from start to end.
 */
final class Dimensions {
    /**
     * 90 means 01:30.
     */
    final int start;

    final int end;

    Dimensions(ReportScheduler scheduler, int start, int end) {
        this.start = start;
        this.end = end;
    }
}
