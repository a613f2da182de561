package net.ixvoro.abuhanzalah.chilat;

import java.util.ArrayList;
import java.util.List;

/**
 * Entry created by a {@link FeedParser}.
 */
final class Entry
{
	final FeedParser owner;

	String title;

	String description;

	String url;

	String mimeType;

	List items;

	/**
	 * Creates an empty entry for the given owner.
	 *
	 * @param base The owner.
	 */
	private Entry(FeedParser base)
	{
		// Strings start empty and items starts as an empty list, so no field is null after
		// construction.
		owner = base;
		title = "";
		description = "";
		url = "";
		mimeType = "";
		items = new ArrayList();
	}

	/**
	 * The byte parameter exposes the private constructor within the package.
	 */
	Entry(FeedParser base, byte unused)
	{
		this(base);
	}
}
