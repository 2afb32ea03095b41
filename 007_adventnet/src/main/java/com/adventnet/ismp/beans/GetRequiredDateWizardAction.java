/*
 * Formats the current date with a configurable SimpleDateFormat pattern and stores the text in
 * date, where getDate can read it. build cancels the build when the raw pattern is null or blank.
 * execute resolves the pattern first and falls back to MMddyy when it cannot be used.
 */
package com.adventnet.ismp.beans;

import com.installshield.wizard.WizardAction;
import com.installshield.wizard.WizardBeanEvent;
import com.installshield.wizard.WizardBuilderSupport;

import java.text.SimpleDateFormat;
import java.util.Date;

public class GetRequiredDateWizardAction extends WizardAction {

	private String format = DEFAULT_FORMAT;
	
	private String date;

	/**
	 * The default pattern is two-digit month, day and year with no separators.
	 */
	private static String DEFAULT_FORMAT = "MMddyy";

	public void setFormat(String format) {
		this.format = format;
	}

	public String getFormat() {
		return format;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public String getDate() {
		return date;
	}

	public void execute(WizardBeanEvent event) {
		super.execute(event);
		Date today = null;
		SimpleDateFormat sdf = null;
		try {
			String formatString = resolveString(format);
			// An invalid pattern makes the constructor throw IllegalArgumentException and a null
			// one throws too; both lead to the default pattern.
			sdf = new SimpleDateFormat(formatString);
		} catch (Exception e) {
			sdf = new SimpleDateFormat(DEFAULT_FORMAT);
			logEvent(this,"dbg",e);
			logEvent(this,"dbg","Setting Default format "+DEFAULT_FORMAT);
		}
		setDate(sdf.format(new Date()));
	}

	public void build(WizardBuilderSupport support) {

		try {

			super.build(support);

			// Only the raw pattern is checked, so a variable that resolves to empty passes build,
			// and execute then formats to an empty string.
			if ((format == null) || (format.trim().length() == 0)) {
				throw new Exception("format cannot be null");
			}
		} catch (Exception e) {
			support.logEvent(this, "err", e);
			support.setBuildCanceled(true);
		}
	}

}
