package mobi.fenririx.common;

/**
 * Assertions that throw only in debug mode; in release mode (the app sets it at start) a failed
 * assertion is logged and the code goes on.
 */
public final class AssertDebug {

    private static boolean debugMode = false;

    private AssertDebug() {
    }

    public static void setDebugMode(boolean debug) {
        debugMode = debug;
    }

    public static void fail() {
        fail(new AssertionError("Assertion failed"));
    }

    public static void fail(String message) {
        fail(new AssertionError(message));
    }

    public static void fail(Throwable throwable) {
        if (debugMode) {
            if (throwable instanceof AssertionError) {
                throw (AssertionError) throwable;
            }
            throw new AssertionError(throwable);
        }
        Log.e(throwable);
    }

    public static void isTrue(boolean condition) {
        if (!condition) {
            fail("Expected true");
        }
    }

    public static void isNull(Object object) {
        if (object != null) {
            fail("Expected null: " + object);
        }
    }

    public static void notNull(Object object) {
        if (object == null) {
            fail("Expected not null");
        }
    }
}
