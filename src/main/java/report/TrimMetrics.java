/*
 * Holds an immutable pair of trim counts, items and data, with value equality, hashing and a text
 * form.
 */
package report;

public final class TrimMetrics {
    private final int dataTrimmed;
    private final int itemsTrimmed;

    /**
     * component1 and component2 return items and then data, the same order as the constructor's
     * arguments.
     */
    public final int component1() {
        return this.itemsTrimmed;
    }

    public final int component2() {
        return this.dataTrimmed;
    }

    public boolean equals(Object other) {
        if (this != other) {
            return (other instanceof TrimMetrics) && this.itemsTrimmed == ((TrimMetrics) other).itemsTrimmed && this.dataTrimmed == ((TrimMetrics) other).dataTrimmed;
        }
        return true;
    }

    public int hashCode() {
        // Integer.hashCode returns the value itself, so 2 items and 5 data hash to 2 * 31 + 5 =
        // 67.
        return Integer.hashCode(this.itemsTrimmed) * 31 + Integer.hashCode(this.dataTrimmed);
    }

    public String toString() {
        return "TrimMetrics(itemsTrimmed=" + this.itemsTrimmed + ", dataTrimmed=" + this.dataTrimmed + ")";
    }

    public TrimMetrics(int itemsTrimmed, int dataTrimmed) {
        this.itemsTrimmed = itemsTrimmed;
        this.dataTrimmed = dataTrimmed;
    }

    public final int getDataTrimmed() {
        return this.dataTrimmed;
    }

    public final int getItemsTrimmed() {
        return this.itemsTrimmed;
    }
}
