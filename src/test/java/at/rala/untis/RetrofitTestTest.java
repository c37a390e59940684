package at.rala.untis;

import static org.junit.Assert.assertTrue;

import at.rala.untisalarm.Host;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class RetrofitTestTest {

    @Test
    public void mainLogsInAndPrintsTheTeachers() throws Exception {
        Host.startServer();
        String teachers = "[{\"id\":1,\"name\":\"MUE\",\"longName\":\"Mueller\"}, {\"id\":2,\"name\":\"HUB\",\"longName\":\"Huber\"}]";
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            RetrofitTest.main(new String[0]);
            // Printing may come after main returns, so the captured output is polled every 20 ms
            // for up to a minute.
            long end = System.currentTimeMillis() + 60_000;
            while (!printed.toString().contains(teachers) && System.currentTimeMillis() < end) {
                Thread.sleep(20);
            }
        } finally {
            // Restored in finally, so a failed run doesn't leave later tests printing into the
            // buffer.
            System.setOut(out);
        }
        assertTrue(printed.toString(), printed.toString().contains(teachers));
    }
}
