/*
 * Stand-in for the ffmpeg4android library's loader, which no registry serves. Instead of a native
 * ffmpeg built into the app, it runs the machine's ffmpeg program (Debian's package ffmpeg).
 */
package com.netcompss.loader;

import android.content.Context;

import com.netcompss.ffmpeg4android.CommandValidationException;
import com.netcompss.ffmpeg4android.GeneralUtils;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Arrays;

public class LoadJNI {
	private Process process;

	/**
	 * Runs the command, whose first word names the program, and returns when it ends. Its output
	 * goes to vk.log in workFolder, closed by a line with its exit code.
	 */
	public void run(String[] command, String workFolder, Context ctx)
			throws CommandValidationException {
		if (command == null || command.length == 0) {
			throw new CommandValidationException("No command");
		}
		for (String word : command) {
			if (word == null) {
				throw new CommandValidationException("Missing word in " + Arrays.toString(command));
			}
		}
		File log = new File(workFolder, GeneralUtils.LOG_NAME);
		int exitCode;
		try {
			synchronized (this) {
				process = new ProcessBuilder(command).directory(new File(workFolder))
						.redirectErrorStream(true).redirectOutput(log)
						.redirectInput(new File("/dev/null")).start();
			}
			exitCode = process.waitFor();
		} catch (IOException e) {
			throw new CommandValidationException("Can't run " + command[0] + ": " + e.getMessage());
		} catch (InterruptedException e) {
			process.destroy();
			Thread.currentThread().interrupt();
			exitCode = -1;
		}
		try {
			FileWriter writer = new FileWriter(log, true);
			writer.write("\n" + GeneralUtils.EXIT_CODE_LINE + exitCode + "\n");
			writer.close();
		} catch (IOException e) {
			throw new CommandValidationException("Can't write " + log + ": " + e.getMessage());
		}
	}

	/**
	 * Stops the command that is running, if any.
	 */
	public synchronized void fExit(Context ctx) {
		if (process != null) {
			process.destroy();
		}
	}
}
