/* Stands in for the host platform: prints each line to standard output. */
package kd.bos.logging;

public class Log {
    private final String name;

    Log(String name) {
        this.name = name;
    }

    public void info(String message) {
        System.out.println("INFO " + name + ": " + message);
    }

    public void error(String message, Throwable error) {
        System.out.println("ERROR " + name + ": " + message + ": " + error.getMessage());
    }
}
