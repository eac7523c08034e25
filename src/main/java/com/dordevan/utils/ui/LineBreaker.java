package com.dordevan.utils.ui;

import android.text.TextPaint;

import java.util.ArrayList;
import java.util.List;

/**
 * Breaks a text into at most maxLines lines that each fit maxWidth, at spaces where a word fits.
 * Each line is an inclusive {start, end} range of the text, without the spaces around it (the
 * line that ends the text runs to its last character). When the text does not fit, the last
 * line leaves room for the ellipsis, which the caller appends.
 */
public class LineBreaker {
	private List<int[]> _lines = new ArrayList<int[]>();

	/**
	 * The third parameter only ever receives null and is not used. Returns true when the text was
	 * clipped.
	 */
	public boolean breakText(String text, String ellipsis, Object unused, int maxLines, int maxWidth, TextPaint paint) {
		_lines.clear();
		int length = text.length();
		int textEnd = length;
		while (textEnd > 0 && text.charAt(textEnd - 1) == ' ') textEnd--;
		int start = 0;

		while (start < textEnd) {
			if (_lines.size() == maxLines) return true;
			while (text.charAt(start) == ' ') start++;

			// The rest fits on this line, which then ends with the text
			if (paint.measureText(text, start, textEnd) <= maxWidth) {
				_lines.add(new int[] { start, length - 1 });
				return false;
			}

			float width = maxWidth;
			if (_lines.size() == maxLines - 1) width -= paint.measureText(ellipsis);

			// end is the first character that does not fit; a line holds at least one
			int end = start + 1;
			while (end < textEnd && paint.measureText(text, start, end + 1) <= width) end++;

			int space = text.lastIndexOf(' ', end);
			if (space > start) end = space;

			int last = end - 1;
			while (text.charAt(last) == ' ') last--;
			_lines.add(new int[] { start, last });
			start = end;
		}
		return false;
	}

	public List<int[]> getLines() {
		return _lines;
	}
}
