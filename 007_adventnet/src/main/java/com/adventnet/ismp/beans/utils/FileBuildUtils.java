package com.adventnet.ismp.beans.utils;

import com.installshield.util.FileUtils;
import com.installshield.wizard.WizardBuilderSupport;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Packs a file into the installer as a bean's resource, named "<beanId>_<file name>", and reads
 * such a resource back as text.
 */
public class FileBuildUtils {

	public static void buildFile(String file, String beanId, WizardBuilderSupport support) throws IOException {
		support.putResource(beanId + "_" + FileUtils.getName(file), Files.readAllBytes(Path.of(file)));
	}

	public static String getfilecontent(InputStream resource) throws IOException {
		try (InputStream in = resource) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}
}
