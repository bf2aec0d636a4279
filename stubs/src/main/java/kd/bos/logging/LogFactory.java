// Stand-in for the platform's log factory: a logger to stderr that fills {} placeholders.
package kd.bos.logging;

public class LogFactory {
	public static Log getLog(Class<?> type) {
		return getLog(type.getSimpleName());
	}

	public static Log getLog(String name) {
		return new Log() {
			private void write(String level, String message, Object... args) {
				StringBuilder sb = new StringBuilder();
				int from = 0;
				int arg = 0;
				String text = String.valueOf(message);
				int at;
				while (args != null && arg < args.length && (at = text.indexOf("{}", from)) >= 0) {
					sb.append(text, from, at).append(args[arg++]);
					from = at + 2;
				}
				sb.append(text.substring(from));
				System.err.println(level + " " + name + ": " + sb);
			}

			@Override
			public void info(String message, Object... args) {
				write("INFO", message, args);
			}

			@Override
			public void warn(String message, Object... args) {
				write("WARN", message, args);
			}

			@Override
			public void debug(String message, Object... args) {
				write("DEBUG", message, args);
			}

			@Override
			public void error(String message, Object... args) {
				write("ERROR", message, args);
			}

			@Override
			public void error(String message, Throwable t) {
				// Writes only the throwable's toString, with no stack trace, unlike the platform's
				// logger.
				write("ERROR", message + " " + t);
			}

			@Override
			public void error(Throwable t) {
				write("ERROR", String.valueOf(t));
			}

			@Override
			public boolean isInfoEnabled() {
				// Fixed true in this stub, while the platform's logger follows its configured
				// level.
				return true;
			}
		};
	}
}
