/*
 * Starts the app under Robolectric, then feeds each line of an optional script file to Host.step;
 * main passes the script path as a system property, since JUnit builds the test class itself.
 */
package host;

import java.nio.file.Files;
import java.nio.file.Paths;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

/** The start command: the app under Robolectric, then the steps of the script given as its argument. */
@RunWith(VariantRunner.class)
@Config(shadows = RecordingWebView.class)
public class StartRun {

    @Test
    public void run() throws Exception {
        Host host = new Host().start();
        String script = System.getProperty("host.script", "");
        // Without a script path, only the start runs.
        if (!script.isEmpty()) {
            for (String line : Files.readAllLines(Paths.get(script))) host.step(line);
        }
    }

    public static void main(String[] args) {
        if (args.length > 0) System.setProperty("host.script", args[0]);
        Result r = JUnitCore.runClasses(StartRun.class);
        r.getFailures().forEach(f -> System.out.println("failed: " + f.getTrace()));
        // Exits with 1 on any failure, so a calling shell can see the result.
        System.exit(r.wasSuccessful() ? 0 : 1);
    }
}
