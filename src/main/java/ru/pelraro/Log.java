package ru.pelraro;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Per-class logger over android.util.Log. A class names its tag and its lowest level in a
 * LogConfig annotation and takes its logger with getLog(ThatClass.class); calls below that level
 * print nothing.
 */
public class Log {

	/**
	 * Levels from the most verbose to errors only.
	 */
	public enum Level {
		V(android.util.Log.VERBOSE),
		D(android.util.Log.DEBUG),
		I(android.util.Log.INFO),
		W(android.util.Log.WARN),
		E(android.util.Log.ERROR);

		final int priority;

		Level(int priority) {
			this.priority = priority;
		}
	}

	@Retention(RetentionPolicy.RUNTIME)
	@Target(ElementType.TYPE)
	public @interface LogConfig {
		Level logLevel();

		String logTag();
	}

	private final String mTag;
	private final Level mLevel;

	private Log(String tag, Level level) {
		mTag = tag;
		mLevel = level;
	}

	/**
	 * A class without LogConfig logs under its simple name at level I.
	 */
	public static Log getLog(Class<?> cls) {
		LogConfig config = cls.getAnnotation(LogConfig.class);
		if (config == null) {
			return new Log(cls.getSimpleName(), Level.I);
		}
		return new Log(config.logTag(), config.logLevel());
	}

	private void print(Level level, String msg, Throwable tr) {
		if (level.priority < mLevel.priority) {
			return;
		}
		if (tr != null) {
			msg = msg + '\n' + android.util.Log.getStackTraceString(tr);
		}
		android.util.Log.println(level.priority, mTag, msg);
	}

	public void d(String msg) {
		print(Level.D, msg, null);
	}

	public void w(String msg) {
		print(Level.W, msg, null);
	}

	public void w(String msg, Throwable tr) {
		print(Level.W, msg, tr);
	}
}
