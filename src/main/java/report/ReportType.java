/*
 * Lists five report kinds, DEFAULT among them.
 */
package report;

public enum ReportType {
    ERROR_REQUEST,
    SESSION_REQUEST,
    IO,
    INTERNAL_REPORT,
    DEFAULT
}
