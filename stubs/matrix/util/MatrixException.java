// Stand-in for the 3DEXPERIENCE server (the host mql / matrix API), not the real thing.
package matrix.util;

public class MatrixException extends Exception {
    public MatrixException(String message) {
        super(message);
    }
}
