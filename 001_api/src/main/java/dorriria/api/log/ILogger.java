package dorriria.api.log;

/**
 * Build output; provisional headings let a section with nothing to show stay silent.
 */
public interface ILogger {

    void log(String msg);

    void log(Throwable t);

    /**
     * Drops a pending provisional heading and flushes the output.
     */
    void prime();

    /**
     * A heading printed only if a line follows it; null clears it.
     */
    void setProvisionalHeading(String heading);
}
