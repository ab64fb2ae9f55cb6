package unnamed;

/**
 * A report window in minutes since midnight: width is its start, height its end.
 */
final class Dimensions {
    final int width;

    final int height;

    Dimensions(ReportScheduler scheduler, int width, int height) {
        this.width = width;
        this.height = height;
    }
}
