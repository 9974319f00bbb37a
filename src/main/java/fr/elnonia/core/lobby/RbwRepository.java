package fr.elnonia.core.lobby;

import fr.elnonia.core.api.LookoutApi;
import fr.elnonia.core.stats.RbwStats;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.function.LongSupplier;

/**
 * Caches RBW stats by lowercase name. The cache is only ever written from
 * completed async batches; readers never hit the network.
 *
 * <p>A request for a name inside its TTL is a no-op, a name already in flight
 * is not sent twice, and at most 16 names go out per request — the first ones
 * on the list that qualify.
 */
public final class RbwRepository
{
	/** How long fetched stats are kept. */
	private static final long KEEP_MS = 20000;
	/** Retry delay after a batch gave no answer for a name. */
	private static final long RETRY_MS = 15000;
	/** How long a "never played" answer is kept. */
	private static final long NONE_KEEP_MS = 300000;
	private final LookoutApi api;
	private final Executor executor;
	private final LongSupplier clock;

	/**
	 * Immutable and replaced whole, so a reader always sees stats, until and unknown from the same
	 * answer.
	 */
	private static final class Entry
	{
		/** Null means "known to have never played". */
		final RbwStats stats;
		/** Clock time after which the entry is refetched. */
		final long until;
		/** No answer has been received for this name yet. */
		final boolean unknown;

		Entry(final RbwStats stats, final long until)
		{
			this(stats, until, false);
		}

		Entry(final RbwStats stats, final long until, final boolean unknown)
		{
			this.stats = stats;
			this.until = until;
			this.unknown = unknown;
		}
	}

	/** Keyed by lowercase name. */
	private final Map<String, Entry> known = new ConcurrentHashMap<String, Entry>();
	/**
	 * Lowercase names whose batch is still running.
	 */
	private final Set<String> inFlight = ConcurrentHashMap.newKeySet();

	/** {@code clock} supplies the current time in milliseconds. */
	public RbwRepository(final LookoutApi api, final Executor executor,
			final LongSupplier clock)
	{
		this.api = api;
		this.executor = executor;
		this.clock = clock;
	}


	/** Whether {@code name} can be drawn at all yet. */
	public static enum State { LOADING, NEVER_PLAYED, OK }

	public State state(final String name)
	{
		// The name must not be null; lookup is case-insensitive.
		final Entry e = this.known.get(name.toLowerCase(Locale.ROOT));
		if (e == null || e.unknown)
		{
			return State.LOADING;
		}
		return e.stats == null ? State.NEVER_PLAYED : State.OK;
	}

	/** Null for "unknown" and "never played" alike — check {@link #state} first. */
	public RbwStats get(final String name)
	{
		final Entry e = this.known.get(name.toLowerCase(Locale.ROOT));
		return e == null ? null : e.stats;
	}

	/**
	 * Fetches whatever among {@code names} is stale or unknown and not already on
	 * its way. Returns immediately; results land in the cache.
	 */
	public void request(final Collection<String> names)
	{
		final long now = this.clock.getAsLong();
		final List<String> wanted = new ArrayList<String>();
		for (final String n : names)
		{
			final String key = n.toLowerCase(Locale.ROOT);
			final Entry e = this.known.get(key);
			// Skips fresh entries, including unanswered names still inside their retry delay.
			if (e != null && now < e.until)
			{
				continue;
			}
			if (this.inFlight.contains(key))
			{
				continue;
			}
			// at most 16 names per batch
			if (wanted.size() >= 16)
			{
				// Names past the 16th are left for a later request, not queued.
				continue;
			}
			wanted.add(n);
		}
		if (wanted.isEmpty())
		{
			return;
		}
		for (final String n : wanted)
		{
			// Marked before the batch starts so requests made while it runs skip these names.
			this.inFlight.add(n.toLowerCase(Locale.ROOT));
		}
		this.executor.execute(() -> {
			// The answer map is read by lowercase name, whatever case was sent.
			final Map<String, RbwStats> got = RbwRepository.this.api.rbw(wanted);
			final long at = RbwRepository.this.clock.getAsLong();
			for (final String n : wanted)
			{
				final String key = n.toLowerCase(Locale.ROOT);
				final Entry before = RbwRepository.this.known.get(key);
				if (got == null || !got.containsKey(key))
				{
					// Old stats are kept and retried after 15 s, e.g. at = 1000 gives until =
					// 16000. The entry stays unknown only if no answer ever arrived.
					RbwRepository.this.known.put(key, new Entry(
							before == null ? null : before.stats, at + RETRY_MS, before == null || before.unknown));
				}
				else
				{
					RbwRepository.this.known.put(key, new Entry(got.get(key),
							at + (got.get(key) == null ? NONE_KEEP_MS : KEEP_MS)));
				}
				// Cleared after the entry is written, so at no moment is a name neither cached nor
				// in flight.
				RbwRepository.this.inFlight.remove(key);
			}
		});
	}
}
