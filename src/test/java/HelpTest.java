/*
 * Runs the program with no arguments and checks the usage line and the example job it writes to
 * the working directory.
 */
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

class HelpTest {

    @Test
    void withoutAJobItTellsHowToRunAndWritesAnExampleJob() throws Exception {
        Path example = Path.of("example-job.xml");
        // Deleted first so the read below proves this run wrote the file.
        Files.deleteIfExists(example);

        String output = Jobs.run();

        assertTrue(output.contains("<job.xml> [-narrate] [-applitoolslogs] [-var[name,value]]"), output);
        String job = Files.readString(example);
        assertTrue(job.startsWith("<Job") && job.contains("<action type=\"checkWindow\">"), job);
        Files.delete(example);
    }
}
