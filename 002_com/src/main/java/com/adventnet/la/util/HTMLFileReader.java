package com.adventnet.la.util;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Fills the HTML templates of the server home (conf/) with values. */
public class HTMLFileReader {

	/** The alert mail (conf/AlertMail.html). */
	public static final int ALERT_MAIL_INDEX = 0;

	private static final String[] TEMPLATES = {"conf" + File.separator + "AlertMail.html"};

	private static final Pattern PLACEHOLDER = Pattern.compile("\\$\\{(\\w+)\\}");

	/** The template of the index with each ${key} replaced by the map's value for key; "" when absent. */
	public static String getMailContent(int index, Map values) throws IOException {
		File template = new File(System.getProperty("server.home", "."), TEMPLATES[index]);
		String html = new String(Files.readAllBytes(template.toPath()), StandardCharsets.UTF_8);
		Matcher m = PLACEHOLDER.matcher(html);
		StringBuffer out = new StringBuffer();
		while (m.find()) {
			Object value = values.get(m.group(1));
			m.appendReplacement(out, Matcher.quoteReplacement(value == null ? "" : value.toString()));
		}
		m.appendTail(out);
		return out.toString();
	}
}
