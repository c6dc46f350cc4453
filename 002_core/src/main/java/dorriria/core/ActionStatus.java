package dorriria.core;

public enum ActionStatus {
    todo,
    done;

    public String displayString() {
        return "[" + name() + "]";
    }
}
