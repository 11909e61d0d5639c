// Stand-in for the 3DEXPERIENCE server (the host mql / matrix API), not the real thing.
package matrix.db;

import java.util.Locale;
import matrix.util.MatrixException;

/**
 * Role is dropped here, unlike the real Context.
 */
public class Context {
    private String user = "";
    private boolean connected;

    public Context(String host) {
    }

    public void setUser(String user) {
        this.user = user;
    }

    public void setPassword(String password) {
    }

    public void setLocale(Locale locale) {
    }

    public void setRole(String role) {
    }

    public String getUser() {
        return user;
    }

    /** Loads the store; no password check. */
    public void connect() throws MatrixException {
        Store.load();
        connected = true;
    }

    public void disconnect() {
        connected = false;
    }

    public boolean isConnected() {
        return connected;
    }
}
