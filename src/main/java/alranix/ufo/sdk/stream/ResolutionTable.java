/*
 * A value of 2 selects sizes[1], 1280 by 720; each entry is width, then height.
 */
package alranix.ufo.sdk.stream;

/**
 * Frame sizes by the video-info byte of a stream packet's header, which is 1-based into sizes.
 */
public final class ResolutionTable {
    public static final int[][] sizes = {{640, 480}, {1280, 720}, {1920, 1080}};

    private ResolutionTable() {
    }
}
