/*
 * Runs a command-line program once per test file and checks its answers: main finds the .txt
 * resources next to this class and opens a fresh child process for each through Main. Each test
 * line is sent with assertRun, which relies on send to find the next reply that starts with "!". A
 * watchdog thread ends the process tree after about three seconds with no output, and a second
 * thread copies stderr into the log. Per-line traffic is logged at FINE, and a pass/fail summary
 * is printed at INFO after all tests.
 */
package welrobex;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.FileSystemAlreadyExistsException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.Optional;
import java.util.Scanner;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.stream.Stream;

public class Main implements AutoCloseable
{
    private final Process process;
    private final PrintStream stdin;
    private final Scanner stdout;
    private final Scanner stderr;

    /**
     * Stdout lines that do not start with "!" are logged and skipped. The counter is reset after
     * sending and after each line read, so the watchdog measures silence rather than total run
     * time. Returns empty when stdout ends before any "!" line, for example because the process
     * exited or was destroyed.
     */
    Optional<String> send(final String input)
    {
        stdin.println(input);
        stdin.flush();
        LOGGER.fine("I "+input);
        // Starts as "", which never starts with "!", so the loop reads at least one line whenever
        // one is available.
        String line = "";
        watchdogCounter.set(0);
        while(!line.startsWith("!") && stdout.hasNextLine())
        {
            line = stdout.nextLine();
            LOGGER.fine("O "+line);
            watchdogCounter.set(0);
        }
        if (line.startsWith("!"))
            return Optional.of(line);
        return Optional.empty();
    }

    /**
     * Returns empty on a match, otherwise a message for the summary; when no reply came, the
     * watchdog flag decides between the timeout text and the ended text.
     */
    Optional<String> assertRun(final String input, final String expected)
    {
        final Optional<String> output  = send(input);
        if(output.isEmpty())
        {
            if(terminatedByWatchdog)
                return Optional.of("On input \""+input+"\" expected \""+expected+"\" but program was terminated due to timeout.");
            return Optional.of("On input \""+input+"\" expected \""+expected+"\" but program ended! See the detailed log above for possible exceptions.");
        }
        else if(!output.get().equals(expected))
            return Optional.of("On input \""+input+"\" expected \""+expected+"\" but got \""+output.get()+"\"!");
        return Optional.empty();
    }


    private static final Logger LOGGER = Logger.getLogger("global");
    /**
     * Written by the watchdog thread and the caller of send, so it is atomic and the flag volatile.
     */
    private final AtomicInteger watchdogCounter = new AtomicInteger();
    /**
     * Set only by the watchdog and never cleared; a new Main is made for each test, so it reflects
     * that test alone.
     */
    private volatile boolean terminatedByWatchdog = false;

    Main(final String cmd) throws IOException
    {
        // Runtime.exec(String) splits the command on whitespace, so arguments containing spaces
        // cannot be passed through args[0].
        this.process = Runtime.getRuntime().exec(cmd);
        stdin = new PrintStream(process.getOutputStream());
        stdout = new Scanner(process.getInputStream());
        stderr = new Scanner(process.getErrorStream());
        {
            // Drains stderr on its own thread so the child cannot stall on a full error pipe while
            // send is blocked reading stdout.
            final Runnable stderrReader = new Runnable()
            {
                @Override
                public void run()
                {
                    while(stderr.hasNextLine())
                        LOGGER.fine("E "+stderr.nextLine());
                }
            };
            new Thread(stderrReader).start();
        }
        {
            final Runnable watchdog = new Runnable()
            {
                @Override
                public void run()
                {
                    while (process.isAlive())
                    {
                        // The thread wakes every 100 ms and the counter is reset on each send and
                        // output line, so more than 30 ticks means roughly 3.1 s without progress.
                        if (watchdogCounter.incrementAndGet() > 30)
                        {
                            terminatedByWatchdog = true;
                            // Descendants are destroyed as well, so programs started by the
                            // command do not keep running after the parent is gone.
                            process.descendants().forEach(h -> h.destroy());
                            process.destroy();
                        }
                        try
                        {
                            Thread.sleep(100);
                        }
                        catch (InterruptedException e)
                        {
                            e.printStackTrace();
                        }
                    }
                }
            };
            new Thread(watchdog).start();
        }
    }

    /**
     * Appends pad repeatedly and cuts the last piece to land exactly on targetLength; pad("ab", 5,
     * " .") gives "ab" then "ab ." then "ab . ". A source already at or over targetLength is
     * returned unchanged.
     */
    private static String pad(final String source, final int targetLength, final String pad)
    {
        final StringBuilder result = new StringBuilder(source);
        while(result.length() < targetLength)
            result.append(pad.substring(0, Math.min(pad.length(), targetLength-result.length())));
        return result.toString();
    }

    private static String header(final String title)
    {
        final StringBuilder result = new StringBuilder();
        final String line = "----------------------------------------------------------------------------------";
        result.append(line).append(System.lineSeparator())
              .append(title).append(System.lineSeparator())
              .append(line);
        return result.toString();
    }

