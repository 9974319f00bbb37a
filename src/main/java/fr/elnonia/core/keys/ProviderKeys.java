package fr.elnonia.core.keys;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * The user's own API keys, one per provider, with a stored verdict for each.
 *
 * <p>Pure state: this class parses, stores, masks, validates and persists,
 * nothing else. Checking a key against its provider happens elsewhere.
 */
public final class ProviderKeys
{
	/** A provider that accepts the user's own key. */
	public enum Provider
	{
		URCHIN("urchin");

		/** The provider's id, used as the storage key. */
		public final String id;

		Provider(final String id)
		{
			this.id = id;
		}
	}

	/** Where a key stands: live-checked, refused by the provider, or not yet proven (after an edit). */
	public enum Status
	{
		UNCHECKED, OK, REFUSED
	}


	/** 8 to 128 letters, digits, underscores or hyphens. */
	private static final Pattern KEY = Pattern.compile("[A-Za-z0-9_-]{8,128}");

	/** Pretty-printed so the file stays readable. */
	private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

	/**
	 * Provider id to trimmed key. Gson writes both maps under their field names, so renaming a
	 * field changes the stored file format.
	 */
	private Map<String, String> keys = new LinkedHashMap<>();
	/** Persisted verdicts per provider id: an edit invalidates, a refusal is remembered. */
	private Map<String, Status> status = new LinkedHashMap<>();

	/** A well-shaped key. Only shape is checkable locally — validity is the provider's to say. */
	public static boolean valid(final String key)
	{
		// Surrounding whitespace is tolerated here, so every stored key is trimmed first.
		return key != null && KEY.matcher(key.trim()).matches();
	}


	public String get(final Provider p)
	{
		final String k = this.keys.get(p.id);
		return k == null ? "" : k;
	}

	/**
	 * Stores {@code p}'s key; an empty key removes it. An edit invalidates the
	 * stored verdict.
	 *
	 * @return {@code false} (key kept untouched) when {@code key} is not well-shaped
	 */
	public boolean set(final Provider p, final String key)
	{
		// Null counts as empty: it removes both the key and its verdict.
		final String k = key == null ? "" : key.trim();
		if (k.isEmpty())
		{
			this.keys.remove(p.id);
			this.status.remove(p.id);
			return true;
		}
		if (!valid(k))
		{
			return false;
		}
		// Only a CHANGED key invalidates the proof: re-entering the already-
		// proven key must not silently strip the row's ✓.
		if (!k.equals(this.keys.get(p.id)))
		{
			this.status.put(p.id, Status.UNCHECKED);
		}
		this.keys.put(p.id, k);
		return true;
	}


	public Status status(final Provider p)
	{
		final Status s = this.status.get(p.id);
		return s == null ? Status.UNCHECKED : s;
	}

	/**
	 * Records a verdict. Nothing is recorded for an empty stored key, and only
	 * real changes mutate (and thus only real changes mean a save).
	 *
	 * @return whether the verdict actually changed
	 */
	public boolean setStatus(final Provider p, final Status s)
	{
		// Returning false for an unchanged verdict lets callers skip the save.
		if (get(p).isEmpty() || status(p) == s)
		{
			return false;
		}
		this.status.put(p.id, s);
		return true;
	}


	/** The panel's mask: bullets plus the last four characters, or empty for no key. */
	public static String masked(final String key)
	{
		if (key == null || key.isEmpty())
		{
			return "";
		}
		// Keys of four characters or fewer show only the bullets. Example: "abcdEFGH" gives
		// "••••efgh".
		final String tail = key.length() > 4 ? key.substring(key.length() - 4) : "";
		return "••••" + tail.toLowerCase(Locale.ROOT);
	}


	/**
	 * Loads the key store. A missing file is first run; a corrupt or oversized
	 * one is treated as absent.
	 */
	public static ProviderKeys load(final File file)
	{
		final ProviderKeys k = new ProviderKeys();
		// Anything over 64 KiB is treated as a first run rather than read.
		if (!file.isFile() || file.length() > 65536L)
		{
			return k;
		}
		Reader reader = null;
		try
		{
			reader = new InputStreamReader(new FileInputStream(file), "UTF-8");
			// Parsing finishes before anything is copied, so a corrupt file leaves the store empty
			// rather than half-filled.
			final ProviderKeys read = GSON.fromJson(reader, ProviderKeys.class);
			if (read != null)
			{
				if (read.keys != null)
				{
					for (final Map.Entry<String, String> e : read.keys.entrySet())
					{
						// Stored keys are shape-checked again, and bad entries are dropped one by
						// one.
						if (e.getKey() != null && valid(e.getValue()))
						{
							k.keys.put(e.getKey(), e.getValue().trim());
						}
					}
				}
				if (read.status != null)
				{
					for (final Map.Entry<String, Status> e : read.status.entrySet())
					{
						// A verdict survives only if its key did, so there is never a status
						// without a key.
						if (e.getKey() != null && e.getValue() != null && k.keys.containsKey(e.getKey()))
						{
							k.status.put(e.getKey(), e.getValue());
						}
					}
				}
			}
		}
		catch (final IOException | JsonParseException ignored)
		{
		}
		finally
		{
			if (reader != null)
			{
				try
				{
					reader.close();
				}
				catch (final IOException swallow)
				{
				}
			}
		}
		return k;
	}

	/**
	 * Writes the file atomically (temp + rename).
	 *
	 * @throws IOException if the file cannot be written
	 */
	public void save(final File file) throws IOException
	{
		final File parent = file.getParentFile();
		if (parent != null && !parent.isDirectory() && !parent.mkdirs())
		{
			throw new IOException("cannot create " + parent);
		}
		// The temp file sits next to the target so the rename stays within one directory.
		final File tmp = new File(file.getPath() + ".tmp");
		final Writer writer = new OutputStreamWriter(new FileOutputStream(tmp), "UTF-8");
		try
		{
			GSON.toJson(this, writer);
		}
		finally
		{
			// The writer is closed before the rename so the temp file holds the full content.
			writer.close();
		}
		// renameTo may refuse to overwrite an existing file on some platforms, so the old file is
		// deleted first.
		if (file.exists() && !file.delete())
		{
			throw new IOException("cannot replace " + file);
		}
		if (!tmp.renameTo(file))
		{
			throw new IOException("cannot write " + file);
		}
	}
}
