/* Stand-in for the toolkit's ProcessManager: runs an external program through commons-exec. */
package beldetia.naming.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.exec.CommandLine;
import org.apache.commons.exec.DefaultExecuteResultHandler;
import org.apache.commons.exec.DefaultExecutor;
import org.apache.commons.exec.ExecuteWatchdog;
import org.apache.commons.exec.PumpStreamHandler;
import org.apache.commons.exec.environment.EnvironmentUtils;

public class ProcessManager {
    private final CommandLine commandLine;
    private final Map<String, String> environment = new HashMap<>();
    private final ByteArrayOutputStream stdout = new ByteArrayOutputStream();
    private final ByteArrayOutputStream stderr = new ByteArrayOutputStream();

    public ProcessManager(CommandLine commandLine) {
        this.commandLine = commandLine;
    }

    public void addEnvironment(String name, String value) {
        environment.put(name, value);
    }

    /**
     * Runs the program and waits for it to end.
     * @param timeout in milliseconds, 0 for no limit
     * @return the exit value, or null when the program was killed at the timeout
     */
    public Integer waitFor(long timeout) throws IOException, InterruptedException {
        DefaultExecutor executor = new DefaultExecutor();
        executor.setStreamHandler(new PumpStreamHandler(stdout, stderr));
        ExecuteWatchdog watchdog = new ExecuteWatchdog(timeout > 0 ? timeout : ExecuteWatchdog.INFINITE_TIMEOUT);
        executor.setWatchdog(watchdog);
        Map<String, String> env = EnvironmentUtils.getProcEnvironment();
        env.putAll(environment);
        DefaultExecuteResultHandler result = new DefaultExecuteResultHandler();
        executor.execute(commandLine, env, result);
        try {
            result.waitFor();
        } catch (InterruptedException e) {
            watchdog.destroyProcess();
            throw e;
        }
        if (watchdog.killedProcess()) {
            return null;
        }
        if (result.getExitValue() == Integer.MIN_VALUE && result.getException() != null) {
            throw new IOException(result.getException());
        }
        return result.getExitValue();
    }

    public String getStdout() {
        return new String(stdout.toByteArray(), Charset.defaultCharset());
    }

    public String getStderr() {
        return new String(stderr.toByteArray(), Charset.defaultCharset());
    }
}
