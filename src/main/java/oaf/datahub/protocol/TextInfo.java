/*
 * Read-only holder for a text string that only same-package code can set.
 */
package oaf.datahub.protocol;

public class TextInfo{
	String text;

	public String getText() {
		return text;
	}
}
