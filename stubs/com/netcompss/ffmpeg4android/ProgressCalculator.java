/*
 * Part of the stand-in for the ffmpeg4android library, which no registry serves: reads how far the
 * running ffmpeg is from the vk.log that LoadJNI writes.
 */
package com.netcompss.ffmpeg4android;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ProgressCalculator {
	private static final Pattern DURATION = Pattern
			.compile("Duration: (\\d+):(\\d+):(\\d+(?:\\.\\d+)?)");
	private static final Pattern TIME = Pattern.compile("time=\\s*(\\d+):(\\d+):(\\d+(?:\\.\\d+)?)");

	private final String vkLogPath;
	private double durationSeconds = -1;

	public ProgressCalculator(String vkLogPath) {
		this.vkLogPath = vkLogPath;
	}

	/**
	 * The percentage done: the latest time= against the first input's Duration, below 100 while
	 * the run goes on, and 100 once it has ended. 0 until both are in the log.
	 */
	public int calcProgress() {
		String log = readLog();
		if (log.contains(GeneralUtils.EXIT_CODE_LINE)) {
			return 100;
		}
		if (durationSeconds <= 0) {
			Matcher duration = DURATION.matcher(log);
			if (!duration.find()) {
				return 0;
			}
			durationSeconds = seconds(duration);
		}
		Matcher time = TIME.matcher(log);
		double done = -1;
		while (time.find()) {
			done = seconds(time);
		}
		if (done < 0 || durationSeconds <= 0) {
			return 0;
		}
		return (int) Math.min(99, done * 100 / durationSeconds);
	}

	public void initCalcParamsForNextInter() {
		durationSeconds = -1;
	}

	private static double seconds(Matcher m) {
		return Integer.parseInt(m.group(1)) * 3600 + Integer.parseInt(m.group(2)) * 60
				+ Double.parseDouble(m.group(3));
	}

	private String readLog() {
		File file = new File(vkLogPath);
		byte[] bytes = new byte[(int) file.length()];
		try {
			FileInputStream in = new FileInputStream(file);
			int read = 0;
			for (int n; read < bytes.length && (n = in.read(bytes, read, bytes.length - read)) > 0;) {
				read += n;
			}
			in.close();
			return new String(bytes, 0, read, "UTF-8");
		} catch (IOException e) {
			return "";
		}
	}
}
