// Stand-in for the 3DEXPERIENCE server (the host mql / matrix API), not the real thing.
package matrix.db;

import java.io.*;
import java.util.*;
import matrix.util.MatrixException;

/** The database: one per JVM, Java-serialized to the file named by the system property matrix.db. */
class Store implements Serializable {
    private static final long serialVersionUID = 1L;

    static class Bus implements Serializable {
        private static final long serialVersionUID = 1L;
        String type, name, rev, id;
        LinkedHashMap<String, String> attrs = new LinkedHashMap<>();
    }

    static Store db;

    List<Bus> bus = new ArrayList<>();
    List<String[]> conn = new ArrayList<>(); // rel, from id, to id
    TreeMap<String, List<String[]>> person = new TreeMap<>(); // name -> {product, onlineinstance, casualhour}
    TreeSet<String> product = new TreeSet<>();
    int next;
    transient byte[] snap; // state at start transaction; null = no transaction

    static File file() {
        return new File(System.getProperty("matrix.db", "matrix.db"));
    }

    /**
     * The file is read only once per JVM, so other processes' later writes go unseen, unlike the
     * shared server database.
     */
    static synchronized void load() throws MatrixException {
        if (db != null) return;
        try {
            db = file().exists() ? (Store) read(new FileInputStream(file())) : new Store();
        } catch (Exception e) {
            throw new MatrixException("Cannot read " + file() + ": " + e);
        }
    }

    static Object read(InputStream in) throws Exception {
        try (ObjectInputStream o = new ObjectInputStream(in)) {
            return o.readObject();
        }
    }

    byte[] bytes() throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        try (ObjectOutputStream o = new ObjectOutputStream(b)) {
            o.writeObject(this);
        }
        return b.toByteArray();
    }

    void save() throws IOException {
        try (FileOutputStream f = new FileOutputStream(file())) {
            f.write(bytes());
        }
    }
}
