package app;

import host.Host;
import org.junit.Before;

/** What the test classes share: the app started before each test as run.sh starts it, and what the host printed. */
public abstract class HostTest {
    protected Host host;

    @Before
    public void start() throws Exception {
        Host.lines.clear();
        host = new Host().start();
    }

    /** What the host printed since line [from]. */
    protected static String since(int from) {
        return String.join("\n", Host.lines.subList(from, Host.lines.size()));
    }

    /** Plays the steps and gives what the host printed meanwhile. */
    protected String after(String... steps) {
        int from = Host.lines.size();
        for (String step : steps) host.step(step);
        return since(from);
    }

    /** Lets the app run until the host has printed [needle] since line [from], at most 15 s. */
    protected String until(int from, String needle) {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end && !since(from).contains(needle)) host.settle(300);
        return since(from);
    }
}
