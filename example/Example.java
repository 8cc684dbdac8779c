/*
 * Example caller: installs the crash handler, runs both retry loops, then lets two threads die.
 */
import java.awt.Window;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import com.velrevel.rspswrapper.handler.GlobalExceptionHandler;
import com.velrevel.rspswrapper.util.RetryHelper;

public class Example {

    /**
     * Installs the handler before any worker starts, so both thread deaths below reach it instead
     * of the default stack trace printout.
     */
    public static void main(String[] args) throws InterruptedException {
        Thread.setDefaultUncaughtExceptionHandler(new GlobalExceptionHandler());
        // Quotes each status so the empty one reported after success shows as a visible pair of
        // quotes.
        Consumer<String> printStatus = status -> System.out.println("status: \"" + status + "\"");

        AtomicInteger logins = new AtomicInteger();
        // The first call returns null and the second throws; both count as failed attempts, so the
        // third call's value is returned.
        String session = RetryHelper.retryUntilNonNull("login server", () -> switch (logins.incrementAndGet()) {
            case 1 -> null;
            case 2 -> throw new IllegalStateException("connection refused");
            default -> "session-42";
        }, printStatus);
        System.out.println("value: " + session);

        AtomicInteger checks = new AtomicInteger();
        // The first check is false and the second true, so this prints 2 attempts.
        RetryHelper.retryUntilTrue("world", () -> checks.incrementAndGet() > 1, printStatus);
        System.out.println("world up after " + checks.get() + " attempts");

        Thread first = new Thread(() -> { throw new IllegalStateException("first failure"); }, "worker-1");
        first.start();
        // Wait for the first failure's dialog, so the second thread dies while it is open and is only logged.
        while (first.isAlive() && Arrays.stream(Window.getWindows()).noneMatch(Window::isShowing)) {
            Thread.sleep(100);
        }
        Thread second = new Thread(() -> { throw new IllegalStateException("second failure"); }, "worker-2");
        second.start();
        second.join();
        // The first thread is held until the dialog is closed.
        first.join();
        // Exits explicitly, since AWT threads started for the dialog can keep the JVM running
        // after main ends.
        System.exit(0);
    }
}
