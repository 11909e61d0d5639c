// Stand-in for the 3DEXPERIENCE server (the host mql / matrix API), not the real thing.
package matrix.db;

import java.io.ByteArrayInputStream;
import java.util.*;
import java.util.stream.Collectors;
import matrix.db.Store.Bus;
import matrix.util.MatrixException;

/** Runs the few MQL commands the programs use against the Store. */
public class MQLCommand {
    private String result = "";
    private String error = "";
    private List<String> w;
    private Store db;

    public MQLCommand() {
    }

    public String getResult() {
        return result;
    }

    public String getError() {
        return error;
    }

    public boolean executeCommand(Context ctx, String mql, List<String> args) throws MatrixException {
        if (!ctx.isConnected()) throw new MatrixException("Context is not connected");
        result = "";
        error = "";
        synchronized (Store.class) {
            try {
                w = words(mql, args);
                db = Store.db;
                StringBuilder out = new StringBuilder();
                if (run(out) && db.snap == null) db.save();
                result = out.toString();
                return true;
            } catch (MatrixException e) {
                error = e.getMessage();
            } catch (Exception e) {
                error = "Cannot run '" + mql + "': " + e;
            }
            return false;
        }
    }

    /** Splits a command into words: quotes group words, [...] does not split, $n is replaced by args. */
    public static List<String> words(String mql, List<String> args) {
        String s = mql.trim();
        if (s.endsWith(";")) s = s.substring(0, s.length() - 1);
        List<String> out = new ArrayList<>();
        StringBuilder b = new StringBuilder();
        boolean in = false;
        char quote = 0;
        int depth = 0;
        for (char c : s.toCharArray()) {
            if (quote != 0) {
                if (c == quote) quote = 0;
                else b.append(c);
            } else if ((c == '"' || c == '\'') && depth == 0) {
                quote = c;
                in = true;
            } else if (Character.isWhitespace(c) && depth == 0) {
                if (in) out.add(word(b.toString(), args));
                b.setLength(0);
                in = false;
            } else {
                if (c == '[') depth++;
                if (c == ']' && depth > 0) depth--;
                b.append(c);
                in = true;
            }
        }
        if (in) out.add(word(b.toString(), args));
        return out;
    }

    private static String word(String s, List<String> args) {
        return s.matches("\\$[1-9][0-9]*") ? args.get(Integer.parseInt(s.substring(1)) - 1) : s;
    }

    private String k(int i) {
        return i < w.size() ? w.get(i).toLowerCase() : "";
    }

    private static boolean glob(String pattern, String s) {
        return s.matches("\\Q" + pattern.replace("*", "\\E.*\\Q") + "\\E");
    }

    private static MatrixException err(String msg) {
        return new MatrixException(msg);
    }

