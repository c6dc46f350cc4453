/*
 * Prints log lines through a tree of loggers: each line climbs its parents to the root, which
 * writes it to standard output. Heading sub-loggers indent by four spaces and print their heading
 * through the parent only when they first emit, switch sub-loggers drop everything while the
 * switch is off, and a provisional heading is printed raw before the next line unless prime()
 * clears it.
 */
package dorriria.util;

import dorriria.api.log.ILogger;
import dorriria.api.log.ISwitch;

import java.io.PrintWriter;
import java.io.StringWriter;

public class Logger implements ILogger {

    private final Logger parent;
    private final ISwitch sw;
    private final String indent;
    private String heading;     // printed through the parent before the first line
    private String provisional;

    private Logger(Logger parent, ISwitch sw, String indent, String heading) {
        this.parent = parent;
        this.sw = sw;
        this.indent = indent;
        this.heading = heading;
    }

    public static Logger newRootLogger() {
        return new Logger(null, null, "", null);
    }

    public Logger newSubLogger(ISwitch sw) {
        return new Logger(this, sw, "", null);
    }

    public Logger newSubLogger(String heading) {
        return new Logger(this, null, "    ", heading);
    }

    @Override
    public void log(String msg) {
        emit(String.valueOf(msg), false);
    }

    @Override
    public void log(Throwable t) {
        StringWriter w = new StringWriter();
        t.printStackTrace(new PrintWriter(w));
        // Each stack-trace line is logged separately, so indentation and headings apply per line.
        w.toString().lines().forEach(this::log);
    }

    @Override
    public void prime() {
        provisional = null;
        System.out.flush();
    }

    @Override
    public void setProvisionalHeading(String heading) {
        provisional = heading;
    }

    // raw text is printed as is, otherwise as indented line(s)
    private void emit(String text, boolean raw) {
        if (sw != null && !sw.isOn()) {
            return;
        }
        if (heading != null) {
            String h = heading;
            // Cleared before printing so the heading appears once, however many lines follow.
            heading = null;
            parent.emit(h, false);
        }
        if (provisional != null) {
            String p = provisional;
            provisional = null;
            emit(p, true);
        }
        if (!raw && !indent.isEmpty()) {
            // Each level adds its own indent as text climbs, so a line two heading levels down
            // starts with eight spaces.
            text = indent + text.replace("\n", "\n" + indent);
        }
        if (parent != null) {
            parent.emit(text, raw);
        } else if (raw) {
            System.out.print(text);
        } else {
            System.out.println(text);
        }
    }
}
