/*
 * Sends an input text to an external program configured in the service properties, then returns
 * the text of the result file the program leaves behind. exec writes the input into a file in the
 * program's directory, builds the command line with prepareGecCommand, runs it through the shared
 * static CommandRunner and reads back the result file from that same directory. Every failure
 * along the way reaches the caller as a GecExecutionException.
 */
package com.ibm.vrps.placement.adapter.impl.gec;

import com.ibm.ensemble.common.cmd.CommandRunner;
import com.ibm.ensemble.common.control.services.Configuration;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.logging.Logger;

public class GecInvoker {

  private static final String USER_HOME =
    "user.home";
  private static final String GEC_INPUT_FILE_NAME =
    "vsi.placementoptimizer.gec.inputfile";
  private static final String GEC_DIRECTORY_PROP_NAME =
    "vsi.placementoptimizer.gec.directory";
  private static final String GEC_ARGUMENTS_PROP_NAME =
    "vsi.placementoptimizer.gec.args";
  private static final String GEC_COMMAND_PROP_NAME =
    "vsi.placementoptimizer.gec.command";
  private static final String OUTPUT_FILE_NAME =
    "vir.result";

  //Tracing & Logging
  private static Logger sLOGGER =
    Logger.getLogger("vsilogger");
  private static String className =
    GecInvoker.class.getName();

  private static CommandRunner commandRunner =
    new CommandRunner();

  public static String exec (String input)
    throws GecExecutionException {
    final String METHOD = "exec";

    try {
      Properties props =
        Configuration.getInstance().getServiceConfigProperties();
      // The working directory is the user's home plus the configured directory name, for example
      // /home/u and gec give /home/u/gec; the input file, the program and the result file are all
      // resolved inside it.
      String gecDir = System.getProperty(USER_HOME) + File.separator +
        props.getProperty(GEC_DIRECTORY_PROP_NAME);
      String gecInputFile = props.getProperty(GEC_INPUT_FILE_NAME);

      try (FileOutputStream fos = new FileOutputStream(new File(gecDir +
        File.separator + gecInputFile))) {
        // The input is encoded with the platform default charset, and the result is decoded with
        // the same default at the end.
        fos.write(input.getBytes());
      }

      String[] gecCommand =
        prepareGecCommand(gecDir, gecDir + File.separator + gecInputFile);
      StringBuffer stdout = new StringBuffer();
      StringBuffer stderr = new StringBuffer();

      // A result left by an earlier run is removed first, so a run that writes none fails below.
      new File(gecDir + File.separator + OUTPUT_FILE_NAME).delete();
      // stdout is logged before the exit status is checked, so it appears in the log even when the
      // run fails.
      int exitStatus =
        commandRunner.runCommand(stdout, stderr, gecCommand);
      sLOGGER.info("Gec command stdout:\n" + stdout.toString());
      if (exitStatus != 0) throw new GecExecutionException("Gec exited with exit status: "
          + exitStatus + "\n Stderr: \n" + stderr.toString());

      File outputFile =
        new File(gecDir + File.separator + OUTPUT_FILE_NAME);

      // A result file that is missing or has zero length counts as a failure even when the exit
      // status was 0.
      if (!outputFile.exists() || outputFile.length() == 0) throw new GecExecutionException("Output file wasn't found or is empty");

      // The buffer is sized from the file length cast to int.
      byte[] outBytes =
        new byte[(int) outputFile.length()];
      try (FileInputStream fis =
        new FileInputStream(outputFile)) {
        fis.read(outBytes);
      }

      return new String(outBytes);
    }
    //propagating
    catch (Exception e) {
      // Every exception is wrapped here, including the GecExecutionException thrown above, so a
      // caller may get one whose cause is another GecExecutionException.
      throw new GecExecutionException(e);
    }
  }

  private static String[] prepareGecCommand (String gecDir,
    String inputFileName) {
    Properties props =
      Configuration.getInstance().getServiceConfigProperties();
    String gecCommand = props.getProperty(GEC_COMMAND_PROP_NAME);
    String args = props.getProperty(GEC_ARGUMENTS_PROP_NAME);
    // The program and the input file are one argument each, so a directory or file name may
    // contain spaces; only the configured arguments are split on whitespace.
    List<String> commandTokens = new ArrayList<String>();
    commandTokens.add(gecDir + File.separator + gecCommand);
    // For example, command run and args "-a  -b" give [dir/run, -a, -b, dir/input]; blank args
    // give the single token "", which the length check drops.
    for (String arg : String.valueOf(args).trim().split("\\s+")) {
      if (arg.length() > 0) commandTokens.add(arg);
    }
    // The input file path is always the last argument.
    commandTokens.add(inputFileName);
    return commandTokens.toArray(new String[0]);
  }

}
