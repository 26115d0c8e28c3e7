/*
 * Loads a UTF-8 string table into an array with one entry per line and serves entries by index,
 * optionally filling numbered {k} placeholders from an argument array. The constructor counts the
 * newlines first to size the array, then cuts out each line, drops a trailing carriage return and
 * turns each backslash-n pair into a real line break.
 */
import java.io.IOException;
import java.io.InputStream;

/**
 * A string table resource: UTF-8 text, one entry per line (index = line number, from 0); the two
 * characters \n inside an entry stand for a line break.
 */
public class StringTable {
    private String[] entries;

    public StringTable(InputStream in) throws IOException {
        String text = new String(GameBase.readAll(in), "UTF-8");
        // Starts at 1 because n newlines give n + 1 entries, so a text that ends in '\n' gets a
        // last empty entry: "a\nb\n" gives "a", "b" and "".
        int lines = 1;
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) == '\n') {
                lines++;
            }
        }
        entries = new String[lines];
        int start = 0;
        for (int i = 0; i < lines; i++) {
            // No newline is found only on the last line, which then runs to the end of the text.
            int end = text.indexOf('\n', start);
            if (end < 0) {
                end = text.length();
            }
            String line = text.substring(start, end);
            // Dropping the carriage return makes files with CRLF line ends give the same entries.
            if (line.endsWith("\r")) {
                line = line.substring(0, line.length() - 1);
            }
            entries[i] = unescape(line);
            start = end + 1;
        }
    }

    private static String unescape(String s) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // A backslash at the end, or one followed by anything but 'n', is kept as written.
            if (c == '\\' && i + 1 < s.length() && s.charAt(i + 1) == 'n') {
                sb.append('\n');
                i++;
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    public String get(int index) {
        return entries[index];
    }

    /** Entry index with each {k} replaced by args[k]. */
    public String format(int index, String[] args) {
        String s = entries[index];
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < s.length(); i++) {
            int k = i + 1;
            int arg = 0;
            // Collects the digits after a '{': for "{12}" this ends with arg 12 and k on the '}'.
            while (s.charAt(i) == '{' && k < s.length() && s.charAt(k) >= '0' && s.charAt(k) <= '9') {
                arg = arg * 10 + s.charAt(k) - '0';
                k++;
            }
            // At least one digit and a closing '}' are needed, and the index must exist in args;
            // otherwise the '{' is copied as literal text. Setting i to k skips the whole
            // placeholder.
            if (k > i + 1 && k < s.length() && s.charAt(k) == '}' && arg < args.length) {
                sb.append(args[arg]);
                i = k;
            } else {
                sb.append(s.charAt(i));
            }
        }
        return sb.toString();
    }
}
