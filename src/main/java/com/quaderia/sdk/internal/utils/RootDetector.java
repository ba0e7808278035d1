/*
 * Reports whether the device looks rooted by checking for one superuser package file. It also
 * offers a helper that runs a fixed shell command and collects its standard output lines.
 */
package com.quaderia.sdk.internal.utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.ArrayList;

public final class RootDetector
{
	public static boolean isRooted() {
		try {
			// Only this single path is checked. An exception while probing counts as not rooted.
			File superUser = new File("/system/app/Superuser.apk");
			if (superUser.exists()) {
				return true;
			}
		} catch (Exception e) {
			return false;
		}
		return false;
	}

	public static final class ShellExecutor
	{
		public enum ShellCommand
		{
			check_su_binary(
					new String[] { "/system/xbin/which", "su" });

			String[] arguments = null;

			ShellCommand(String[] arguments) {
				this.arguments = arguments;
			}
		}

		private ShellExecutor() {
		}

		/**
		 * Returns the output lines, which may be empty, or null when the process cannot be started
		 * or reading fails. After reading starts, the process is destroyed in every case.
		 */
		public static ArrayList runCommand(ShellCommand command) {
			ArrayList output = new ArrayList();
			Process p;
			try {
				String[] args = command.arguments;
				p = Runtime.getRuntime().exec(args);
			} catch (Exception e) {
				return null;
			}
			BufferedReader input = new BufferedReader(new InputStreamReader(p.getInputStream(), Charset.forName("UTF-8")));
			try {
				String line;
				while ((line = input.readLine()) != null) {
					output.add(line);
				}
			} catch (Exception e) {
				return null;
			} finally {
				try {
					input.close();
				} catch (IOException e) {
				}
				p.destroy();
			}
			return output;
		}
	}
}
