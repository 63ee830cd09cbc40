// Stand-in for the host platform: loggers writing to stderr.
package kd.bos.logging;

public class LogFactory {
	public static Log getLog(Class<?> cls) {
		String name = cls.getSimpleName();
		return new Log() {
			public void info(String msg, Throwable t) {
				write("INFO", msg, t);
			}

			public void error(String msg, Throwable t) {
				write("ERROR", msg, t);
			}

			private void write(String level, String msg, Throwable t) {
				// This stub prints each message to standard error as one line with the class's
				// simple name, and shows a throwable only by its toString, with no stack trace;
				// the platform's logger hands messages to its logging framework instead.
				System.err.println("[" + level + "] " + name + ": " + msg + (t == null ? "" : " " + t));
			}
		};
	}
}
