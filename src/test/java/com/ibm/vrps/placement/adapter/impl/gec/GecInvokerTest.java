package com.ibm.vrps.placement.adapter.impl.gec;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Test;

/**
 * The optimizer command as GecInvoker runs it.
 */
public class GecInvokerTest {

	@Test
	public void runsTheOptimizerUnderAHomeWhoseNameHasASpace() throws Exception {
		Path home = Files.createTempDirectory("gec home");
		File gecDir = home.resolve("gec").toFile();
		gecDir.mkdir();
		// The command writes the input back as its result, next to the input file named last.
		File command = new File(gecDir, "gec.sh");
		Files.write(command.toPath(), "#!/bin/sh\ncat \"$1\" > \"$(dirname \"$1\")/vir.result\"\n".getBytes());
		command.setExecutable(true);
		String userHome = System.getProperty("user.home");
		System.setProperty("user.home", home.toString());
		try {
			assertEquals("1,2\n", GecInvoker.exec("1,2\n"));
		} finally {
			System.setProperty("user.home", userHome);
		}
	}
}
