package be.zalbera.ilabt.jfed.lowlevel.stitching;

/**
 * Stand-in for the federation client library's number range: a comma separated list of numbers
 * and inclusive ranges, e.g. "22", "2000-2100" or "5,7-9". Here it holds a proxy's port range.
 */
public class VlanRange {
    private final int first;

    /**
     * @throws NumberFormatException when the text is not such a list
     */
    public VlanRange(String range) {
        int lowest = Integer.MAX_VALUE;
        for (String part : range.split(","))
            lowest = Math.min(lowest, Integer.parseInt(part.split("-")[0].trim()));
        this.first = lowest;
    }

    /**
     * The lowest value in the range.
     */
    public int getFirst() {
        return first;
    }
}
