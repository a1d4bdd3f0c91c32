/*
 * Two formatting modes, plain text and HTML, that turn text, headings, lists and key-value tables
 * into strings for display. Each constant supplies its own line end, arrow and dash strings
 * through the constructor and overrides the abstract formatters. The array-based description
 * builds an ordered map and hands it to the mode's map-based version. The ASCII mode skips only
 * null list items, while the HTML mode also skips empty ones.
 */
package calrovia.data.stringize;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The ToStringMode represents the formatting options for the string representation
 * of viewables.
 * It provides support for HTML and ASCII output.
 * 
 * Clients should always use one of the provided calls of {@link ToStringMode}
 * for the in-string formatting of viewables.
 */
public enum ToStringMode {
	/**
	 * The line end comes from the platform's line.separator property, so output differs between
	 * systems.
	 */
	ASCII(System.getProperty("line.separator"), "->", " -- ") {
		@Override
		public String emph(final String text) {
			return text;
		}
		
		@Override
		public String strong(final String text) {
			return text.toUpperCase();
		}
		
		@Override
		public String unorderedList(final String... items) {
			// Starts with a line end so the list begins on its own line; each item gets the dash
			// prefix and a line end.
			StringBuilder result = new StringBuilder(20 * items.length);
			result.append(endl);
			for(String item : items)
				if(item != null)
					result.append(" -- ").append(item).append(endl);
			return result.toString();
		}
		
		@Override
		public String orderedList(final String... items) {
			// Number width comes from the total item count, nulls included, while numbering skips
			// nulls: 10 items give ceilLog10(11)=2, so the format " %02d. " prints " 01. ".
			final String formatString = " %0" + ToStringMode.ceilLog10(items.length+1) + "d. ";
			StringBuilder result = new StringBuilder(endl);
			int itemNumber = 1;
			for(String item : items)
				if(item != null)
					result.append(String.format(formatString, itemNumber++))
						.append(item).append(endl);
			return result.toString();
		}
		
		@Override
		public String heading(final String head) {
			return new StringBuilder(head.length()+20)
				.append("#####   ").append(head)
				.append("   #####").append(endl)
				.toString();
		}

		@Override
		public String littleHead(final String head) {
			return "   " + head + endl;
		}

		@Override
		public String description(final Map<? extends Object, ? extends Object> map) {
			StringBuilder result = new StringBuilder(30 * map.size());
			int maxLen = 0;
			for(Object s : map.keySet())
				maxLen = Math.max(maxLen, s.toString().length());
			// One extra column beyond the longest key: keys "a" and "abc" give the format " %-4s:
			// ", so "a" prints as " a   : ". An empty map returns an empty string.
			++maxLen;
			final String format = " %-" + maxLen + "s: ";
			for(final Map.Entry<? extends Object, ? extends Object> entry : map.entrySet()) {
				result.append(String.format(format, entry.getKey()));
				result.append(entry.getValue()).append(endl);
			}
			return result.toString();
		}
	},
	
	/**
	 * HTML uses an empty paragraph tag as line end and markup-ready strings for arrow and dash.
	 */
	HTML("<p/>", " \u2023 ", " &mdash; ") {
		@Override
		public String emph(final String text) {
			return new StringBuilder(text.length()+9)
				.append("<em>").append(text).append("</em>")
				.toString();
		}
		
		@Override
		public String strong(final String text) {
			return new StringBuilder(text.length()+7)
				.append("<b>").append(text).append("</b>")
				.toString();
		}
		
		@Override
		public String orderedList(final String... items) {
			StringBuilder result = new StringBuilder(25 * items.length);
			result.append("<ol>");
			for(String item : items)
				if(item != null && !"".equals(item))
					result.append("<li>").append(item).append("</li>");
			return result.append("</ol>").toString();
		}
		
		@Override
		public String unorderedList(final String... items) {
			StringBuilder result = new StringBuilder(25 * items.length);
			result.append("<ul>");
			for(String item : items)
				if(item != null && !"".equals(item))
					result.append("<li>").append(item).append("</li>");
			return result.append("</ul>").toString();
		}
		
		@Override
		public String heading(final String head) {
			return new StringBuilder(head.length()+9)
				.append("<h3>").append(head).append("</h3>")
				.toString();
		}

		@Override
		public String littleHead(final String head) {
			return new StringBuilder(head.length()+9)
				.append("<h4>").append(head).append("</h4>")
				.toString();
		}
		
		@Override
		public String description(final Map<? extends Object, ? extends Object> map) {
			StringBuilder r = new StringBuilder(30*map.size());
			r.append("<table>");
			for(final Map.Entry<? extends Object, ? extends Object> entry : map.entrySet())
				r.append("<tr><td>").append(this.emph(entry.getKey() + ":")).append("</td><td>")
					.append(entry.getValue()).append("</td></tr>");
			
			return r.append("</table>").toString();
		}
	};
	
	/**
	 * Base 10 ceiling of logarithm, at least 1
	 */
	private static int ceilLog10(int n) {
		// Counts powers of ten until one reaches n: n=10 gives 1, n=11 gives 2, and n=0 or 1 gives
		// 1.
		assert n >= 0;
		int log = 1;
		int m = 10;
		while(m < n) {
			m *= 10;
			log += 1;
		}
		return log;
	}

	/**
	 * Character sequence representing a line end
	 */
	public final String endl;
	
	/**
	 * Character sequence representing a single right arrow
	 */
	public final String rightarrow;
	/**
	 * Character sequence representing a long dash
	 */
	public final String dash;

	
	private ToStringMode(final String endl, final String rightarrow, final String dash) {
		this.endl = endl;
		this.rightarrow = rightarrow;
		this.dash = dash;
	}
	
	public abstract String strong(final String text);
	public abstract String emph(final String text);
	public abstract String heading(final String head);
	public abstract String littleHead(final String head);
	public abstract String orderedList(final String... items);
	public abstract String unorderedList(final String... items);
	
	/**
	 * Fails on unequal lengths. Otherwise a LinkedHashMap keeps the keys' order, and a repeated
	 * key keeps its first position but takes its last value.
	 */
	public String description(final String[] keys, final String[] values) {
		if(keys.length != values.length)
			throw new IllegalArgumentException("need same number of keys and values");
		// Capacity 4n/3+1 lets n entries fit under the default 0.75 load factor without resizing.
		final Map<Object, Object> map = new LinkedHashMap<Object, Object>(4*keys.length / 3 + 1);
		for(int i = 0; i < keys.length; ++i)
			map.put(keys[i], values[i]);
		return description(map);
	}
	
	public abstract String description(final Map<? extends Object, ? extends Object> map);

}
