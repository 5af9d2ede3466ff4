/*
 * Tests the welrobex.Main driver end to end. The driver helper runs welrobex.Main from
 * target/classes in a child java process with the given arguments, merges its error stream into
 * its output, and returns the exit status and printed text. Each test passes a program's command
 * line and checks the log, summary or error lines.
 */
package welrobex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

/**
 * Runs the driver as its users do, in a child process from target/classes, one test a job.
 */
class MainTest
{
    private static final String JAVA = Paths.get(System.getProperty("java.home"), "bin", "java").toString();
    /**
     * The program handed to the driver. java runs this single source file directly, and both
     * relative paths resolve against the working directory, which must be the project root.
     */
    private static final String CHESS = JAVA+" stubs/Chess.java";

    /**
     * The driver's exit status and everything it printed.
     */
    private static final class Run
    {
        int status;
        String output;
    }

    private static Run driver(final String... args) throws IOException, InterruptedException
    {
        final List<String> command = new ArrayList<>(Arrays.asList(JAVA, "-cp", "target/classes", "welrobex.Main"));
        command.addAll(Arrays.asList(args));
        final Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        final Run run = new Run();
        // Output is read to its end before waitFor, so a chatty child cannot block on a full pipe.
        run.output = new String(process.getInputStream().readAllBytes(), Charset.defaultCharset());
        run.status = process.waitFor();
        return run;
    }

    @Test
    void logsMovesAndRepliesAndEveryScriptSucceedsAgainstTheStandIn() throws Exception
    {
        final String output = driver(CHESS).output;
        assertTrue(output.contains("I e2-e4"+System.lineSeparator()+"O !e2-e4"), output);
        final Matcher summary = Pattern.compile("Summary: (\\d+) of (\\d+) succeeded").matcher(output);
        assertTrue(summary.find(), output);
        // Group 2 is the total and group 1 the successes, so equality means nothing failed;
        // "Summary: 3 of 3 succeeded" passes.
        assertEquals(summary.group(2), summary.group(1), output);
        assertTrue(Integer.parseInt(summary.group(2)) >= 2, output);
    }

    @Test
    void onlySummaryPrintsNoLog() throws Exception
    {
        final String output = driver(CHESS, "--only-summary").output;
        assertTrue(output.contains("Summary: "), output);
        assertFalse(Pattern.compile("^I ", Pattern.MULTILINE).matcher(output).find(), output);
    }

    @Test
    void noCommandIsReportedWithStatus255() throws Exception
    {
        final Run run = driver();
        assertEquals(255, run.status);
        assertTrue(run.output.contains("X No command given"), run.output);
    }

    @Test
    void reportsWrongReplyEndedProgramAndTimeout() throws Exception
    {
        // sed -u echoes every move with "!" in front, so a move that should be rejected comes back
        // as a wrong reply.
        final String wrong = driver("sed -u s/^/!/", "--only-summary").output;
        assertTrue(Pattern.compile("FAILED after 1 moves\\R\\s+e2-e4\\R.*expected \"!Move not allowed\" but got \"!d2-d4\"")
                .matcher(wrong).find(), wrong);
        // true ends at once and sleep never answers, covering the ended and timeout reports.
        final String ended = driver("true", "--only-summary").output;
        assertTrue(ended.contains("but program ended!"), ended);
        final String silent = driver("sleep 10", "--only-summary").output;
        assertTrue(silent.contains("but program was terminated due to timeout."), silent);
    }
}
