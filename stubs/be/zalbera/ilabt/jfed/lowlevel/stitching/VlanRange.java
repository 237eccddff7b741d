package be.zalbera.ilabt.jfed.lowlevel.stitching;

/**
 * Stand-in for the federation client library's number range: a comma separated list of numbers
 * and inclusive ranges, e.g. "22", "2000-2100" or "5,7-9". Here it holds a proxy's port range.
 */
public class VlanRange {
    private final int first;

    /**
     * @throws IllegalArgumentException when the text is not such a list, or is empty
     */
    public VlanRange(String range) {
        if (range == null)
            throw new IllegalArgumentException("no range given");
        Integer lowest = null;
        for (String part : range.split(",")) {
            String p = part.trim();
            if (p.isEmpty())
                continue;
            int from;
            try {
                int dash = p.indexOf('-', 1);
                from = Integer.parseInt((dash < 0 ? p : p.substring(0, dash)).trim());
                if (dash >= 0 && Integer.parseInt(p.substring(dash + 1).trim()) < from)
                    throw new IllegalArgumentException("descending range \"" + p + "\" in \"" + range + "\"");
            } catch (NumberFormatException e) {
                throw new IllegalArgumentException("invalid range \"" + range + "\"", e);
            }
            if (lowest == null || from < lowest)
                lowest = from;
        }
        if (lowest == null)
            throw new IllegalArgumentException("empty range \"" + range + "\"");
        this.first = lowest;
    }

    /**
     * The lowest value in the range.
     */
    public int getFirst() {
        return first;
    }
}
