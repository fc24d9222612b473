/*
 * Declares a receiver for report metadata maps, a context string and trimmed item and data counts.
 */
package report;

import java.util.Map;

public interface ReportSink {
    Map getMetadata();

    void mergeMetadata(Map map);

    void recordTrim(int itemsTrimmed, int dataTrimmed);

    void recordTrimSample(int itemsTrimmed, int dataTrimmed);

    void setContext(String str);

    void setMetadata(Map map);
}
