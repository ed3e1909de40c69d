package de.brilavex.cvstools.util;

import java.util.Arrays;
import java.util.Comparator;
import java.util.Map;

/**
 * Replaces all occurrences of several different patterns by replacement in a text. The replacements are applied
 * repeatedly until the text no longer changes.
 */
public
class StringReplacer {

	/**
	 * Sorted by key in descending order.
	 */
	private final Map.Entry<String, String>[] replacements;

	public
	StringReplacer(Map<String, String> replacements) {

		// Sort the entries by key, in descending order.
		this.replacements = replacements.entrySet().toArray(new Map.Entry[replacements.size()]);
		// In descending order a key comes before any key that is its prefix, e.g. "ab" before "a".
		// So "ab" is replaced as a whole before "a" can split it.
		Arrays.sort(
			this.replacements,
			new Comparator<Map.Entry<String, String>>() {

				@Override public int
				compare(Map.Entry<String, String> e1, Map.Entry<String, String> e2) {
					return e2.getKey().compareTo(e1.getKey());
				}
			}
		);
	}

	/**
	 * @return A string in which all occurrences of all replacement keys in <var>subject</var> have been replaced,
	 *         repeating the replacement passes until nothing changes anymore
	 */
	public String
	replaceAll(String subject) {
		// Stops only when a full pass changes nothing. A replacement that recreates a key, such as
		// "a" to "aa", loops forever.
		for (;;) {
			String s = subject;
			for (Map.Entry<String, String> e : this.replacements) {
				s = s.replace(e.getKey(), e.getValue());
			}

			// "String.replace()" returns the same instance if nothing has been replaced.
			if (s == subject) return s;
			subject = s;
		}
	}
}
