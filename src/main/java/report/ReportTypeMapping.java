package report;

// Switch table for ReportType: maps each constant's ordinal to its case index.
public abstract class ReportTypeMapping {
    /**
     * Sized by the enum, indexed by ordinal(). A constant left out keeps 0, which matches no case,
     * since case indices start at 1.
     */
    public static final int[] $SwitchMap$report$ReportType = new int[ReportType.values().length];

    static {
        $SwitchMap$report$ReportType[ReportType.ERROR_REQUEST.ordinal()] = 1;
        $SwitchMap$report$ReportType[ReportType.SESSION_REQUEST.ordinal()] = 2;
        $SwitchMap$report$ReportType[ReportType.IO.ordinal()] = 3;
        $SwitchMap$report$ReportType[ReportType.INTERNAL_REPORT.ordinal()] = 4;
        $SwitchMap$report$ReportType[ReportType.DEFAULT.ordinal()] = 5;
    }
}
