// Stand-in for the platform's log: hands on to commons-logging.
package kd.bos.logging;

public class Log {
    private final org.apache.commons.logging.Log log;

    Log(org.apache.commons.logging.Log log) {
        this.log = log;
    }

    public void info(String message) {
        log.info(message);
    }

    public void error(String message, Throwable e) {
        log.error(message, e);
    }
}
