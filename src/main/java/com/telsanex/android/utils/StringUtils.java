/*
 * Text helpers for TextViews and spans. linkify turns hashtags and web URLs into clickable links,
 * then stripUnderlines swaps each link for the no-underline span subclass. highlightText colors
 * mentions, hashtags and URLs without making them links. An empty check and a random string
 * generator round it out.
 */
package com.telsanex.android.utils;

import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.URLSpan;
import android.text.util.Linkify;
import android.util.Patterns;
import android.widget.TextView;

import com.telsanex.foodreporter.R;
import com.telsanex.foodreporter.datas.DataService;

import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Classe utilitaires avec des méthodes concernant les String.
 */
public class StringUtils {

	private static class URLSpanNoUnderline extends URLSpan {
		public URLSpanNoUnderline(String url) {
			super(url);
		}

		@Override
		public void updateDrawState(TextPaint ds) {
			super.updateDrawState(ds);
			ds.setUnderlineText(false);
		}
	}

	public static void stripUnderlines(TextView textView) {
		if (textView.getText() instanceof Spannable) {
			Spannable s = (Spannable) textView.getText();
			// Each URLSpan is removed and replaced by a URLSpanNoUnderline with the same URL over
			// the same start and end; text that is not Spannable is left as is.
			URLSpan[] spans = s.getSpans(0, s.length(), URLSpan.class);
			for (URLSpan span : spans) {
				int start = s.getSpanStart(span);
				int end = s.getSpanEnd(span);
				s.removeSpan(span);
				span = new URLSpanNoUnderline(span.getURL());
				s.setSpan(span, start, end, 0);
			}
			textView.setText(s);
		}
	}

	public static void linkify(TextView tv, String html) {
		if (TextUtils.isEmpty(html)) {
			tv.setText("");
		} else {
			tv.setText(new SpannableString(html));
			Pattern usernamePattern = Pattern.compile("(#[\\p{Alnum}_-]+)");
			Linkify.addLinks(tv, usernamePattern,
					"foodreporter://search/");
			Linkify.addLinks(tv, Patterns.WEB_URL, "http://");
			if (tv.getText().length() > 0) {
				stripUnderlines(tv);
			}
		}
	}

	public static CharSequence highlightText(String text) {
		Pattern username = Pattern.compile("(@[\\p{Alnum}_-]+)");
		Pattern hashtag = Pattern.compile("(#[\\p{Alnum}_-]+)");
		Pattern url = Patterns.WEB_URL;
		SpannableStringBuilder truc = new SpannableStringBuilder(text);
		highlight(username, text, truc);
		highlight(hashtag, text, truc);
		highlight(url, text, truc);
		return truc;
	}

	private static void highlight(Pattern pattern, String fullText,
			SpannableStringBuilder truc) {
		Matcher m;
		m = pattern.matcher(fullText);
		while (m.find()) {
			int start = m.start();
			String monString = fullText.substring(start, m.end());
			// The span covers exactly the match, since start plus length equals m.end(); patterns
			// applied later stack their color span over earlier ones where matches overlap.
			truc.setSpan(
					new ForegroundColorSpan(DataService.get().getResources()
							.getColor(R.color.main_color)), start,
					start + monString.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
		}
	}

	/**
	 * Teste si la chaine est vide.
	 * 
	 * @param s chaine a tester.
	 * @return true si la chaine est vide false sinon.
	 */
	public static boolean isEmpty(String s) {
		// Whitespace is not empty: " " returns false.
		return s == null || s.length() == 0;
	}

	public static String generateRandomString() {
		Random r = new Random();
		StringBuilder res = new StringBuilder();

		// Length is 0 to 9, and each char is ' ' plus 0 to 95, so codes 32 to 127.
		for (int i = 0, nb = r.nextInt(10); i < nb; i++) {
			res.append((char) (r.nextInt(96) + ' '));
		}

		return res.toString();
	}

}
