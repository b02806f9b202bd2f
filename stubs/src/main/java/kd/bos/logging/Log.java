// Stand-in for the host platform's API: a logger.
package kd.bos.logging;

public interface Log {

    void error(Throwable t);

    void info(String format, Object... args);
}
