package com.ibm.ensemble.common.cmd;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;

/**
 * Runs an outside program and collects what it writes.
 */
public class CommandRunner {

	/**
	 * Runs the command in the current directory and waits for it to end. Its standard output and
	 * standard error are read while it runs, so a program that writes much does not block, and
	 * appended to out and err in the platform's default charset.
	 *
	 * @param out receives the standard output
	 * @param err receives the standard error
	 * @param cmd the program and its arguments
	 * @return the exit status of the program
	 * @throws IOException when the program cannot be started or its output cannot be read
	 * @throws InterruptedException when the waiting thread is interrupted; the program is then
	 *             killed
	 */
	public int runCommand(StringBuffer out, StringBuffer err, String[] cmd) throws IOException, InterruptedException {
		Process process = new ProcessBuilder(cmd).start();
		process.getOutputStream().close();
		StreamCollector outCollector = new StreamCollector(process.getInputStream(), out);
		StreamCollector errCollector = new StreamCollector(process.getErrorStream(), err);
		outCollector.start();
		errCollector.start();
		try {
			int exitStatus = process.waitFor();
			outCollector.join();
			errCollector.join();
			outCollector.rethrow();
			errCollector.rethrow();
			return exitStatus;
		} catch (InterruptedException e) {
			process.destroyForcibly();
			throw e;
		}
	}

	/**
	 * Copies a stream of the program into a buffer until the stream ends.
	 */
	private static class StreamCollector extends Thread {

		private final InputStream _in;
		private final StringBuffer _target;
		private IOException _failure;

		StreamCollector(InputStream in, StringBuffer target) {
			_in = in;
			_target = target;
			setDaemon(true);
		}

		@Override
		public void run() {
			char[] buffer = new char[4096];
			try (Reader reader = new InputStreamReader(_in)) {
				int n;
				while ((n = reader.read(buffer)) != -1) {
					_target.append(buffer, 0, n);
				}
			} catch (IOException e) {
				_failure = e;
			}
		}

		void rethrow() throws IOException {
			if (_failure != null) {
				throw _failure;
			}
		}
	}
}
