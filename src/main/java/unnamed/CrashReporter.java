package unnamed;

import android.app.Application;

import org.acra.ACRA;
import org.acra.config.CoreConfigurationBuilder;

/**
 * Crash reporting, handed on to ACRA. ACRA takes no key. The environment and the log level are
 * kept until start and then go into every report as custom data.
 */
public class CrashReporter {

    private static String environment;
    private static int logLevel;

    public static void setLoggingEnabled(boolean enabled) {
        ACRA.DEV_LOGGING = enabled;
    }

    public static void setLogLevel(int level) {
        logLevel = level;
    }

    public static void setEnvironment(String name) {
        environment = name;
    }

    public static void start(Application application, String key) {
        ACRA.init(application, new CoreConfigurationBuilder());
        if (environment != null)
            ACRA.getErrorReporter().putCustomData("environment", environment);
        ACRA.getErrorReporter().putCustomData("logLevel", String.valueOf(logLevel));
    }
}
