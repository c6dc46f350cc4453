package dorriria.util;

public class StringUtil {

    // pads s with spaces on the right up to width
    public static String rpad(int width, String s) {
        // Never truncates: a string already width long or longer comes back unchanged. A null s
        // throws.
        return s.length() >= width ? s : s + " ".repeat(width - s.length());
    }
}
