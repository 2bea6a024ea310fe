package unnamed;

/**
 * A crash of the native library, carrying its crash log as the message so that ACRA reports it.
 */
public class CrashThrowable extends Throwable {

    public CrashThrowable(String crashLog) {
        super(crashLog);
    }
}
