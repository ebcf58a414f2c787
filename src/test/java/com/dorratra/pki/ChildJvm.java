/*
 * Starts a new java process from this JVM's own java.home and class path, feeds it the given text
 * as standard input, then gathers its combined output and its exit status.
 */
package com.dorratra.pki;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Runs a program's main in a JVM of its own, for the paths that end in System.exit.
 */
final class ChildJvm {

    final int exitCode;
    final String output;

    private ChildJvm(int exitCode, String output) {
        this.exitCode = exitCode;
        this.output = output;
    }

    static ChildJvm run(Class<?> mainClass, String input, String... args)
            throws IOException, InterruptedException {
        String[] command = new String[args.length + 4];
        command[0] = System.getProperty("java.home") + File.separator + "bin" + File.separator
                + "java";
        command[1] = "-cp";
        command[2] = System.getProperty("java.class.path");
        command[3] = mainClass.getName();
        System.arraycopy(args, 0, command, 4, args.length);
        // Merging standard error into standard output lets one read drain everything, so the child
        // cannot stall on a full error pipe while the parent waits.
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        process.getOutputStream().write(input.getBytes());
        // Closing the child's standard input ends its input, so a read for a line that was not
        // supplied returns instead of blocking forever.
        process.getOutputStream().close();
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // waitFor comes after the output has been read to its end, which happens only once the
        // child closes that stream.
        return new ChildJvm(process.waitFor(), output);
    }
}
