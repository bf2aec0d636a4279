// Stand-in for the platform's language: the host runs in one language.
package kd.bos.lang;

public enum Lang {
	zh_CN;

	public static Lang get() {
		return zh_CN;
	}

	public java.util.Locale getLocale() {
		return java.util.Locale.forLanguageTag(name().replace('_', '-'));
	}
}
