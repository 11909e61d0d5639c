import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Runs the host's mql (matrix.db.Mql), or another main class, in a child JVM as users do,
 * in a folder of its own that holds the database file matrix.db.
 */
final class MqlRunner {

    private static final String CLASS_PATH = new File("target/classes").getAbsolutePath() + File.pathSeparator
            + new File("target/lib").getAbsolutePath() + File.separator + "*";

    final File dir;
    int exit;
    String out;
    String err;

    MqlRunner() throws IOException {
        // A fresh folder per runner, so each test has a database of its own.
        dir = Files.createTempDirectory("mql").toFile();
    }

    /** Runs the MQL commands, one an argument. */
    MqlRunner mql(String... commands) throws Exception {
        return java("matrix.db.Mql", commands);
    }

    MqlRunner java(String main, String... args) throws Exception {
        // The same JVM that runs the tests; matrix.db is relative to the working directory, which
        // is dir.
        List<String> command = new ArrayList<>(Arrays.asList(System.getProperty("java.home") + "/bin/java",
                "-Dmatrix.db=matrix.db", "-cp", CLASS_PATH, main));
        command.addAll(Arrays.asList(args));
        File outFile = new File(dir, ".out");
        File errFile = new File(dir, ".err");
        // Output goes to files, not pipes, so a child writing a lot cannot block; each run
        // overwrites them.
        exit = new ProcessBuilder(command).directory(dir).redirectOutput(outFile).redirectError(errFile)
                .start().waitFor();
        out = read(".out");
        err = read(".err");
        return this;
    }

    /** Runs the commands and fails when one fails. */
    String check(String... commands) throws Exception {
        // Success is judged only by the exit code; output on stderr alone does not fail.
        mql(commands);
        if (exit != 0) {
            throw new AssertionError("mql failed: " + err);
        }
        return out;
    }

    void write(String name, String text) throws IOException {
        Files.write(new File(dir, name).toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    String read(String name) throws IOException {
        return new String(Files.readAllBytes(new File(dir, name).toPath()), StandardCharsets.UTF_8);
    }
}