    /** Runs the command; returns true when it changed the store. */
    private boolean run(StringBuilder out) throws Exception {
        String cmd = k(0) + " " + k(1);
        switch (cmd) {
            case "start transaction":
                if (db.snap != null) throw err("A transaction is already active");
                db.snap = db.bytes();
                return false;
            case "commit transaction":
                if (db.snap == null) return false;
                db.snap = null;
                return true;
            case "abort transaction":
                if (db.snap != null) Store.db = (Store) Store.read(new ByteArrayInputStream(db.snap));
                return false;
            case "add bus": {
                if (find(2) != null) throw err("Business object '" + tnr(2) + "' already exists");
                Bus b = new Bus();
                b.type = w.get(2);
                b.name = w.get(3);
                b.rev = w.get(4);
                b.id = "1.1." + ++db.next;
                setAttrs(b, 5);
                db.bus.add(b);
                return true;
            }
            case "modify bus":
                setAttrs(get(2), 5);
                return true;
            case "delete bus": {
                Bus b = get(2);
                db.bus.remove(b);
                db.conn.removeIf(c -> c[1].equals(b.id) || c[2].equals(b.id));
                return true;
            }
            case "temp query":
                if (!k(2).equals("bus")) break;
                print(db.bus.stream().filter(b -> glob(w.get(3), b.type) && glob(w.get(4), b.name)
                        && glob(w.get(5), b.rev)), k(6).equals("select") ? 7 : w.size(), out);
                return false;
            case "add connection":
                db.conn.add(new String[] {w.get(2), get(4).id, get(8).id});
                return true;
            case "expand bus": {
                String from = get(2).id;
                Set<String> ids = db.conn.stream().filter(c -> c[1].equals(from) && glob(w.get(7), c[0]))
                        .map(c -> c[2]).collect(Collectors.toSet());
                int s = k(8).equals("select") ? (k(9).equals("bus") ? 10 : 9) : w.size();
                print(db.bus.stream().filter(b -> ids.contains(b.id)), s, out);
                return false;
            }
            case "add person":
                if (db.person.containsKey(w.get(2))) throw err("Person '" + w.get(2) + "' already exists");
                db.person.put(w.get(2), new ArrayList<>());
                return true;
            case "modify person": {
                List<String[]> as = db.person.get(w.get(2));
                if (as == null) throw err("Person '" + w.get(2) + "' does not exist");
                String p = w.get(5), e = w.get(7);
                String[] a = as.stream().filter(x -> x[0].equals(p) && x[1].equals(e)).findFirst().orElse(null);
                if (k(3).equals("add")) {
                    if (a != null) a[2] = w.get(9);
                    else as.add(new String[] {p, e, w.get(9)});
                } else if (a != null) as.remove(a);
                else throw err("Person '" + w.get(2) + "' has no product " + p + " on " + e);
                return true;
            }
            case "list person":
                for (Map.Entry<String, List<String[]>> p : db.person.entrySet()) {
                    if (!glob(w.get(2), p.getKey())) continue;
                    out.append("person ").append(p.getKey()).append('\n');
                    if (k(3).equals("select") && k(4).equals("onlineinstance.casualhour.product"))
                        for (String[] a : p.getValue())
                            out.append("    onlineinstance[").append(a[1]).append("].casualhour[").append(a[2])
                                    .append("].product = ").append(a[0]).append('\n');
                }
                return false;
            case "add product":
                if (!db.product.add(w.get(2))) throw err("Product '" + w.get(2) + "' already exists");
                return true;
            case "delete product":
                if (!db.product.remove(w.get(2))) throw err("Product '" + w.get(2) + "' does not exist");
                return true;
            case "list product":
                for (String p : db.product) if (glob(w.get(2), p)) out.append(p).append('\n');
                return false;
        }
        // Any command other than the cases above fails here, whereas the real MQL engine accepts
        // many more commands and clauses.
        throw err("Unknown command: " + String.join(" ", w));
    }

    private String tnr(int i) {
        return w.get(i) + " " + w.get(i + 1) + " " + w.get(i + 2);
    }

    private Bus find(int i) {
        for (Bus b : db.bus)
            if (b.type.equals(w.get(i)) && b.name.equals(w.get(i + 1)) && b.rev.equals(w.get(i + 2))) return b;
        return null;
    }

    private Bus get(int i) throws MatrixException {
        Bus b = find(i);
        if (b == null) throw err("Business object '" + tnr(i) + "' does not exist");
        return b;
    }

    private void setAttrs(Bus b, int i) {
        for (; i + 1 < w.size(); i += 2) b.attrs.put(w.get(i), w.get(i + 1));
    }

    private void print(java.util.stream.Stream<Bus> found, int sel, StringBuilder out) {
        found.sorted(Comparator.comparing((Bus b) -> b.type).thenComparing(b -> b.name).thenComparing(b -> b.rev))
                .forEach(b -> {
                    out.append(b.type).append(' ').append(b.name).append(' ').append(b.rev).append('\n');
                    for (String s : w.subList(Math.min(sel, w.size()), w.size())) {
                        // Only id, type, name, revision and attribute[...] are resolved; other
                        // selectables such as current or owner print nothing in this stub, unlike
                        // MQL.
                        String v = s.equals("id") ? b.id : s.equals("type") ? b.type : s.equals("name") ? b.name
                                : s.equals("revision") ? b.rev
                                : s.startsWith("attribute[") && s.endsWith("]")
                                        ? b.attrs.get(s.substring(10, s.length() - 1)) : null;
                        if (v != null) out.append("    ").append(s).append(" = ").append(v).append('\n');
                    }
                });
    }
}
