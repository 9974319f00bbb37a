package fr.elnonia.core.i18n;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.EnumMap;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

/**
 * Tiny i18n for UI text. Bundles are {@code .properties} resources under
 * {@code /lookout/lang/}, read as UTF-8. Lookup uses the active language, falls
 * back to English for any missing key, and finally to the key itself.
 * {@code {0}}, {@code {1}}, … are substituted with the given arguments.
 *
 * <p>The language can be pinned ({@link #use}); the {@code AUTO} setting follows
 * the game’s language. English is the fallback for unsupported languages.
 */
public final class I18n
{
	/** Languages with a bundled catalog. */
	public enum Lang
	{
		EN("en"), FR("fr"), ES("es"), DE("de"), PT("pt"), KO("ko"), JA("ja"), ZH("zh");

		public final String code;

		Lang(final String code)
		{
			this.code = code;
		}


		/**
		 * Exact, case-sensitive match on the code; any unmatched code, including null, gives null,
		 * which resolve reads as "follow the game".
		 */
		public static Lang of(final String code)
		{
			for (final Lang l : values())
			{
				if (l.code.equals(code))
				{
					return l;
				}
			}
			return null;
		}
	}


	/** Language setting meaning "follow the game’s language". */
	public static final String AUTO = "auto";

	/** Bundles are filled from the {@code /lookout/lang/} resources by {@link #load(Lang)}. */
	private static final Map<Lang, Properties> BUNDLES = new EnumMap<>(Lang.class);

	/**
	 * Volatile so a language switched on one thread is seen by lookups made on another.
	 */
	private static volatile Lang current = Lang.EN;

	/**
	 * Every language gets an entry, and load never returns null, so BUNDLES.get always finds a
	 * bundle. The map is not written after this block.
	 */
	static
	{
		for (final Lang lang : Lang.values())
		{
			BUNDLES.put(lang, load(lang));
		}
	}

	private I18n()
	{
	}


	public static void use(final Lang lang)
	{
		current = lang;
	}


	public static Lang current()
	{
		return current;
	}

	/**
	 * Turn a language setting into an active {@link Lang}. A pinned code wins;
	 * {@code AUTO} (anything unknown) follows the game’s language code (e.g.
	 * {@code "fr_FR"}, {@code "pt_BR"} → its language), and unsupported languages
	 * fall back to English.
	 */
	public static Lang resolve(final String setting, final String gameLanguage)
	{
		final Lang chosen = Lang.of(setting);
		if (chosen != null)
		{
			return chosen;
		}
		if (gameLanguage != null && gameLanguage.length() >= 2)
		{
			// Only the first two characters count, lowercased: "pt_BR" gives PT, "FR" gives FR,
			// and "xx_YY" gives EN.
			final Lang game = Lang.of(gameLanguage.substring(0, 2).toLowerCase(Locale.ROOT));
			return game != null ? game : Lang.EN;
		}
		return Lang.EN;
	}


	/** Translated text for {@code key} in the active language, with args substituted. */
	public static String t(final String key, final Object... args)
	{
		String text = BUNDLES.get(current).getProperty(key);
		if (text == null)
		{
			// English is the second try; the key itself is returned when English lacks it too.
			text = BUNDLES.get(Lang.EN).getProperty(key, key);
		}
		// A placeholder with no matching argument stays as written; extra arguments are ignored.
		for (int i = 0; i < args.length; i++)
		{
			text = text.replace("{" + i + "}", String.valueOf(args[i]));
		}
		return text;
	}


	/**
	 * Singular or plural wording for a count. French uses the singular for 0 as
	 * well as 1 (other languages only for 1): then the {@code key + "_one"} wording
	 * is used if that key exists in the active or English bundle, else {@code key}.
	 */
	public static String count(final String key, final long n)
	{
		// Example: count("k", 0) uses "k_one" in French but "k" in English; count("k", 1) uses
		// "k_one" in both.
		final boolean one = n == 1 || (n == 0 && current == Lang.FR);
		return one && (BUNDLES.get(current).getProperty(key + "_one") != null
				|| BUNDLES.get(Lang.EN).getProperty(key + "_one") != null)
				? t(key + "_one")
				: t(key);
	}

	/** The loaded bundle for {@code lang}. */
	static Properties bundle(final Lang lang)
	{
		return BUNDLES.get(lang);
	}

	/** Loads one locale catalog from the classpath as UTF-8; missing → empty (English fallback). */
	private static Properties load(final Lang lang)
	{
		final Properties p = new Properties();
		// A missing catalog leaves an empty bundle, so every lookup falls through to English.
		final InputStream in = I18n.class.getResourceAsStream("/lookout/lang/" + lang.code + ".properties");
		if (in == null)
			return p;
		try (InputStreamReader reader = new InputStreamReader(in, "UTF-8"))
		{
			p.load(reader);
		}
		catch (final IOException ignored)
		{
		}
		return p;
	}
}
