// Stand-in for the platform (kd.bos): logger; writes to stderr when -Dkd.log is set.
package kd.bos.logging;

public class Log {
    private final String name;

    Log(String name) {
        this.name = name;
    }

    public void info(String message) {
        if (System.getProperty("kd.log") != null) {
            System.err.println("INFO " + name + " " + message);
        }
    }

    public void error(String message, Throwable e) {
        System.err.println("ERROR " + name + " " + message + " " + e);
    }
}
