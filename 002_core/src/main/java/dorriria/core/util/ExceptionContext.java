package dorriria.core.util;

import java.util.LinkedList;

/**
 * Something a problem happens in; the current one prefaces the message of a new problem.
 * Contexts are kept as a stack per thread.
 */
public abstract class ExceptionContext {

    private static final ThreadLocal<LinkedList<ExceptionContext>> STACK = new ThreadLocal<LinkedList<ExceptionContext>>() {
        @Override protected LinkedList<ExceptionContext> initialValue() { return new LinkedList<ExceptionContext>(); }
    };

    public abstract String getExceptionPreface();

    public static void start(ExceptionContext context) {
        // Every start needs a matching end on the same thread, or later problems get the wrong
        // preface.
        STACK.get().push(context);
    }

    public static void end() {
        // Popping an empty stack throws NoSuchElementException.
        STACK.get().pop();
    }

    public static ExceptionContext current() {
        // Null when no context has been started on this thread.
        return STACK.get().peek();
    }
}