    public static void main(String[] args)
    {
        // Turning off parent handlers means each message is printed once, as bare text on stdout,
        // by the handler below.
        LOGGER.setUseParentHandlers(false);
        final Handler handler = new Handler()
        {
            @Override
            public void publish(LogRecord record)
            {
                System.out.println(record.getMessage());
            }

            @Override
            public void flush()
            {

            }

            @Override
            public void close() throws SecurityException
            {

            }
        };
        handler.setLevel(Level.FINEST);
        LOGGER.addHandler(handler);
        LOGGER.setLevel(Level.FINEST);

        if(args.length < 1)
        {
            LOGGER.severe("X No command given");
            System.exit(-1);
        }

        // args[0] is the command, and any later argument may be the flag; raising the level to
        // INFO hides FINE traffic and leaves only the summary.
        for(int i = 1; i < args.length; i++)
        {
            if(args[i].equals("--only-summary"))
                LOGGER.setLevel(Level.INFO);
        }

        final ArrayList<String> tests = getTests();
        int succeeded = 0;
        final ArrayList<String> results = new ArrayList<>(tests.size()*2);
        for(final String test : tests)
        {
            LOGGER.fine(header(test));
            final ArrayList<String> moves = new ArrayList<>(1000);
            // Both resources are closed at the end of each test, and closing the checker kills its
            // process, so no child outlives its test.
            try (final BufferedReader reader = new BufferedReader(new InputStreamReader(Main.class.getResourceAsStream(test)));
                 final Main checker = new Main(args[0]))
            {
                boolean ok = true;
                String line;
                // The loop stops after the first failed line because ok becomes false.
                while ((line = reader.readLine()) != null && ok)
                {
                    // The check ensures substring(2) cannot throw on a line of one character.
                    if (line.length() < 2) throw new RuntimeException("Invalid line \"" + line + "\" in test case \"" + test + "\"");
                    final String cmd = line.substring(2);
                    String response;
                    if (line.startsWith("A ")) response = "!" + cmd;
                    else if (line.startsWith("X ")) response = "!Move not allowed";
                    else if (line.startsWith("I ")) response = "!Invalid move";
                    else throw new RuntimeException("Invalid line \"" + line + "\" in test case \"" + test + "\"");
                    final Optional<String> result = checker.assertRun(cmd, response);
                    if(result.isPresent())
                    {
                        LOGGER.fine("X "+result.get());
                        results.add(pad(test, 30, " .")+" FAILED after "+moves.size()+" moves");
                        if(!moves.isEmpty())
                            results.add("    "+String.join(" ", moves));
                        results.add("    "+result.get());
                        ok = false;
                    }
                    // Only A lines count as moves, and a failing line is added after the failure
                    // is recorded, so the reported count covers moves before it.
                    if(line.startsWith("A "))
                        moves.add(cmd);
                }
                if(ok)
                {
                    results.add(pad(test, 30, " .") + " SUCCEEDED after "+moves.size()+" moves");
                    succeeded++;
                }
            }
            catch (IOException e)
            {
                e.printStackTrace();
                // A test that cannot start or read its resource counts as failed, with the
                // exception text as its detail.
                results.add(pad(test, 30, " .")+" FAILED after "+moves.size()+" moves");
                results.add("    "+e);
            }
        }
        LOGGER.info(header("Summary: "+succeeded+" of "+tests.size()+" succeeded"));
        for(final String result : results)
            LOGGER.info(result);
    }

    static ArrayList<String> getTests()
    {
        final ArrayList<String> result = new ArrayList<>();
        try
        {
            // getResource("") resolves to this class's package; inside a jar, Paths.get needs the
            // zip file system to be opened first.
            URI uri = Main.class.getResource("").toURI();
            if (uri.getScheme().equals("jar"))
            {
                try
                {
                    FileSystems.newFileSystem(uri, Collections.emptyMap());
                }
                // the jar file system is already open
                catch(FileSystemAlreadyExistsException e){}
            }
            final Path p = Paths.get(uri);
            // Depth 1 lists only direct entries of the package, not subdirectories.
            final Stream<Path> walk = Files.walk(p, 1);
            for(Iterator<Path> it = walk.iterator(); it.hasNext();)
            {
                final Path path = it.next();
                if(path.toString().endsWith(".txt"))
                    result.add(path.getFileName().toString());
            }
            walk.close();
        }
        catch (URISyntaxException | IOException e)
        {
            e.printStackTrace();
        }
        // Sorting by name fixes the order in which tests run and appear in the summary.
        result.sort(String::compareTo);
        return result;
    }

    @Override
    public void close()
    {
        // After destroying the process tree, the remaining stdout is drained into the log until
        // the stream ends.
        process.descendants().forEach(h -> h.destroy());
        process.destroy();
        while(stdout.hasNextLine())
            LOGGER.fine("O "+stdout.nextLine());
    }
}
